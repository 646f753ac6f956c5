/*
 * Stand-in for the personal cloud device (a device: not rebuilt). It does the real work on a folder
 * of its own, on loopback only: the UDP scan reply, the v4 HTTP API and the download port that the
 * library calls, read from the library's callers. Deleted files go to the hidden ".recycle" folder.
 */
package com.talroro.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RayCloudDevice {

    /** The UDP port the library's scan sends to. */
    public static final int SCAN_PORT = 12476;
    private static final String SCAN_CODE = "ray21201";
    private static final String LOGIN_SALT = "YOUR_LOGIN_SALT";
    private static final String RECYCLE = ".recycle";
    /** Speed of the simulated P2P link (8 KiB each 2 ms), so that a transfer can be paused while it runs. */
    private static final int TRANSFER_CHUNK = 8192;
    private static final long TRANSFER_CHUNK_MILLIS = 2;
    private static final Map<String, RayCloudDevice> ONLINE = new ConcurrentHashMap<>();

    private final String mac;
    private final String authCode;
    private final File root;
    private final File recycle;
    private final Set<String> favourites = ConcurrentHashMap.newKeySet();
    private final Gson gson = new Gson();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer api;
    private final HttpServer download;
    private final DatagramSocket udp;
    private volatile String token;

    private RayCloudDevice(String mac, String authCode, File root) throws IOException {
        this.mac = mac;
        this.authCode = authCode;
        this.root = root;
        this.recycle = new File(root, RECYCLE);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        api = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        api.createContext("/", this::handleApi);
        api.setExecutor(executor);
        download = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        download.createContext("/", this::handleDownload);
        download.setExecutor(executor);
        udp = new DatagramSocket(new InetSocketAddress(loopback, SCAN_PORT));
    }

    /** Starts a device with this MAC and auth code, serving the files under root. */
    public static RayCloudDevice start(String mac, String authCode, File root) throws IOException {
        root.mkdirs();
        RayCloudDevice device = new RayCloudDevice(mac, authCode, root);
        device.api.start();
        device.download.start();
        device.executor.execute(device::answerScans);
        ONLINE.put(mac, device);
        return device;
    }

    /** The running device with this MAC, or null. */
    public static RayCloudDevice online(String mac) {
        return mac == null ? null : ONLINE.get(mac);
    }

    public void stop() {
        ONLINE.remove(mac, this);
        udp.close();
        api.stop(0);
        download.stop(0);
        executor.shutdownNow();
    }

    public String mac() {
        return mac;
    }

    public int apiPort() {
        return api.getAddress().getPort();
    }

    public int downloadPort() {
        return download.getAddress().getPort();
    }

    /** The device's file at this cloud path. */
    public File file(String cloudPath) {
        return new File(root, cloudPath).toPath().normalize().toFile();
    }

    // ------------------------------------------------------------------ UDP scan

    private void answerScans() {
        byte[] buf = new byte[512];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                udp.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                // APPRAYBOX version=personal stamp=S&uid=U&key=K act=A
                String[] words = message.trim().split(" ");
                if (words.length < 4 || !words[0].equals("APPRAYBOX")) continue;
                Map<String, String> q = query(words[2]);
                String expected = md5("stamp=" + q.get("stamp") + "&uid=" + q.get("uid") + "&code=" + SCAN_CODE);
                if (!expected.equals(q.get("key"))) continue;
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("deviceName", "RayBox-" + mac.replace(":", "").substring(Math.max(0, mac.replace(":", "").length() - 4)));
                info.put("deviceMac", mac);
                info.put("deviceIp", udp.getLocalAddress().getHostAddress());
                info.put("authCode", authCode);
                info.put("deviceType", "personal");
                info.put("deviceId", Long.parseLong(mac.replace(":", ""), 16));
                info.put("binded", token != null);
                byte[] reply = gson.toJson(Collections.singletonMap("deviceInfo", info)).getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException | RuntimeException e) {
                if (udp.isClosed()) return;
            }
        }
    }

    // ------------------------------------------------------------------ v4 API

    private void handleApi(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            Map<String, Object> reply;
            if (path.equals("/v4/login")) {
                reply = login(q);
            } else if (token == null || !token.equals(q.get("token"))) {
                reply = ret(-3);
            } else if (path.equals("/v4/dir/curd")) {
                reply = newFolder(q);
            } else if (path.equals("/v4/file/check")) {
                reply = check(q);
            } else if (path.equals("/v4/file/upload")) {
                reply = upload(q, ex);
                if (reply == null) return; // the body broke off: nobody is left to answer
            } else if (path.equals("/v4/sql/list")) {
                reply = listByType(q);
            } else if (path.equals("/v4/file/list")) {
                reply = listFolder(q);
            } else if (path.equals("/v4/recycle")) {
                reply = recycle(q, ex.getRequestBody());
            } else {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        } finally {
            ex.close();
        }
    }

    private Map<String, Object> login(Map<String, String> q) {
        String termId = q.get("term_id"), code = q.get("code"), uid = q.get("u_id"), stamp = q.get("stamp");
        if (termId == null || code == null || uid == null || stamp == null
                || !md5(termId + code + uid + stamp + LOGIN_SALT).equals(q.get("md5"))) {
            return ret(-5);
        }
        if (!code.equals(authCode)) return ret(-11);
        token = UUID.randomUUID().toString().replace("-", "");
        return ret(0, Collections.singletonMap("token", token));
    }

    private Map<String, Object> newFolder(Map<String, String> q) {
        String name = q.get("fname");
        if (!"new".equals(q.get("act")) || q.get("path") == null || name == null || name.isEmpty()) return ret(-5);
        File dir = new File(file(q.get("path")), name);
        if (!dir.mkdirs() && !dir.isDirectory()) return ret(-7);
        return ret(0, Collections.singletonMap("path", cloudPath(dir)));
    }

    private Map<String, Object> check(Map<String, String> q) throws IOException {
        if (q.get("path") == null || q.get("fname") == null || q.get("size") == null) return ret(-5);
        File target = new File(file(q.get("path")), q.get("fname"));
        long size = Long.parseLong(q.get("size"));
        if (target.isFile()) {
            if (target.length() == size && md5(target).equals(q.get("md5"))) return ret(1);
            if (target.length() < size) {
                return ret(2, Collections.singletonMap("offset", String.valueOf(target.length())));
            }
        }
        return ret(0);
    }

    /** Writes the one part's bytes at offset as they arrive; null when the body breaks off. */
    private Map<String, Object> upload(Map<String, String> q, HttpExchange ex) throws IOException {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        String length = ex.getRequestHeaders().getFirst("Content-Length");
        if (q.get("path") == null || q.get("fname") == null || q.get("size") == null
                || contentType == null || !contentType.contains("boundary=") || length == null) {
            return ret(-5);
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
        long offset = q.containsKey("offset") ? Long.parseLong(q.get("offset")) : 0;
        File dir = file(q.get("path"));
        dir.mkdirs();
        File target = new File(dir, q.get("fname"));
        InputStream in = ex.getRequestBody();
        // --boundary CRLF headers CRLF CRLF data CRLF --boundary-- CRLF
        long headerLength = 0;
        int matched = 0;
        while (matched < 4) {
            int b = in.read();
            if (b == -1) return null;
            headerLength++;
            matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        long dataLength = Long.parseLong(length) - headerLength - ("\r\n--" + boundary + "--\r\n").length();
        try (RandomAccessFile out = new RandomAccessFile(target, "rw")) {
            if (offset == 0) out.setLength(0);
            out.seek(offset);
            byte[] buf = new byte[TRANSFER_CHUNK];
            long left = dataLength;
            while (left > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n == -1) return null;
                out.write(buf, 0, n);
                left -= n;
                Thread.sleep(TRANSFER_CHUNK_MILLIS);
            }
        } catch (IOException | InterruptedException e) {
            return null;
        }
        boolean whole = target.length() == Long.parseLong(q.get("size")) && md5(target).equals(q.get("md5"));
        return whole ? ret(0, Collections.singletonMap("path", cloudPath(target))) : ret(-5);
    }

    private Map<String, Object> listByType(Map<String, String> q) {
        int type = Integer.parseInt(q.getOrDefault("type", "0"));
        List<File> found = type == 7 ? favouriteFiles() : new ArrayList<>();
        if (type != 7) collect(root, type, found);
        int sort = Integer.parseInt(q.getOrDefault("sort", "0"));
        return page(found, sort == 3 || sort == 4, "desc".equals(q.get("seq")), q);
    }

    private Map<String, Object> listFolder(Map<String, String> q) {
        List<File> found = new ArrayList<>();
        if ("0".equals(q.get("do"))) {
            File[] children = file(q.getOrDefault("path", "/")).listFiles();
            if (children == null) return ret(-5);
            for (File child : children) {
                if (!child.getName().startsWith(".")) found.add(child);
            }
        } else {
            found = favouriteFiles();
        }
        return page(found, "name".equals(q.get("order")), "1".equals(q.get("desc")), q);
    }

    private Map<String, Object> recycle(Map<String, String> q, InputStream body) throws IOException {
        JsonObject json = gson.fromJson(new InputStreamReader(body, StandardCharsets.UTF_8), JsonObject.class);
        JsonArray files = json == null ? null : json.getAsJsonArray("files");
        String act = q.get("act");
        if (files == null || act == null) return ret(-5);
        int done = 0;
        for (JsonElement element : files) {
            String path = element.getAsJsonObject().get("path").getAsString();
            File onDisk = file(path), inRecycle = new File(recycle, path);
            boolean ok = false;
            if (act.equals("0") && onDisk.exists()) {
                inRecycle.getParentFile().mkdirs();
                ok = onDisk.renameTo(inRecycle);
                favourites.remove(path);
            } else if (act.equals("0") && inRecycle.exists()) {
                ok = inRecycle.delete();
            } else if (act.equals("1") && inRecycle.exists()) {
                onDisk.getParentFile().mkdirs();
                ok = inRecycle.renameTo(onDisk);
            } else if (act.equals("2") && onDisk.exists()) {
                favourites.add(cloudPath(onDisk));
                ok = true;
            }
            if (ok) done++;
        }
        return done == 0 ? ret(-5) : ret(0, Collections.singletonMap("done", done));
    }

    // ------------------------------------------------------------------ download port

    private void handleDownload(HttpExchange ex) throws IOException {
        try {
            File target = file(ex.getRequestURI().getPath());
            String range = ex.getRequestHeaders().getFirst("Range");
            if (token == null || !token.equals(query(ex.getRequestURI().getRawQuery()).get("token"))) {
                ex.sendResponseHeaders(401, -1);
                return;
            }
            if (!target.isFile() || target.getPath().contains(RECYCLE)) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            long from = range != null && range.startsWith("bytes=") ? Long.parseLong(range.substring(6, range.indexOf('-'))) : 0;
            long total = target.length();
            if (from > 0 && from >= total) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            if (from > 0) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (total - 1) + "/" + total);
            ex.sendResponseHeaders(from > 0 ? 206 : 200, total - from == 0 ? -1 : total - from);
            try (RandomAccessFile in = new RandomAccessFile(target, "r")) {
                in.seek(from);
                OutputStream out = ex.getResponseBody();
                byte[] buf = new byte[TRANSFER_CHUNK];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    out.flush();
                    Thread.sleep(TRANSFER_CHUNK_MILLIS);
                }
            } catch (InterruptedException | IOException e) {
                // the client went away (a pause) or the device stopped
            }
        } finally {
            ex.close();
        }
    }

    // ------------------------------------------------------------------ helpers

    private void collect(File dir, int type, List<File> found) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.getName().startsWith(".")) continue;
            if (child.isDirectory()) {
                if (type == 1) found.add(child);
                collect(child, type, found);
            } else if (type == 0 || typeOf(child.getName()) == type) {
                found.add(child);
            }
        }
    }

    private List<File> favouriteFiles() {
        List<File> found = new ArrayList<>();
        for (String path : favourites) {
            if (file(path).exists()) found.add(file(path));
        }
        return found;
    }

    /** The device's own file types: photo 2, video 3, music 4, document 5, other 6. */
    private static int typeOf(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp").contains(ext)) return 2;
        if (Arrays.asList("mp4", "avi", "mkv", "mov", "3gp").contains(ext)) return 3;
        if (Arrays.asList("mp3", "wav", "flac", "aac", "ogg", "m4a").contains(ext)) return 4;
        if (Arrays.asList("txt", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx").contains(ext)) return 5;
        return 6;
    }

    private Map<String, Object> page(List<File> found, boolean byName, boolean descending, Map<String, String> q) {
        Comparator<File> order = byName ? Comparator.comparing(File::getName) : Comparator.comparingLong(File::lastModified);
        found.sort(descending ? order.reversed() : order);
        int items = Integer.parseInt(q.getOrDefault("items", "30"));
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        List<Map<String, Object>> entries = new ArrayList<>();
        for (int i = (page - 1) * items; i < Math.min(found.size(), page * items); i++) {
            File f = found.get(i);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", f.getName());
            entry.put("path", cloudPath(f));
            entry.put("type", f.isDirectory() ? 1 : typeOf(f.getName()));
            entry.put("size", f.isDirectory() ? 0 : f.length());
            entry.put("time", f.lastModified() / 1000);
            entry.put("collect", favourites.contains(cloudPath(f)));
            entries.add(entry);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("total", found.size());
        data.put("page", page);
        data.put("list", entries);
        return ret(0, data);
    }

    private String cloudPath(File f) {
        return f.getAbsolutePath().substring(root.getAbsolutePath().length()).replace(File.separatorChar, '/');
    }

    private static Map<String, Object> ret(int ret) {
        return ret(ret, null);
    }

    private static Map<String, Object> ret(int ret, Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("ret", ret);
        if (data != null) reply.put("data", data);
        return reply;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            try {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                q.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return q;
    }

    private static String md5(String s) {
        return md5(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static String md5(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            return md5(in);
        }
    }

    private static String md5(InputStream in) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) digest.update(buf, 0, n);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
