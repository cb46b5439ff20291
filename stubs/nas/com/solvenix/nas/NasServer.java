package com.solvenix.nas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stands in for the NAS that the plug-in talks to (its file API under OkHttpUtil.baseUrl, its file
 * serving and a WebSocket), written from the plug-in's calls. It keeps files in a storage folder and
 * answers from what is really there. Routes (POST, JSON unless multipart):
 * fileManage/CheckQuota, fileManage/CreateFolder, fileManage/fileExist, fileManage/upload/check,
 * fileManage/upload (multipart, block at offset), fileManage/fileUpload (multipart, indexed parts);
 * GET of any other path serves that stored file, with Range; a WebSocket upgrade on any path echoes
 * text messages. More routes: {@link #route}. It also answers the plug-in's device search (UDP),
 * as the NAS does on the LAN: {@link #answerSearch}.
 * Run: system properties nas.port (default 8080), nas.dir (default nas-storage), nas.searchPort
 * (default 57057) and nas.replyPort (default 58058).
 */
public class NasServer {
    /** Answers one request of a route. */
    public interface Handler {
        MockResponse handle(RecordedRequest request) throws Exception;
    }

    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Handler> routes = new HashMap<>();
    private final File root;
    private DatagramSocket search;

    public NasServer(File root) throws IOException {
        this.root = root.getCanonicalFile();
        this.root.mkdirs();
        route("/fileManage/CheckQuota", this::checkQuota);
        route("/fileManage/CreateFolder", this::createFolder);
        route("/fileManage/fileExist", this::fileExist);
        route("/fileManage/upload/check", this::uploadCheck);
        route("/fileManage/upload", this::upload);
        route("/fileManage/fileUpload", this::indexedUpload);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    server.takeRequest(0, TimeUnit.MILLISECONDS); // keeps no history of bodies
                    if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) return echo();
                    Handler handler = routes.get(request.getRequestUrl().encodedPath());
                    if (handler != null && "POST".equals(request.getMethod())) return handler.handle(request);
                    return serveFile(request);
                } catch (Exception e) {
                    return json(new JSONObject().fluentPut("code", false).fluentPut("code_num", -1).fluentPut("msg", String.valueOf(e)))
                            .setResponseCode(500);
                }
            }
        });
    }

    /** Starts a stand-in on 127.0.0.1:port (0 picks a free port) that stores its files in dir. */
    public static NasServer start(int port, File dir) throws IOException {
        NasServer nas = new NasServer(dir);
        nas.server.start(InetAddress.getByName("127.0.0.1"), port);
        return nas;
    }

    public void stop() throws IOException {
        if (search != null) search.close();
        server.shutdown();
    }

    /**
     * Answers each "SEARCH Message" datagram that reaches 127.0.0.1:port with a plain "NOTIFY Message"
     * describing this stand-in, sent to the asker's address at replyPort.
     */
    public void answerSearch(int port, int replyPort) throws IOException {
        search = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread answering = new Thread(() -> {
            byte[] buffer = new byte[2048];
            while (!search.isClosed()) {
                try {
                    DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
                    search.receive(probe);
                    if (!new String(buffer, 0, probe.getLength(), StandardCharsets.UTF_8).startsWith("SEARCH Message")) continue;
                    byte[] answer = notifyMessage().getBytes(StandardCharsets.UTF_8);
                    search.send(new DatagramPacket(answer, answer.length, probe.getAddress(), replyPort));
                } catch (IOException e) {
                    if (!search.isClosed()) e.printStackTrace();
                }
            }
        }, "nas-search");
        answering.setDaemon(true);
        answering.start();
    }

    /** The NOTIFY lines that Device parses: PWD, SAT, IFC, and DAT with about, network and services. */
    private String notifyMessage() throws IOException {
        InetAddress ip = search.getLocalAddress();
        NetworkInterface nic = NetworkInterface.getByInetAddress(ip);
        int prefix = nic.getInterfaceAddresses().stream().filter(a -> a.getAddress().equals(ip)).findFirst().get().getNetworkPrefixLength();
        int mask = -1 << (32 - prefix);
        byte[] hw = nic.getHardwareAddress(); // none on loopback
        StringBuilder mac = new StringBuilder();
        for (int i = 0; i < 6; i++) mac.append(i == 0 ? "" : ":").append(String.format("%02x", hw == null ? 0 : hw[i]));
        JSONArray dat = new JSONArray();
        dat.add(new JSONObject().fluentPut("hostname", "nas-stand-in").fluentPut("firmware", "stand-in")
                .fluentPut("model", "NasServer"));
        dat.add(new JSONObject().fluentPut("network", nic.getName()).fluentPut("mac", mac.toString())
                .fluentPut("ip", ip.getHostAddress()).fluentPut("ip6", "").fluentPut("dhcp", "false")
                .fluentPut("mask", (mask >>> 24) + "." + (mask >> 16 & 255) + "." + (mask >> 8 & 255) + "." + (mask & 255)));
        dat.add(new JSONObject().fluentPut("service", new JSONArray().fluentAdd(new JSONObject()
                .fluentPut("url", baseUrl()).fluentPut("port", port()).fluentPut("name", "http").fluentPut("status", true))));
        return "NOTIFY Message:\r\nPWD:0\r\nSAT:1\r\nIFC:" + ip.getHostAddress() + "\r\nDAT:" + dat.toJSONString() + "\r\n";
    }

    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    public int port() {
        return server.getPort();
    }

    /** The NAS root URL, as OkHttpUtil.baseUrl takes it: ending in "/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public File root() {
        return root;
    }

    /** The stored file at a NAS path; paths that leave the storage folder are refused. */
    public File file(String nasPath) throws IOException {
        File f = new File(root, nasPath).getCanonicalFile();
        if (!f.getPath().startsWith(root.getPath())) throw new IOException("outside storage: " + nasPath);
        return f;
    }

    private MockResponse checkQuota(RecordedRequest request) throws IOException {
        JSONObject body = JSON.parseObject(request.getBody().readUtf8());
        long free = root.getUsableSpace();
        return json(ok(free >= body.getLongValue("totalSize")).fluentPut("free", free));
    }

    private MockResponse createFolder(RecordedRequest request) throws IOException {
        File dir = file(JSON.parseObject(request.getBody().readUtf8()).getString("path"));
        dir.mkdirs();
        return json(new JSONObject().fluentPut("code", dir.isDirectory()));
    }

    private MockResponse fileExist(RecordedRequest request) throws IOException {
        JSONArray items = JSON.parseObject(request.getBody().readUtf8()).getJSONArray("args");
        for (Object o : items) {
            JSONObject item = (JSONObject) o;
            File f = file(item.getString("path"));
            item.put("isExist", f.isFile() && (!item.containsKey("size") || f.length() == item.getLongValue("size")));
        }
        return json(ok(items));
    }

    private MockResponse uploadCheck(RecordedRequest request) throws IOException {
        JSONObject body = JSON.parseObject(request.getBody().readUtf8());
        File f = file(body.getString("dir") + "/" + body.getString("filename"));
        long size = body.getLongValue("file_size"), offset = body.getLongValue("offset"), block = body.getLongValue("block_size");
        int upload = 1;
        if (f.isFile() && f.length() == size && crc(f, 0, size).equals(body.getString("file_hash"))) {
            upload = 2;
        } else if (f.isFile() && f.length() >= offset + block && crc(f, offset, block).equals(body.getString("block_hash"))) {
            upload = 0;
        }
        return json(ok(new JSONObject().fluentPut("upload", upload)));
    }

    private MockResponse upload(RecordedRequest request) throws IOException {
        Map<String, String> fields = new HashMap<>();
        Buffer data = readMultipart(request, fields);
        File f = file(fields.get("dir") + "/" + fields.get("filename"));
        write(f, Long.parseLong(fields.get("offset")), data, Long.parseLong(fields.get("file_size")));
        return json(ok(null));
    }

    private MockResponse indexedUpload(RecordedRequest request) throws IOException {
        Map<String, String> fields = new HashMap<>();
        Buffer data = readMultipart(request, fields);
        long index = Long.parseLong(fields.get("index")), total = Long.parseLong(fields.get("total_index"));
        long size = Long.parseLong(fields.get("size"));
        // Every part but the last has the same length, so a part's place follows from its own length.
        long offset = index == total ? size - data.size() : (index - 1) * data.size();
        write(file(fields.get("path") + "/" + fields.get("filename")), offset, data, size);
        return json(ok(null));
    }

    private MockResponse serveFile(RecordedRequest request) throws IOException {
        File f = file(String.join("/", request.getRequestUrl().pathSegments()));
        if (!f.isFile()) return json(new JSONObject().fluentPut("code", false).fluentPut("msg", "no such file")).setResponseCode(404);
        long length = f.length(), from = 0, to = length - 1;
        String range = request.getHeader("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        boolean partial = m != null && m.matches();
        if (partial) {
            if (m.group(1).isEmpty()) {
                from = Math.max(0, length - Long.parseLong(m.group(2)));
            } else {
                from = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            }
            if (from > to) return new MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */" + length);
        }
        Buffer body = new Buffer();
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            byte[] bytes = new byte[(int) (to - from + 1)];
            in.seek(from);
            in.readFully(bytes);
            body.write(bytes);
        }
        String type = URLConnection.guessContentTypeFromName(f.getName());
        MockResponse response = new MockResponse().setResponseCode(partial ? 206 : 200).setBody(body)
                .setHeader("Accept-Ranges", "bytes").setHeader("Content-Type", type == null ? "application/octet-stream" : type);
        return partial ? response.setHeader("Content-Range", "bytes " + from + "-" + to + "/" + length) : response;
    }

    private static MockResponse echo() {
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                webSocket.send(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(code, reason);
            }
        });
    }

    /** Reads a multipart body: form fields into fields (a file part's name under "filename"), and the file part's bytes. */
    private static Buffer readMultipart(RecordedRequest request, Map<String, String> fields) throws IOException {
        String boundary = MediaType.get(request.getHeader("Content-Type")).parameter("boundary");
        Buffer data = new Buffer();
        try (MultipartReader reader = new MultipartReader(request.getBody(), boundary)) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                String disposition = part.headers().get("Content-Disposition");
                Matcher name = NAME.matcher(disposition), filename = FILENAME.matcher(disposition);
                name.find();
                if (filename.find()) {
                    fields.put("filename", fields.getOrDefault("filename", filename.group(1)));
                    part.body().readAll(data);
                } else {
                    fields.put(name.group(1), part.body().readUtf8());
                }
            }
        }
        return data;
    }

    /** Writes data at offset; the write that reaches the file's size also cuts off anything beyond it. */
    private static void write(File f, long offset, Buffer data, long size) throws IOException {
        f.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
            out.seek(offset);
            out.write(data.readByteArray());
            if (out.getFilePointer() == size) out.setLength(size);
        }
    }

    private static String crc(File f, long offset, long length) throws IOException {
        CRC32 crc = new CRC32();
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            in.seek(offset);
            byte[] buffer = new byte[65536];
            for (long left = length; left > 0; ) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) break;
                crc.update(buffer, 0, n);
                left -= n;
            }
        }
        return String.format("%08x", crc.getValue());
    }

    private static JSONObject ok(Object data) {
        return new JSONObject().fluentPut("code", true).fluentPut("data", data);
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json;charset=utf-8").setBody(body.toJSONString());
    }

    public static void main(String[] args) throws Exception {
        NasServer nas = start(Integer.getInteger("nas.port", 8080), new File(System.getProperty("nas.dir", "nas-storage")));
        nas.answerSearch(Integer.getInteger("nas.searchPort", 57057), Integer.getInteger("nas.replyPort", 58058));
        System.out.println("NAS stand-in at " + nas.baseUrl() + " storing in " + nas.root());
        Thread.currentThread().join();
    }
}
