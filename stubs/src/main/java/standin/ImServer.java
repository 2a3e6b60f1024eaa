/*
 * Stand-in for the IM server, which cannot be had: a small TCP server speaking the SDK's own wire
 * frames (MqttWireMessage, each sent as a 4-byte length and the frame). It registers the apps whose
 * id and key it is given, checks logins against the tickets it is given, acknowledges logouts, group
 * joins and publishes (with the server time), routes each message to a user or to a group's members
 * as a server publish whose payload is {"message":[...]}, keeps every message in the recipient's
 * mailbox until the recipient acknowledges it, and hands out what is kept on the sync
 * acknowledgement (ackType 3). A login holds for the user, not for the connection it came on, until
 * the user logs out: a connection with no user becomes the connection of a logged-in user that its
 * sync acknowledgement or a publish names as its own.
 * standin.StandIns runs it.
 */
package standin;

import com.tencent.android.tpush.im.protocol.MqttMessage;
import com.tencent.android.tpush.im.protocol.wire.MqttAck;
import com.tencent.android.tpush.im.protocol.wire.MqttAddGroup;
import com.tencent.android.tpush.im.protocol.wire.MqttExpand;
import com.tencent.android.tpush.im.protocol.wire.MqttExpandAck;
import com.tencent.android.tpush.im.protocol.wire.MqttPubAck;
import com.tencent.android.tpush.im.protocol.wire.MqttPublish;
import com.tencent.android.tpush.im.protocol.wire.MqttSetUserId;
import com.tencent.android.tpush.im.protocol.wire.MqttUnSetUseId;
import com.tencent.android.tpush.im.protocol.wire.MqttWireMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImServer {
    /** Return codes of this server's acknowledgements. */
    public static final int RC_OK = 0, RC_NOT_LOGGED_IN = 2, RC_BAD_TICKET = 3, RC_BAD_REQUEST = 4, RC_BAD_APP = 5;

    /** One message kept for one recipient. */
    static class Entry {
        long id;
        String from;
        String target;
        int type;
        int contentType;
        String content;
        long time;
        int appId;
    }

    class Conn {
        final Socket socket;
        final DataOutputStream out;
        String user;
        int appId;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        void send(MqttWireMessage msg) {
            byte[] frame = msg.getSendByte();
            synchronized (out) {
                try {
                    out.writeInt(frame.length);
                    out.write(frame);
                    out.flush();
                } catch (IOException e) {
                    log("send to " + user + " failed: " + e);
                }
            }
        }
    }

    private final Map<String, String> apps;
    private final Map<String, String> tickets;
    private final Set<String> logins = new HashSet<String>();
    private final Map<String, Conn> online = new HashMap<String, Conn>();
    private final Map<String, Set<String>> groups = new HashMap<String, Set<String>>();
    private final Map<String, List<Entry>> mailboxes = new HashMap<String, List<Entry>>();
    private final List<Conn> conns = new ArrayList<Conn>();
    private long nextId = System.currentTimeMillis();
    private ServerSocket server;

    /** apps: app id to key; tickets: user to ticket. */
    public ImServer(Map<String, String> apps, Map<String, String> tickets) {
        this.apps = apps;
        this.tickets = tickets;
    }

    /** Reads a list "name=value,...". */
    public static Map<String, String> parsePairs(String list) {
        Map<String, String> t = new HashMap<String, String>();
        for (String pair : list.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                t.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return t;
    }

    /** Listens on 127.0.0.1 (port 0 picks a free one). */
    public void start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            public void run() {
                accept();
            }
        }, "ImServer");
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Ends the user's connection as a network drop would: no more frames to the device, which then closes it. */
    public synchronized void cut(String user) throws IOException {
        online.get(user).socket.shutdownOutput();
    }

    /** Whether the user has a connection; a login can hold without one. */
    public synchronized boolean isOnline(String user) {
        return online.containsKey(user);
    }

    public void stop() throws IOException {
        server.close();
        synchronized (this) {
            for (Conn c : conns) {
                c.socket.close();
            }
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Conn c = new Conn(server.accept());
                synchronized (this) {
                    conns.add(c);
                }
                new Thread(new Runnable() {
                    public void run() {
                        serve(c);
                    }
                }, "ImServer-conn").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Conn c) {
        try {
            DataInputStream in = new DataInputStream(c.socket.getInputStream());
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                MqttWireMessage msg;
                try {
                    msg = MqttWireMessage.createWireMessage(frame);
                } catch (IOException e) {
                    log("unreadable frame: " + e);
                    continue;
                }
                handle(c, msg);
            }
        } catch (IOException e) {
            log("connection closed");
        } finally {
            synchronized (this) {
                conns.remove(c);
                if (c.user != null && online.get(c.user) == c) {
                    online.remove(c.user);
                }
            }
        }
    }

    synchronized void handle(Conn c, MqttWireMessage msg) {
        log("<- " + (c.user == null ? "?" : c.user) + " " + msg);
        if (msg instanceof MqttExpand) {
            register(c, (MqttExpand) msg);
        } else if (msg instanceof MqttSetUserId) {
            String[] t = ((MqttSetUserId) msg).topics[0].split(";", 2);
            int rc = t.length == 2 && t[0].equals(tickets.get(t[1])) ? RC_OK : RC_BAD_TICKET;
            if (rc == RC_OK) {
                logins.add(t[1]);
                bind(c, t[1]);
            }
            c.send(new MqttAck((byte) 9, msg.getMessageId(), rc));
        } else if (msg instanceof MqttUnSetUseId) {
            String[] t = ((MqttUnSetUseId) msg).topics[0].split(";", 2);
            int rc = t.length == 2 && logins.contains(t[1]) && t[0].equals(tickets.get(t[1])) ? RC_OK : RC_BAD_REQUEST;
            if (rc == RC_OK) {
                logins.remove(t[1]);
                Conn userConn = online.remove(t[1]);
                if (userConn != null) {
                    userConn.user = null;
                }
            }
            c.send(new MqttAck((byte) 11, msg.getMessageId(), rc));
        } else if (msg instanceof MqttAddGroup) {
            int rc = c.user == null ? RC_NOT_LOGGED_IN : RC_OK;
            if (rc == RC_OK) {
                String group = ((MqttAddGroup) msg).groupId;
                if (!groups.containsKey(group)) {
                    groups.put(group, new LinkedHashSet<String>());
                }
                groups.get(group).add(c.user);
            }
            c.send(new MqttAck((byte) 7, msg.getMessageId(), rc));
        } else if (msg instanceof MqttPublish) {
            MqttPublish p = (MqttPublish) msg;
            bindIfLoggedIn(c, p.useId);
            MqttPubAck ack = new MqttPubAck(c.user, p.getMessageId(), p.appId, 0, p.type, (byte) 0);
            if (c.user == null) {
                ack.returnCode = RC_NOT_LOGGED_IN;
            } else {
                ack.msgTime = deliver(c.user, p.topicName, p.type, 0, new String(p.getPayloadBytes(), UTF8), p.appId);
            }
            c.send(ack);
        } else if (msg instanceof MqttPubAck) {
            if (((MqttPubAck) msg).ackType == 3) {
                bindIfLoggedIn(c, ((MqttPubAck) msg).useId);
            }
            acknowledged(c, (MqttPubAck) msg);
        }
    }

    private void bind(Conn c, String user) {
        c.user = user;
        online.put(user, c);
    }

    /** A connection with no user yet becomes the connection of the named user, if logged in. */
    private void bindIfLoggedIn(Conn c, String user) {
        if (c.user == null && logins.contains(user)) {
            bind(c, user);
        }
    }

    private static final java.nio.charset.Charset UTF8 = java.nio.charset.Charset.forName("UTF-8");

    private void register(Conn c, MqttExpand expand) {
        try {
            JSONObject req = new JSONObject(expand.json);
            String appId = String.valueOf(req.getInt("app_id"));
            if (!apps.containsKey(appId) || !apps.get(appId).equals(req.optString("app_key"))) {
                log("unknown app or wrong key: " + appId);
                c.send(new MqttExpandAck(expand.getMessageId(), (byte) 2, RC_BAD_APP, "{}"));
                return;
            }
            c.appId = Integer.parseInt(appId);
            JSONObject result = new JSONObject();
            result.put("pkg_name", req.getString("pkg_name"));
            result.put("app_id", c.appId);
            result.put("ver", req.getString("ver"));
            c.send(new MqttExpandAck(expand.getMessageId(), (byte) 2, RC_OK, result.toString()));
        } catch (Exception e) {
            c.send(new MqttExpandAck(expand.getMessageId(), (byte) 2, RC_BAD_REQUEST, "{}"));
        }
    }

    /**
     * Puts a message into the mailbox of the user (type 0) or of each other member of the group
     * (type 1), pushes it to those online, and returns its server time.
     */
    public synchronized long deliver(String from, String target, int type, int contentType, String content, int appId) {
        Entry e = new Entry();
        e.id = ++nextId;
        e.from = from;
        e.target = target;
        e.type = type;
        e.contentType = contentType;
        e.content = content;
        e.time = System.currentTimeMillis();
        e.appId = appId;
        List<String> recipients = new ArrayList<String>();
        if (type == 0) {
            recipients.add(target);
        } else if (groups.containsKey(target)) {
            recipients.addAll(groups.get(target));
            recipients.remove(from);
        }
        for (String user : recipients) {
            if (!mailboxes.containsKey(user)) {
                mailboxes.put(user, new ArrayList<Entry>());
            }
            mailboxes.get(user).add(e);
            Conn c = online.get(user);
            if (c != null) {
                List<Entry> one = new ArrayList<Entry>();
                one.add(e);
                push(c, one);
            }
        }
        return e.time;
    }

    /** How many messages are kept for the user, not yet acknowledged. */
    public synchronized int kept(String user) {
        List<Entry> box = mailboxes.get(user);
        return box == null ? 0 : box.size();
    }

    private void acknowledged(Conn c, MqttPubAck ack) {
        List<Entry> box = c.user == null ? null : mailboxes.get(c.user);
        if (box == null) {
            return;
        }
        if (ack.ackType == 3) {
            Map<String, List<Entry>> byTarget = new TreeMap<String, List<Entry>>();
            for (Entry e : box) {
                if (e.type == 1 || e.id > ack.maxMsgId) {
                    String key = e.type + ":" + e.target;
                    if (!byTarget.containsKey(key)) {
                        byTarget.put(key, new ArrayList<Entry>());
                    }
                    byTarget.get(key).add(e);
                }
            }
            for (List<Entry> list : byTarget.values()) {
                push(c, list);
            }
        } else if (ack.maxMsgId > 0) {
            List<Entry> kept = new ArrayList<Entry>();
            for (Entry e : box) {
                if (e.type != ack.ackType || !e.target.equals(ack.useId) || e.id > ack.maxMsgId) {
                    kept.add(e);
                }
            }
            mailboxes.put(c.user, kept);
        }
    }

    /** One server publish carrying the given messages, which share their type and target. */
    private void push(Conn c, List<Entry> entries) {
        try {
            JSONArray arr = new JSONArray();
            for (Entry e : entries) {
                JSONObject m = new JSONObject();
                m.put("msgid", e.id);
                m.put("content", e.content);
                m.put("userid", e.from);
                m.put("groupid", e.type == 1 ? e.target : "");
                m.put("type", e.contentType);
                m.put("utime", e.time);
                arr.put(m);
            }
            Entry last = entries.get(entries.size() - 1);
            JSONObject payload = new JSONObject();
            payload.put("message", arr);
            MqttPublish p = new MqttPublish(last.target, last.type, last.from, last.appId,
                    new MqttMessage(payload.toString().getBytes(UTF8)), last.contentType == 0 ? 0 : 1, false);
            p.setMessageId(last.id);
            log("-> " + c.user + " " + p);
            c.send(p);
        } catch (Exception ex) {
            log("push failed: " + ex);
        }
    }

    private static void log(String s) {
        System.out.println("[im-server] " + s);
    }
}
