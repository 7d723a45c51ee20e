/*
 * Keeps an array of base stations that is sorted in place by three keys and then searched by
 * binary search to find a station's slot and read its coordinates. sort must run first, because it
 * sets the count that indexOf uses; before that the count is 0 and every lookup returns -1.
 */
package com.example.myandroid;

import android.util.Pair;

final class EntryIndex {
	final CellTracker tracker;
	private BaseStation[] entries;
	int size;

	public EntryIndex(CellTracker tracker, BaseStation[] entries) {
		this.tracker = tracker;
		this.entries = entries;
		this.size = 0;
	}

	public final void sort(int size) {
		this.size = size;
		if (this.entries != null && this.size != 0) {
			// Only the first size entries are sorted; any later slots are left as they are.
			quickSort(0, size - 1);
		}
	}

	public final int indexOf(BaseStation searchFor) {
		if (this.entries == null || this.size == 0) {
			return -1;
		}
		int low = 0;
		int high = this.size - 1;
		while (low <= high) {
			int mid = (low + high) / 2;
			if (compare(searchFor, this.entries[mid]) > 0) {
				low = mid + 1;
			} else if (compare(searchFor, this.entries[mid]) < 0) {
				high = mid - 1;
			} else {
				// With duplicate keys, any one of the matching indexes may be returned.
				return mid;
			}
		}
		return -1;
	}

	public final Pair getPair(int index) {
		return Pair.create(this.entries[index].latitude, this.entries[index].longitude);
	}

	/**
	 * Orders by keyPrimary, then keySecondary, then keyTertiary; for example, (1,5,2) against
	 * (1,5,3) gives -1.
	 */
	private static int compare(BaseStation first, BaseStation second) {
		if (first.keyPrimary < second.keyPrimary) {
			return -1;
		}
		if (first.keyPrimary > second.keyPrimary) {
			return 1;
		}
		if (first.keySecondary < second.keySecondary) {
			return -1;
		}
		if (first.keySecondary > second.keySecondary) {
			return 1;
		}
		if (first.keyTertiary < second.keyTertiary) {
			return -1;
		}
		if (first.keyTertiary > second.keyTertiary) {
			return 1;
		}
		return 0;
	}

	private void quickSort(int low, int high) {
		while (true) {
			BaseStation pivot = this.entries[(((high - low) / 2) + low)];
			int right = high;
			int left = low;
			while (left < right) {
				while (compare(this.entries[left], pivot) < 0) {
					left++;
				}
				while (compare(this.entries[right], pivot) > 0) {
					right--;
				}
				if (left <= right) {
					BaseStation swap = this.entries[left];
					this.entries[left] = this.entries[right];
					this.entries[right] = swap;
					left++;
					right--;
				}
			}
			// Recurses into the left part and handles the right part in the loop by moving low to
			// left.
			if (low < right) {
				quickSort(low, right);
			}
			if (left >= high) {
				return;
			}
			low = left;
		}
	}
}
