/*
 * Stand-in for the TEG util library's Android helpers, which no registry serves: the TCP channel
 * to the IM server (address from ConstantUtil), the request-time table, reports (written to the
 * log), MD5 and a private preference store.
 */
package com.tencent.teg.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.network.request.mqtt.CMqttRequest;
import com.tencent.teg.network.tcp.IDataHandler;
import com.tencent.teg.network.tcp.TcpChannel;

import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AndroidUtil {
    private static final String TAG = "TEG";

    public static int appId;
    public static String mid;
    public static Context context;
    /** Send time (ms) of each request, by message id. */
    public static Map<Long, Long> dys = new ConcurrentHashMap<Long, Long>();

    private static TcpChannel channel;

    /** Opens the channel to the IM server unless it is open already. */
    public static synchronized void initTcpChannel(Context ctx, IDataHandler<?> handler) {
        if (channel == null) {
            channel = new TcpChannel(ConstantUtil.INSTANTCE.getImServerHost(),
                    ConstantUtil.INSTANTCE.getImServerPort(), handler);
        }
        channel.connect();
    }

    public static synchronized void closeTcpChannel() {
        if (channel != null) {
            channel.close();
            channel = null;
        }
    }

    /** Reconnects the channel when its connection is gone. */
    public static synchronized void checkTcpChannel() {
        if (channel != null && !channel.isConnected()) {
            channel.connect();
        }
    }

    public static void sendTcpRequest(CMqttRequest request) {
        TcpChannel c;
        synchronized (AndroidUtil.class) {
            c = channel;
        }
        if (c == null) {
            request.deliverError(new NetworkError("no tcp channel", null));
        } else {
            c.send(request);
        }
    }

    public static void mqttReport(int type, int result, long msgId, String user, long costMs, String info,
            Throwable cause) {
        Log.i(TAG, "report type=" + type + " result=" + result + " msgId=" + msgId + " user=" + user + " cost="
                + costMs + " info=" + info + " appId=" + appId, cause);
    }

    public static MD5 getMD5() {
        return new MD5();
    }

    public static PreferenceManager getPreferenceManager(Context ctx) {
        return new PreferenceManager(ctx);
    }

    public static class MD5 {
        public String digest(String str) {
            try {
                StringBuilder sb = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"))) {
                    sb.append(String.format("%02x", b & 0xff));
                }
                return sb.toString();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static class PreferenceManager {
        private final SharedPreferences prefs;

        PreferenceManager(Context ctx) {
            prefs = ctx.getSharedPreferences("teg_private", Context.MODE_PRIVATE);
        }

        public void putPrivate(String key, String value) {
            prefs.edit().putString(key, value).commit();
        }
    }
}
