/*
 * Stand-in for the app's backend, which is not available. A small working replacement on the
 * JDK's HTTP server at 127.0.0.1:18765: the API under /api.php/gg/ (see Api), the seed catalog in
 * stubs/server/data/catalog.json (see Catalog), small generated media files, cover images,
 * uploaded avatars, the texts the app loads by URL and the other version's endpoints (see
 * OscApi). State lives in memory only.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class StubServer {

    public static final int PORT = 18765;

    private static final String API_PREFIX = "/api.php/gg/";
    private static final String MEDIA_PREFIX = "/media/";
    private static final String IMAGE_PREFIX = "/images/";
    private static final String UPLOAD_PREFIX = "/uploads/";
    private static final String TEXT_PREFIX = "/application/api/controller/99/xie/";

    private static StubServer instance;

    private final HttpServer http;
    private final Api api;
    private final Map<String, String> lastQueries = new ConcurrentHashMap<>();

    private StubServer(HttpServer http, Api api) {
        this.http = http;
        this.api = api;
    }

    /** Starts the server once (daemon threads) and returns the running instance. */
    public static synchronized StubServer start() {
        if (instance != null) {
            return instance;
        }
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        Api api = new Api(Catalog.load(baseUrl()), gson);
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Stub server cannot listen on 127.0.0.1:" + PORT, e);
        }
        ExecutorService workers = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server-worker");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(workers);
        StubServer server = new StubServer(http, api);
        http.createContext("/", server::handle);
        // The dispatcher thread is created inside start() and inherits the daemon flag of the
        // thread that calls it.
        Thread starter = new Thread(http::start, "stub-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        instance = server;
        return server;
    }

    /** The server's base URL, without a trailing slash. */
    public static String baseUrl() {
        return "http://127.0.0.1:" + PORT;
    }

    // ========== state, for tests ==========

    /** Feedback texts received by fkjson_add, oldest first. */
    public List<String> feedback() {
        return api.feedback();
    }

    /** The user in UserInfo shape (no token), or null when no such user is registered. */
    public JsonObject user(String userName) {
        return api.user(userName);
    }

    /** Whether the user's VIP end time is in the future. */
    public boolean isVip(String userName) {
        return api.isVip(userName);
    }

    /** Comments of a video, newest first, in CommentItem shape. */
    public List<JsonObject> comments(int vid) {
        return api.commentsOf(vid);
    }

    /** Danmu of a video's episode, by time, in DanmuItem shape. */
    public List<JsonObject> danmu(int vid, int episode) {
        return api.danmuOf(vid, episode);
    }

    /** The raw URL query of the last request to an API endpoint ("" without one), or null. */
    public String lastQuery(String endpoint) {
        return lastQueries.get(endpoint);
    }

    /** Forgets users, tokens, comments, danmu, feedback and uploads; the catalog stays. */
    public void reset() {
        api.reset();
    }

    // ========== HTTP ==========

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (Exception e) {
            JsonObject body = new JsonObject();
            body.addProperty("code", 0);
            body.addProperty("msg", "服务器错误: " + e);
            send(ex, 500, "application/json; charset=utf-8", utf8(body.toString()));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws IOException {
        String path = requestPath(ex.getRequestURI());
        if (path.startsWith(API_PREFIX)) {
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, Api.Upload> files = new LinkedHashMap<>();
            String query = ex.getRequestURI().getRawQuery();
            lastQueries.put(path.substring(API_PREFIX.length()), query == null ? "" : query);
            parseForm(query, params);
            readBody(ex, params, files);
            Api.Answer answer = api.call(path.substring(API_PREFIX.length()), params, files);
            if (answer == null) {
                notFound(ex);
            } else {
                send(ex, answer.status, answer.json ? "application/json; charset=utf-8"
                        : "text/plain; charset=utf-8", utf8(answer.body));
            }
        } else if (path.startsWith(MEDIA_PREFIX) && path.endsWith(".mp4")
                && path.length() > MEDIA_PREFIX.length() + 4) {
            sendMedia(ex, mediaBytes(path.substring(MEDIA_PREFIX.length())));
        } else if (path.startsWith(IMAGE_PREFIX) && path.endsWith(".png")) {
            send(ex, 200, "image/png", png(path.substring(IMAGE_PREFIX.length())));
        } else if (path.startsWith(UPLOAD_PREFIX) && api.upload(path.substring(UPLOAD_PREFIX.length())) != null) {
            String name = path.substring(UPLOAD_PREFIX.length());
            send(ex, 200, imageType(name), api.upload(name));
        } else if (path.startsWith(TEXT_PREFIX) && path.endsWith(".txt")) {
            String name = path.substring(TEXT_PREFIX.length(), path.length() - 4);
            String text = api.text(name);
            if (text == null) {
                notFound(ex);
            } else {
                send(ex, 200, "text/plain; charset=utf-8", utf8(text));
            }
        } else if (OscApi.serves(path)) {
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            readBody(ex, params, new LinkedHashMap<>());
            send(ex, 200, "text/plain; charset=utf-8", utf8(OscApi.answer(path, params)));
        } else {
            notFound(ex);
        }
    }

    /**
     * The URL-decoded path with repeated slashes collapsed. A request line such as
     * "//api.php/gg/nav" parses as authority "api.php" and path "/gg/nav", so the authority is
     * put back in front.
     */
    static String requestPath(URI uri) {
        String raw = uri.getRawPath() == null ? "" : uri.getRawPath();
        if (uri.getScheme() == null && uri.getRawAuthority() != null) {
            raw = "//" + uri.getRawAuthority() + raw;
        }
        String decoded = URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
        return decoded.replaceAll("/{2,}", "/");
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Adds url-encoded form fields and multipart parts of the body to the parameters. */
    private static void readBody(HttpExchange ex, Map<String, String> params,
                                 Map<String, Api.Upload> files) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        if (body.length == 0) return;
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null) return;
        String lower = type.toLowerCase();
        if (lower.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        } else if (lower.startsWith("multipart/form-data")) {
            parseMultipart(body, boundary(type), params, files);
        }
    }

    private static String boundary(String contentType) {
        for (String piece : contentType.split(";")) {
            String s = piece.trim();
            if (s.toLowerCase().startsWith("boundary=")) {
                String b = s.substring("boundary=".length());
                return b.startsWith("\"") && b.endsWith("\"") && b.length() > 1
                        ? b.substring(1, b.length() - 1) : b;
            }
        }
        return null;
    }

    /**
     * Splits a multipart body. Working on its ISO-8859-1 text keeps every byte as one char, so
     * file parts come back byte for byte.
     */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params,
                                       Map<String, Api.Upload> files) {
        if (boundary == null) return;
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int pos = all.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            if (all.startsWith("--", start)) break;
            int next = all.indexOf("\r\n" + delimiter, start);
            if (next < 0) break;
            String part = all.substring(start, next);
            if (part.startsWith("\r\n")) part = part.substring(2);
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd >= 0) {
                String headers = new String(part.substring(0, headerEnd).getBytes(StandardCharsets.ISO_8859_1),
                        StandardCharsets.UTF_8);
                byte[] content = part.substring(headerEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
                String name = headerParam(headers, "name");
                String fileName = headerParam(headers, "filename");
                if (name != null) {
                    if (fileName != null) {
                        files.put(name, new Api.Upload(fileName, content));
                    } else {
                        params.put(name, new String(content, StandardCharsets.UTF_8));
                    }
                }
            }
            pos = next + 2;
        }
    }

    private static String headerParam(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) continue;
            for (String piece : line.split(";")) {
                String s = piece.trim();
                if (s.startsWith(key + "=")) {
                    String v = s.substring(key.length() + 1);
                    return v.startsWith("\"") && v.endsWith("\"") && v.length() > 1
                            ? v.substring(1, v.length() - 1) : v;
                }
            }
        }
        return null;
    }

    /** Answers a media file; honours a single "bytes=" range. */
    private static void sendMedia(HttpExchange ex, byte[] bytes) throws IOException {
        Headers out = ex.getResponseHeaders();
        out.set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] ends = range.substring(6).split("-", -1);
            try {
                long first;
                long last;
                if (ends[0].isEmpty()) {
                    first = Math.max(0, bytes.length - Long.parseLong(ends[1]));
                    last = bytes.length - 1;
                } else {
                    first = Long.parseLong(ends[0]);
                    last = ends[1].isEmpty() ? bytes.length - 1
                            : Math.min(bytes.length - 1, Long.parseLong(ends[1]));
                }
                if (first > last || first >= bytes.length) {
                    out.set("Content-Range", "bytes */" + bytes.length);
                    send(ex, 416, "video/mp4", new byte[0]);
                    return;
                }
                byte[] slice = new byte[(int) (last - first + 1)];
                System.arraycopy(bytes, (int) first, slice, 0, slice.length);
                out.set("Content-Range", "bytes " + first + "-" + last + "/" + bytes.length);
                send(ex, 206, "video/mp4", slice);
                return;
            } catch (NumberFormatException ignored) {
                // an unreadable range gets the whole file
            }
        }
        send(ex, 200, "video/mp4", bytes);
    }

    /**
     * A few KB computed from the name: an ISO-BMFF "ftyp" box followed by pseudo-random bytes
     * seeded from the name, so the same name always gives the same file.
     */
    static byte[] mediaBytes(String name) {
        int seed = name.hashCode();
        int size = 4096 + Math.floorMod(seed, 4096);
        byte[] out = new byte[size];
        byte[] ftyp = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        System.arraycopy(ftyp, 0, out, 0, ftyp.length);
        int x = seed == 0 ? 0x9E3779B9 : seed;
        for (int i = ftyp.length; i < size; i++) {
            x ^= x << 13;
            x ^= x >>> 17;
            x ^= x << 5;
            out[i] = (byte) x;
        }
        return out;
    }

    /** A 16x16 PNG of one colour computed from the name. */
    static byte[] png(String name) throws IOException {
        int rgb = name.hashCode();
        int side = 16;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < side; y++) {
            raw.write(0);
            for (int x = 0; x < side; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
            z.write(raw.toByteArray());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteBuffer header = ByteBuffer.allocate(13);
        header.putInt(side).putInt(side).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(png, "IHDR", header.array());
        chunk(png, "IDAT", zipped.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(typeBytes);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static String imageType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".webp")) return "image/webp";
        return "image/png";
    }

    private static void notFound(HttpExchange ex) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("code", 0);
        body.addProperty("msg", "接口不存在");
        send(ex, 404, "application/json; charset=utf-8", utf8(body.toString()));
    }

    /** Sends the bytes with Content-Length set; a HEAD request gets the headers only. */
    private static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
