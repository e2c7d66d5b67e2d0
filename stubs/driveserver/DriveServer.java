/* Working replacement for the Google Drive v3 server, which can't be reached here: an HTTP server on
 * this machine that answers the calls the app's Drive client makes, keeping what is uploaded in
 * memory. Point the app at it with the "drive_root_url" preference (note_prefs), for example
 * http://127.0.0.1:8080/ ; run it alone with: java stubs/driveserver/DriveServer.java 8080 */
package driveserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Answers a subset of Drive v3 on the loopback address, holding files in memory; one synchronized
 * handler routes by method and path, and a resumable upload takes two calls, a first request that
 * opens a session and returns its Location, then a PUT to that URL carrying the whole content.
 */
public class DriveServer {

    /**
     * A stored file: its name, the space it lives in, its content and when it last changed.
     */
    public static class StoredFile {
        public String name, space;
        public byte[] content = new byte[0];
        public long modified;
    }

    public final Map<String, StoredFile> files = new LinkedHashMap<>();
    /**
     * Resumable upload sessions: the id and file that the content goes to, stored on the PUT.
     */
    private final Map<String, Map.Entry<String, StoredFile>> mUploads = new HashMap<>();
    private final HttpServer mServer;

    public DriveServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String rootUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Drive server at " + new DriveServer(Integer.parseInt(args[0])).rootUrl());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) {
                method = override;
            }
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body = read("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody());
            // Only checks that an Authorization header is present; the token itself is never
            // validated, unlike the real server.
            if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
                send(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"no credentials\"}}");
                return;
            }
            Matcher one = Pattern.compile("/(upload/)?drive/v3/files/([^/]+)").matcher(path);
            // The PUT must carry the whole content at once; Content-Range chunks and
            // partial-upload status replies are not supported.
            if (query.containsKey("upload_id") && method.equals("PUT")) {
                Map.Entry<String, StoredFile> upload = mUploads.remove(query.get("upload_id"));
                StoredFile file = upload.getValue();
                file.content = body;
                file.modified = System.currentTimeMillis();
                files.put(upload.getKey(), file);
                send(exchange, 200, describe(upload.getKey(), file));
            } else if (path.startsWith("/upload/drive/v3/files") && "resumable".equals(query.get("uploadType"))) {
                String id;
                StoredFile file;
                if (one.matches()) {
                    id = one.group(2);
                    file = files.get(id);
                } else {
                    id = UUID.randomUUID().toString();
                    file = new StoredFile();
                    String metadata = new String(body, StandardCharsets.UTF_8);
                    file.name = field(metadata, "name");
                    file.space = metadata.contains("appDataFolder") ? "appDataFolder" : "drive";
                }
                if (file == null) {
                    send(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
                    return;
                }
                String upload = UUID.randomUUID().toString();
                mUploads.put(upload, Map.entry(id, file));
                exchange.getResponseHeaders().set("Location", rootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + upload);
                send(exchange, 200, "");
            } else if (one.matches() && method.equals("GET") && files.containsKey(one.group(2))) {
                StoredFile file = files.get(one.group(2));
                if ("media".equals(query.get("alt"))) {
                    exchange.sendResponseHeaders(200, file.content.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(file.content);
                    }
                } else {
                    send(exchange, 200, describe(one.group(2), file));
                }
            } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
                // The q filter and pageToken are ignored and no nextPageToken is returned, so only
                // the first pageSize files of a space are listed.
                String space = query.containsKey("spaces") ? query.get("spaces") : "drive";
                int size = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : 100;
                StringBuilder list = new StringBuilder("{\"files\":[");
                int count = 0;
                for (Map.Entry<String, StoredFile> entry : files.entrySet()) {
                    if (entry.getValue().space.equals(space) && count++ < size) {
                        list.append(count > 1 ? "," : "").append(describe(entry.getKey(), entry.getValue()));
                    }
                }
                send(exchange, 200, list.append("]}").toString());
            } else {
                send(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "{\"error\":{\"code\":400,\"message\":\"" + e + "\"}}");
        }
    }

    /**
     * Always gives id, name and modifiedTime, whatever fields parameter the request names.
     */
    private static String describe(String id, StoredFile file) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + file.name + "\",\"modifiedTime\":\""
                + Instant.ofEpochMilli(file.modified) + "\"}";
    }

    /**
     * A string field of a flat JSON object, as the client sends the metadata.
     */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
