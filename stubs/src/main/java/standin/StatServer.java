/*
 * Stand-in for the stat server, which cannot be had: an HTTP server that takes each stat event the
 * SDK posts (its JSON) and keeps it, answering 200, or 400 for a body that is not a JSON object.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class StatServer {
    private final List<JSONObject> events = new ArrayList<JSONObject>();
    private HttpServer http;

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.createContext("/stat", ex -> {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            int code = 200;
            try {
                JSONObject event = new JSONObject(body.toString("UTF-8"));
                synchronized (events) {
                    events.add(event);
                }
                System.out.println("[stat-server] " + event);
            } catch (Exception e) {
                code = 400;
            }
            ex.sendResponseHeaders(code, -1);
            ex.close();
        });
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The events received so far. */
    public List<JSONObject> events() {
        synchronized (events) {
            return new ArrayList<JSONObject>(events);
        }
    }
}
