/*
 * Decodes frames from the IM connection into MqttWireMessages and routes them to apps on the
 * device. A server publish goes to every package registered for its appId, either by binding that
 * package's remote service or by a broadcast limited to that package. A register result
 * (MqttExpandAck) records its package in the static registerInfos map, which packagesOf later
 * reads to find recipients. Acks are passed to PushServiceManager once per matching package, or
 * once with a null package when none is known.
 */
package com.tencent.android.talk.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.tencent.android.talk.data.RegisterEntity;
import com.tencent.android.talk.logging.TLogger;
import com.tencent.android.talk.rpc.ITask;
import com.tencent.android.talk.rpc.ITaskCallbackImpl;
import com.tencent.android.talk.service.util.Util;
import com.tencent.android.tpush.im.protocol.wire.MqttExpandAck;
import com.tencent.android.tpush.im.protocol.wire.MqttPubAck;
import com.tencent.android.tpush.im.protocol.wire.MqttPublish;
import com.tencent.android.tpush.im.protocol.wire.MqttWireMessage;
import com.tencent.teg.network.tcp.IDataHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 处理IM服务器发来的消息：回复交给发出请求的应用，服务器推送的消息交给接收的应用
 * (有远程服务的应用通过绑定服务，其他应用通过广播)
 */
public class CMqttDataHandler implements IDataHandler<MqttWireMessage> {
	private static final String TAG = "CMqttDataHandler";
	/* key为appId，value为在服务器注册成功的应用 */
	private static final ConcurrentHashMap<Integer, ArrayList<RegisterEntity>> registerInfos = new ConcurrentHashMap<Integer, ArrayList<RegisterEntity>>();
	private final Context context;

	public CMqttDataHandler(Context context) {
		this.context = context;
	}

	public static ConcurrentHashMap<Integer, ArrayList<RegisterEntity>> getRegisterInfos(Context context) {
		return registerInfos;
	}

	@Override
	public MqttWireMessage decode(byte[] frame) throws Exception {
		// Throws IOException for a frame that is too short, too long or of an unknown type,
		// exactly as createWireMessage does.
		return MqttWireMessage.createWireMessage(frame);
	}

	@Override
	public void onData(MqttWireMessage msg) {
		TLogger.d_im(TAG, "received " + msg);
		if (msg instanceof MqttPublish) {
			MqttPublish publish = (MqttPublish) msg;
			for (String pkg : packagesOf(publish.appId)) {
				// The action is the package name plus a fixed suffix, so each receiving app
				// listens on its own action.
				Intent intent = new Intent(pkg + ".IM_PUSH_MESSAGE");
				// The payload is decoded as UTF-8 text before it is put in the intent.
				intent.putExtra("content", new String(publish.getPayloadBytes(), java.nio.charset.Charset.forName("UTF-8")));
				intent.putExtra("msgId", publish.getMessageId());
				intent.putExtra("from_user", publish.useId);
				intent.putExtra("to_user", publish.topicName);
				intent.putExtra("type", publish.type);
				intent.putExtra("app_id", publish.appId);
				// Apps with a remote service get the message through a binding; all others get a
				// broadcast delivered only to that package.
				if (Util.isPkgHasRemoteService(context, pkg)) {
					sendByRemoteService(pkg, intent);
				} else {
					intent.setPackage(pkg);
					context.sendBroadcast(intent);
				}
			}
			// Returning here keeps publishes off the ack-callback path below.
			return;
		}
		// Stays empty for any type other than the two acks handled below.
		Set<String> pkgs = new HashSet<String>();
		if (msg instanceof MqttExpandAck) {
			// A result that fails to parse gives null, so pkgs stays empty and the callback goes
			// out without a package.
			RegisterEntity reg = register((MqttExpandAck) msg);
			if (reg != null) {
				pkgs.add(reg.packageName);
			}
		} else if (msg instanceof MqttPubAck) {
			// packagesOf is never empty, so a PubAck always reaches at least this app's own
			// package.
			pkgs = packagesOf(((MqttPubAck) msg).appId);
		}
		if (pkgs.isEmpty()) {
			// 不知道应用时不带category，由持有该消息id回调的应用处理
			PushServiceManager.getInstance().sendMqttMessageCallBackToApp(context, msg, null);
		}
		for (String pkg : pkgs) {
			PushServiceManager.getInstance().sendMqttMessageCallBackToApp(context, msg, pkg);
		}
	}

	/**
	 * 绑定应用的远程服务，把消息交给它处理；处理完后服务通过回调解除绑定
	 */
	private void sendByRemoteService(String pkg, final Intent push) {
		// The callback is given this connection, so it can unbind once the service has handled the
		// message.
		ServiceConnection conn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				ITaskCallbackImpl callback = new ITaskCallbackImpl();
				callback.setConn(this);
				try {
					// The intent travels over the binder as its intent: URI string.
					ITask.Stub.asInterface(binder).registerCallback(push.toUri(Intent.URI_INTENT_SCHEME), callback);
				} catch (Exception e) {
					TLogger.e_im(TAG, "remote service of " + name, e);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Intent service = new Intent(pkg + ".PUSH_ACTION");
		service.setPackage(pkg);
		// When bindService returns false, the same push intent is broadcast instead.
		if (!context.bindService(service, conn, Context.BIND_AUTO_CREATE)) {
			context.sendBroadcast(push);
		}
	}

	/**
	 * Parses resultJson and stores a new list for the appId: the old entries with other package
	 * names, then the new entry. A package that registers again is therefore replaced rather than
	 * duplicated. For example, appId 5 holding [a, b] becomes [a, b'] after b registers again. A
	 * missing field or bad JSON is logged and gives null.
	 */
	private RegisterEntity register(MqttExpandAck ack) {
		try {
			JSONObject js = new JSONObject(ack.resultJson);
			RegisterEntity reg = new RegisterEntity(js.getInt("app_id"), js.getString("pkg_name"), js.getString("ver"), "", 0);
			ArrayList<RegisterEntity> list = new ArrayList<RegisterEntity>();
			ArrayList<RegisterEntity> old = registerInfos.get(reg.appId);
			if (old != null) {
				for (RegisterEntity e : old) {
					if (!e.packageName.equals(reg.packageName)) {
						list.add(e);
					}
				}
			}
			list.add(reg);
			registerInfos.put(reg.appId, list);
			return reg;
		} catch (Exception e) {
			TLogger.e_im(TAG, "register result " + ack.resultJson, e);
			return null;
		}
	}

	/**
	 * 注册了该appId的应用；还没有注册记录时为本应用
	 */
	private Set<String> packagesOf(int appId) {
		Set<String> pkgs = new HashSet<String>();
		ArrayList<RegisterEntity> list = registerInfos.get(appId);
		if (list != null) {
			for (RegisterEntity e : list) {
				pkgs.add(e.packageName);
			}
		}
		if (pkgs.isEmpty()) {
			pkgs.add(context.getPackageName());
		}
		return pkgs;
	}
}
