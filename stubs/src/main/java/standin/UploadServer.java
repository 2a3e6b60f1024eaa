/*
 * Stand-in for the upload server, which cannot be had: an HTTP server for the SDK's slice upload
 * protocol. A "meta" request (form) names the file by MD5 and carries the wire publish ("extra");
 * the answer is 10006 with the fragments received so far, or 10012 when the file is complete. A
 * "fragment" request (multipart) carries one slice; its MD5 and length are checked (10001 asks for
 * it again), it is kept (10000), and when the last slice is in but others are missing the answer is
 * 10006 with what was received. When every byte is in and the whole file's MD5 matches, the answer
 * is 10012 with extra = Base64 of a wire MqttPubAck carrying the server time, and the media message
 * is delivered to the recipient through the IM server stand-in. Stored files are served at
 * GET /files/<md5>.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tencent.android.tpush.im.protocol.wire.MqttPubAck;
import com.tencent.android.tpush.im.protocol.wire.MqttPublish;
import com.tencent.android.tpush.im.protocol.wire.MqttWireMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadServer {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** One file being uploaded, by its MD5. */
    static class Upload {
        String md5;
        MqttPublish publish;
        String extra;
        String businessID;
        int len;
        int byteLength = -1;
        int sliceSize;
        final Set<Integer> seen = new HashSet<Integer>();
        final TreeMap<Integer, byte[]> fragments = new TreeMap<Integer, byte[]>();
        boolean done;
    }

    private final ImServer im;
    /** Uploads in progress, by recipient and MD5. */
    private final Map<String, Upload> uploads = new HashMap<String, Upload>();
    /** Stored files, by MD5. */
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Set<Integer> toLose = new HashSet<Integer>();
    private HttpServer http;
    private String base;

    public UploadServer(ImServer im) {
        this.im = im;
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private int fragmentRequests;

    /** How many fragment requests came in. */
    public synchronized int fragmentRequests() {
        return fragmentRequests;
    }

    /** Makes the server drop the next fragment with this index as if it were lost on the way. */
    public synchronized void loseFragmentOnce(int index) {
        toLose.add(index);
    }

    private void handle(HttpExchange ex) throws IOException {
        String answer;
        byte[] body = readAll(ex.getRequestBody());
        String path = ex.getRequestURI().getPath();
        if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/files/")) {
            byte[] file = file(path.substring("/files/".length()));
            if (file == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.sendResponseHeaders(200, file.length);
                ex.getResponseBody().write(file);
            }
            ex.close();
            return;
        }
        try {
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, byte[]> parts = type.startsWith("multipart/") ? multipart(body, type) : form(body);
            String kind = parts.containsKey("type") ? new String(parts.get("type"), UTF8) : "";
            if ("meta".equals(kind)) {
                answer = meta(new JSONObject(text(parts, "info")), new JSONObject(text(parts, "session")));
            } else if ("fragment".equals(kind)) {
                answer = fragment(new JSONObject(text(parts, "info")), new JSONObject(text(parts, "session")),
                        parts.get("content"));
            } else {
                answer = "{\"ret\":10008,\"msg\":\"neither meta nor fragment\"}";
            }
        } catch (Exception e) {
            answer = "{\"ret\":10008,\"msg\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        log(path + " -> " + answer);
        if (answer.contains("\"ret\":10006") || answer.contains("\"ret\":10012")) {
            // The SDK keeps one reply per upload and reads it on its handler's thread, so an answer
            // that decides the upload goes out after the other slices' answers.
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        byte[] out = answer.getBytes(UTF8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        ex.close();
    }

    private synchronized byte[] file(String md5) {
        return files.get(md5);
    }

    private synchronized String meta(JSONObject info, JSONObject session) throws Exception {
        JSONObject meta = info.getJSONArray("meta").getJSONObject(0);
        String md5 = meta.getString("picMD5");
        String key = session.getString("uid") + ":" + md5;
        Upload u = uploads.get(key);
        if (u == null) {
            u = new Upload();
            u.md5 = md5;
            uploads.put(key, u);
        }
        u.extra = info.getString("extra");
        u.publish = (MqttPublish) MqttWireMessage.createWireMessage(Base64.getMimeDecoder().decode(u.extra));
        u.businessID = session.getString("businessID");
        u.len = meta.optInt("len", 0);
        if (files.containsKey(md5)) {
            uploads.remove(key);
            return done(u);
        }
        return missing(u);
    }

    private synchronized String fragment(JSONObject info, JSONObject session, byte[] content) throws Exception {
        fragmentRequests++;
        String md5 = info.getString("picMD5");
        int index = info.getInt("fragmentIndex");
        Upload u = uploads.get(session.getString("uid") + ":" + md5);
        if (u == null) {
            return "{\"ret\":10007}";
        }
        if (u.done) {
            return "{\"ret\":10000,\"index\":" + index + ",\"picMD5\":\"" + md5 + "\"}";
        }
        if (content == null || content.length != info.getInt("fragmentLength")
                || !md5(content).equals(info.optString("fragmentMD5"))) {
            return "{\"ret\":10001,\"index\":" + index + ",\"picMD5\":\"" + md5 + "\"}";
        }
        u.byteLength = info.getInt("picByteLength");
        u.sliceSize = Math.max(u.sliceSize, content.length);
        u.seen.add(index);
        if (!toLose.remove(index)) {
            u.fragments.put(index, content);
        }
        int have = 0;
        for (byte[] f : u.fragments.values()) {
            have += f.length;
        }
        if (have == u.byteLength) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (byte[] f : u.fragments.values()) {
                all.write(f);
            }
            if (md5(all.toByteArray()).equals(md5)) {
                files.put(md5, all.toByteArray());
                u.done = true;
                return done(u);
            }
            u.fragments.clear();
            u.seen.clear();
            return missing(u);
        }
        if (u.seen.size() >= (u.byteLength + u.sliceSize - 1) / u.sliceSize) {
            // every slice has come at least once, yet bytes are missing
            return missing(u);
        }
        return "{\"ret\":10000,\"index\":" + index + ",\"picMD5\":\"" + md5 + "\"}";
    }

    private String missing(Upload u) throws Exception {
        JSONObject received = new JSONObject();
        received.put(u.md5, new JSONArray(new ArrayList<Integer>(u.fragments.keySet())));
        JSONObject answer = new JSONObject();
        answer.put("ret", 10006);
        answer.put("receivedFragments", received);
        return answer.toString();
    }

    /** Delivers the media message and answers 10012 with the acknowledgement as extra. */
    private String done(Upload u) throws Exception {
        String url = base + "/files/" + u.md5;
        JSONObject content = new JSONObject();
        int contentType;
        if ("imaa".equals(u.businessID)) {
            contentType = 2;
            content.put("a", new JSONObject().put("len", u.len).put("url", url).toString());
        } else {
            contentType = 1;
            String rel = new JSONObject().put("url", "/files/" + u.md5).toString();
            content.put("small", rel);
            content.put("raw", rel);
            content.put("big", rel);
        }
        MqttPublish p = u.publish;
        MqttPubAck ack = new MqttPubAck(p.useId, p.getMessageId(), p.appId, 0, p.type, (byte) 0);
        ack.msgTime = im.deliver(p.useId, p.topicName, p.type, contentType, content.toString(), p.appId);
        JSONObject answer = new JSONObject();
        answer.put("ret", 10012);
        answer.put("extra", Base64.getEncoder().encodeToString(ack.getSendByte()));
        return answer.toString();
    }

    private static String text(Map<String, byte[]> parts, String name) throws IOException {
        byte[] b = parts.get(name);
        if (b == null) {
            throw new IOException("no " + name);
        }
        return new String(b, UTF8);
    }

    private static Map<String, byte[]> form(byte[] body) throws IOException {
        Map<String, byte[]> m = new HashMap<String, byte[]>();
        for (String pair : new String(body, UTF8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8").getBytes(UTF8));
            }
        }
        return m;
    }

    /** The parts of a multipart/form-data body, by name. */
    private static Map<String, byte[]> multipart(byte[] body, String contentType) throws IOException {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(UTF8);
        Map<String, byte[]> m = new HashMap<String, byte[]>();
        List<Integer> starts = new ArrayList<Integer>();
        for (int i = indexOf(body, delim, 0); i >= 0; i = indexOf(body, delim, i + delim.length)) {
            starts.add(i);
        }
        for (int k = 0; k + 1 < starts.size(); k++) {
            int from = starts.get(k) + delim.length + 2;
            int to = starts.get(k + 1) - 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(UTF8), from);
            if (headerEnd < 0 || headerEnd > to) {
                throw new IOException("bad part");
            }
            String headers = new String(body, from, headerEnd - from, UTF8);
            int n = headers.indexOf("name=\"");
            String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
            byte[] value = new byte[to - headerEnd - 4];
            System.arraycopy(body, headerEnd + 4, value, 0, value.length);
            m.put(name, value);
        }
        return m;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer: for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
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

    private static void log(String s) {
        System.out.println("[upload-server] " + s);
    }
}
