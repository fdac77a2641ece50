/*
 * Stand-in for the app's business/upload server (the real one cannot be had).
 * Plain JDK (com.sun.net.httpserver), no other library, so it also runs alone:
 *     java stubs/server/UploadServerStub.java [port] [folder]
 * Protocol:
 *   POST /upload/photo    multipart: file, picId, bizId, tenantId, isOriginal, remark -> {"code":0,"data":{"url":"..."}}
 *   POST /upload/file     multipart: file, fileId, fileName, bizId, tenantId          -> {"code":0,"data":{"url":"..."}}
 *   POST /upload/business form or multipart: bizId, tenantId, bizData, photos, fileList, saveTime -> {"code":0}
 *   GET  /files/NAME      a stored file (the url answered above)
 * Each upload is kept in the folder: the file under files/, its fields as one JSON line in photo.txt,
 * file.txt or business.txt. A request that lacks the "file" part answers {"code":-1,...} with status 400.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class UploadServerStub {

    private final HttpServer server;
    private final File folder;
    private final File filesDir;
    private final AtomicInteger counter = new AtomicInteger();

    public UploadServerStub(int port, File folder) throws IOException {
        this.folder = folder;
        this.filesDir = new File(folder, "files");
        filesDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/upload/photo", ex -> handle(ex, "photo", true));
        server.createContext("/upload/file", ex -> handle(ex, "file", true));
        server.createContext("/upload/business", ex -> handle(ex, "business", false));
        server.createContext("/files/", this::serveFile);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The bound port (useful when started with port 0). */
    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File folder = new File(args.length > 1 ? args[1] : "upload-server-data");
        UploadServerStub stub = new UploadServerStub(port, folder);
        stub.start();
        System.out.println("upload server stand-in on http://127.0.0.1:" + stub.getPort() + "/, folder " + folder.getAbsolutePath());
    }

    private void handle(HttpExchange ex, String kind, boolean withFile) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                answer(ex, 405, "{\"code\":-1,\"message\":\"POST only\"}");
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> fields = new LinkedHashMap<>();
            byte[][] file = new byte[1][];
            String[] fileName = new String[1];
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, boundary(type), fields, file, fileName);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), fields);
            }
            String reply = "{\"code\":0}";
            if (withFile) {
                if (file[0] == null) {
                    answer(ex, 400, "{\"code\":-1,\"message\":\"no file part\"}");
                    return;
                }
                String stored = counter.incrementAndGet() + "_" + safeName(fileName[0]);
                Files.write(new File(filesDir, stored).toPath(), file[0]);
                String host = ex.getRequestHeaders().getFirst("Host");
                String url = "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + "/files/" + stored;
                fields.put("url", url);
                reply = "{\"code\":0,\"data\":{\"url\":" + quote(url) + "}}";
            }
            StringBuilder line = new StringBuilder("{");
            for (Map.Entry<String, String> e : fields.entrySet()) {
                if (line.length() > 1) {
                    line.append(',');
                }
                line.append(quote(e.getKey())).append(':').append(quote(e.getValue()));
            }
            line.append("}\n");
            synchronized (this) {
                Files.write(new File(folder, kind + ".txt").toPath(), line.toString().getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            answer(ex, 200, reply);
        } catch (RuntimeException e) {
            answer(ex, 400, "{\"code\":-1,\"message\":" + quote(String.valueOf(e)) + "}");
        }
    }

    private void serveFile(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        File f = new File(filesDir, name);
        if (!"GET".equals(ex.getRequestMethod()) || name.contains("/") || !f.isFile()) {
            answer(ex, 404, "{\"code\":-1,\"message\":\"not found\"}");
            return;
        }
        byte[] data = Files.readAllBytes(f.toPath());
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static void answer(HttpExchange ex, int status, String json) throws IOException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String boundary(String contentType) {
        for (String part : contentType.split(";")) {
            part = part.trim();
            if (part.startsWith("boundary=")) {
                String b = part.substring("boundary=".length());
                return b.startsWith("\"") ? b.substring(1, b.length() - 1) : b;
            }
        }
        throw new IllegalArgumentException("no boundary");
    }

    /** Splits a multipart body; text parts go to fields, the part named "file" to file/fileName. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, byte[][] file, String[] fileName) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the boundary
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            int dataEnd = next - 2; // CRLF before the next boundary
            byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
            System.arraycopy(body, dataStart, data, 0, data.length);
            String name = param(headers, "name");
            String filename = param(headers, "filename");
            if (filename != null) {
                if ("file".equals(name)) {
                    file[0] = data;
                    fileName[0] = filename;
                }
            } else if (name != null) {
                fields.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String param(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) {
                continue;
            }
            for (String part : line.split(";")) {
                part = part.trim();
                if (part.startsWith(key + "=")) {
                    String v = part.substring(key.length() + 1);
                    return v.startsWith("\"") ? v.substring(1, v.length() - 1) : v;
                }
            }
        }
        return null;
    }

    private static void parseForm(String body, Map<String, String> fields) {
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String safeName(String name) {
        String n = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        return n.isEmpty() ? "upload" : n;
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }
}
