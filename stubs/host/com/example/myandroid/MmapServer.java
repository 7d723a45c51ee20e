// Stand-in for the MMAP cell location service at CellTracker.mmapUrl, which is gone: a small HTTP
// server on 127.0.0.1 that reads the request as CellTracker.writeMmapRequest writes it, looks the
// cell up in mmap_cells.csv beside it, and answers as CellTracker.readMmapData reads it.
package com.example.myandroid;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

public final class MmapServer {
    private static final int STATUS_FOUND = 0;
    private static final int STATUS_UNKNOWN = 1;

    /** Each cell's key "mcc:network:area:cell" gives latitude and longitude in millionths of a
     * degree and the time it was last seen. */
    private final Map<String, long[]> cells = new HashMap<>();
    private final HttpServer server;

    public MmapServer() throws IOException {
        try (BufferedReader table = new BufferedReader(new InputStreamReader(
                MmapServer.class.getResourceAsStream("mmap_cells.csv"), StandardCharsets.UTF_8))) {
            table.readLine();  // header
            for (String line = table.readLine(); line != null; line = table.readLine()) {
                String[] f = line.split(",");
                cells.put(f[0] + ":" + f[1] + ":" + f[2] + ":" + f[3], new long[] {
                        Math.round(Double.parseDouble(f[4]) * 1E6),
                        Math.round(Double.parseDouble(f[5]) * 1E6),
                        Instant.parse(f[6]).getEpochSecond()});
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/glm/mmap";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        DataInputStream request = new DataInputStream(exchange.getRequestBody());
        short versionShort = request.readShort();
        request.readLong();
        for (int i = 0; i < 4; i++) {
            request.readUTF();  // locale, device, version, platform
        }
        byte versionByte = request.readByte();
        request.readInt();
        request.readInt();
        request.readInt();  // client type
        request.readUTF();
        int cell = request.readInt();
        int area = request.readInt();
        int network = request.readInt();
        int mcc = request.readInt();

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream reply = new DataOutputStream(body);
        reply.writeShort(versionShort);
        reply.writeByte(versionByte);
        long[] found = cells.get(mcc + ":" + network + ":" + area + ":" + cell);
        if (found == null) {
            reply.writeInt(STATUS_UNKNOWN);
        } else {
            reply.writeInt(STATUS_FOUND);
            reply.writeInt((int) found[0]);
            reply.writeInt((int) found[1]);
            reply.writeInt((int) (Instant.now().getEpochSecond() - found[2]));
        }
        exchange.sendResponseHeaders(200, body.size());
        try (OutputStream out = exchange.getResponseBody()) {
            body.writeTo(out);
        }
    }
}
