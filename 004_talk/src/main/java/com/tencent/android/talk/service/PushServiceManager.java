/*
 * Runs the push service lifecycle through a main-looper Handler. Each service start reaches
 * serviceStartHandler. If the process already holds the running token (a bound local server
 * socket), keepalive actions only post a connection check and stop-connect posts a stop. Otherwise
 * it may report a watchdog event and posts WHAT_SERVICE_START. That message calls
 * tryToKeepServiceAlive, which yields to a higher-version service from another app or binds the
 * socket. On first success it registers broadcast handling, arms the heartbeat alarm and opens the
 * TCP channel. The context, sockets and flags are static and shared, so setContext must run first;
 * serviceExit tears everything down and kills the process.
 */
package com.tencent.android.talk.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.LocalServerSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tencent.android.talk.IMCloudConfig;
import com.tencent.android.talk.IMCloudManager;
import com.tencent.android.talk.common.CommonWorkingThread;
import com.tencent.android.talk.common.PermissionChecker;
import com.tencent.android.talk.common.Util;
import com.tencent.android.talk.data.RegisterEntity;
import com.tencent.android.talk.logging.TLogger;
import com.tencent.android.talk.mid.LocalMid;
import com.tencent.android.talk.service.configuration.LocalSetting;
import com.tencent.android.talk.service.util.StringUtil;
import com.tencent.android.tpush.im.protocol.wire.MqttWireMessage;
import com.tencent.teg.network.tcp.IDataHandler;
import com.tencent.teg.util.AndroidUtil;
import com.tencent.teg.util.Constants;
import com.tencent.teg.util.UalarmManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class PushServiceManager {
	/**
	 * These are Handler message codes; RESTART_CONNECTION_EXIST and CONNECTION_TIMEOUT both lead
	 * to reConnSocketThread.
	 */
	private static final int WHAT_SERVICE_START = 1;
	private static final int CHECK_CONNECTION_EXIST = 2;
	private static final int STOP_CONNECTION_EXIST = 3;
	private static final int RESTART_CONNECTION_EXIST = 4;
	private static final int CONNECTION_TIMEOUT = 5;

	protected static final String TAG = "PushServiceManager";
    // 心跳间隔,默认为290s
    public static int heartbeatintervaldefault = 290000;
	/**
	 * Most methods use this without a null check, so setContext must be called before them.
	 */
	private static Context context = null;

	private static String packageName = "";
    /**
     * A bound socket acts as the process-wide running token; tryToKeepServiceAlive binds
     * imLocalSocket and closeLocalSocket closes both.
     */
    private static LocalServerSocket localSocket = null,imLocalSocket = null;
	private Handler handler = null;
	
	/**
	 * Set when binding succeeds and cleared in closeLocalSocket. With a non-null socket it tells
	 * serviceStartHandler the service is already up.
	 */
	private static volatile boolean isGetRunningToken = false;

	/**
	 * Guards the one-time setup in WHAT_SERVICE_START; serviceExit kills the process instead of
	 * resetting it.
	 */
	private static volatile boolean isServiceRunning = false;
    /**
     * Bit 0 records a successful socket bind. Nothing in this class clears it, so once set it
     * stays set for the process.
     */
    byte returnCode = 0;
    /**
     * The holder class creates the instance lazily, and JVM class initialization makes that
     * creation thread-safe.
     */
    public static class PushServiceManagerHolder {
        public static final PushServiceManager instance = new PushServiceManager();
    }

    public static PushServiceManager getInstance()
    {
        return PushServiceManagerHolder.instance;
    }

    private PushServiceManager() {

    }


	public void sendMqttMessage(Context context,MqttWireMessage msg)
	{
	}

	/**
	 * @param pkg 应用的包名
	 */
	public void sendMqttMessageCallBackToApp(Context context,MqttWireMessage msg, String pkg)
	{
		try {
			TLogger.i_im(TAG, "Action -> sendMqttMessageCallBackToApp ＝ "+msg);
			// With a package name the broadcast is limited to that package and tagged with its
			// category; with an empty name any matching receiver gets it.
			Intent myIntent = new Intent("com.tencent.android.talk.action.INTERNAL_MQTT_CALLBACKMESSAGE");
			if (!StringUtil.isEmpty(pkg)) {
				myIntent.addCategory(pkg);
				myIntent.setPackage(pkg);
			}
			myIntent.putExtra("msg", msg);
			context.sendBroadcast(myIntent);

		} catch (Throwable e) {
			TLogger.e(TAG, "sendMqttMessageCallBackToApp", e);
		}
	}
	
	public void initApplication() {
		// Stores version 10.01 for this package; isSurvive compares these stored versions across
		// apps.
		LocalSetting.setSetting(context, new LocalSetting.SettingInfo(10.01F, 0));
	}

	public void serviceStartHandler(final Intent intent, Boolean isInit) {
		// The handler is created lazily and is null again after serviceExit, so a later start
		// rebuilds it.
		if (handler == null) {
			initHandler();
		}

		synchronized (PushServiceManager.this) {
			// Token held and a socket present means the service is already running, so only
			// routing of the action is done.
			if (isGetRunningToken && (localSocket != null || imLocalSocket != null))
			{
                if (intent != null) {
                    String action = intent.getAction();
                    TLogger.d_im(TAG, "serviceStartHandler with action = " + action);
                    if (action != null) {
                        if ("com.tencent.android.talk.action.keepalive".equals(action) || "com.tencent.android.talk.action.keepalive_watchdog".equals(action) || "com.tencent.android.talk.action.keepalive_event".equals(action)) {
                            final Message m2 = handler
                                    .obtainMessage(CHECK_CONNECTION_EXIST);
                            long delayTime = intent.getLongExtra("delay_time",0);
                            // Removing any pending check first folds repeated keepalives into one.
                            // A delay of 0 becomes 100 ms, and for example delay_time 5000 checks
                            // after 5 s.
                            if(delayTime==0){
								handler.removeMessages(CHECK_CONNECTION_EXIST);
								handler.sendMessageDelayed(m2,100);
                            }else{
								handler.removeMessages(CHECK_CONNECTION_EXIST);
								handler.sendMessageDelayed(m2, delayTime);
                            }
                        } else if ("com.tencent.android.talk.action.stop_connect".equals(action)) {
                            TLogger.e(TAG,"Constants.ACTION_STOP_CONNECT.equals(action)");
                            final Message m = handler.obtainMessage(STOP_CONNECTION_EXIST);
							// Pending stops are removed the same way, so bursts of stop requests
							// cause a single stop after 100 ms.
							handler.removeMessages(STOP_CONNECTION_EXIST);
							handler.sendMessageDelayed(m, 100);
                        }
                    }
                }
				// Returning here keeps a running service from repeating the start sequence.
				return;
			}
		}
        
        // A null isInit is treated as false.
        if (intent != null && isInit != null && isInit) {
            String action = intent.getAction();
            String mid = LocalMid.getLocalMid(getContext());
            // A mid that is null or shorter than 40 characters is reported as empty.
            if (mid == null || mid.length() < 40) {
                mid = "";
            }
            AndroidUtil.appId = IMCloudConfig.getAppId(getContext());
            AndroidUtil.mid = mid;
            AndroidUtil.context = getContext();
            TLogger.d_im(TAG, "mqttReport with action = " + getContext());
            AndroidUtil.mqttReport(Constants.REPORT_TYPE_WDOG, 0, -1L, IMCloudManager.getLocalUseId(getContext()), 0L,
                    action, null);
        }
		
		// 注册的app多于1个时随机延迟启动（1000~1899毫秒）
		long delayMillis = 0; 
		ConcurrentHashMap<Integer, ArrayList<RegisterEntity>> infoes = CMqttDataHandler
				.getRegisterInfos(getContext());
		if (infoes != null && infoes.size() > 1) {
			// Math.random is in [0, 1), giving 900 to 1899; 0.05 gives 950, which is raised to
			// 1000, and 0.7 gives 1600.
			delayMillis = (int)(Math.random() * (double)1000) + 900;
			if (delayMillis < 1000)delayMillis = 1000;
		}
		
		// handler is non-null here because initHandler ran at the top of this method.
		final Message m = handler.obtainMessage(WHAT_SERVICE_START);
		handler.sendMessageDelayed(m, delayMillis);
	}

	public static void startService(Context context) {
		startService(context, "com.tencent.android.talk.action.keepalive", 0);
	}

	public static void startService(Context context, String action) {
		startService(context, action, 0);
	}

	public static void startService(Context context, long delayTime) {
		startService(context, "com.tencent.android.talk.action.keepalive", delayTime);
	}

	public static void stopService(Context context) {
		TLogger.d_im(TAG,"action -> stopService");
		Intent intent = new Intent();
		intent.setClass(context, IMCloudService.class);
		context.stopService(intent);
	}

	/**
	 * delay_time is put only when it is non-zero; serviceStartHandler reads a missing value as 0
	 * and uses 100 ms.
	 */
	public static void startService(Context context, String action, long delayTime) {
		if (context != null) {
			Intent intent = new Intent();
			intent.setClass(context, IMCloudService.class);
			intent.setAction(action);
            if (delayTime != 0) {
				intent.putExtra("delay_time", delayTime);
			}

			// The service starts only when Util.initGlobal returns zero or less; any other result
			// stops it.
			if(Util.initGlobal(context)<=0){
				context.startService(intent);
			}else{
				TLogger.e(TAG, "startService failed ");
				context.stopService(intent);
			}
		}
	}

	//停掉当前链接
	public static void stopCurrentConnect(Context context) {
		TLogger.ii(TAG, "Action -> stop Current Connect");
		// The stop is sent as a service start so serviceStartHandler can post
		// STOP_CONNECTION_EXIST. It takes effect only when the token is held; otherwise the call
		// runs the normal start path.
		startService(context,"com.tencent.android.talk.action.stop_connect", 0);
	}

	/**
	 * Order matters here. Pending messages are cleared first so no queued start or check runs
	 * during teardown, then the receiver is unregistered and the sockets closed before the process
	 * is killed.
	 */
	public void serviceExit() {
		TLogger.d(TAG, "@@ serviceExit()");
		Util.stopWakeCpu();
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}

		if (CommonWorkingThread.getInstance().getHandler() != null) {
			CommonWorkingThread.getInstance().getHandler()
					.removeCallbacksAndMessages(null);
		}

		PushServiceBroadcastHandler.getInstance().unregisterReceiver(
				context);
		closeLocalSocket();
		android.os.Process.killProcess(android.os.Process.myPid());

	}


    public void closeLocalSocket() {
        // This uses the same lock as the token check in serviceStartHandler, so that check never
        // sees a half-closed state.
        synchronized (PushServiceManager.this) {
            if (localSocket != null) {
                // Each socket is closed in its own try, so a failure on one still lets the other
                // close. A failed close leaves its field non-null.
                try {
                    localSocket.close();
                    localSocket = null;
                } catch (Exception e) {
                    TLogger.e("XGService", ">> Destroy localSocket socket exception", e);
                }
            }

            if (imLocalSocket != null) {
                try {
                    imLocalSocket.close();
                    imLocalSocket = null;
                } catch (Exception e) {
                    TLogger.e("XGService", ">> Destroy imLocalSocket socket exception", e);
                }
            }

            // Clearing the token makes the next start go through binding again.
            isGetRunningToken = false;

        }
    }

	public static void setContext(Context context) {
		// A null context is ignored and the previous value kept.
		if (context != null) {
			PushServiceManager.context = context;
			packageName = context.getPackageName();
		}
	}

	public static Context getContext() {
		return context;
	}

	public static String getPushPackageName() {
		return packageName;
	}

	/**
	 * 方法作用：检测当前app是否应保持服务
	 * 
	 * @return false 表示有更高版本的服务正在运行
	 */
    private boolean isSurvive() {
		// With fewer than two registered apps the answer is always true. Otherwise it finds the
		// highest stored version among running IMCloudService instances of all packages, this one
		// included. It returns false only when that version is strictly greater than the local
		// one; for example, local 10.01 against 10.02 returns false. Any exception returns true.
		try {
			ConcurrentHashMap<Integer, ArrayList<RegisterEntity>> infoes = CMqttDataHandler.getRegisterInfos(getContext());
            if (infoes != null && infoes.size() >= 2) // 如果本地应用的数量大于等于2
			{
				LocalSetting.SettingInfo maxSettingInfo = null;
				LocalSetting.SettingInfo localInfo = LocalSetting.getSetting(context);
				ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				// Integer.MAX_VALUE asks for every running service.
				List<ActivityManager.RunningServiceInfo> runningServiceInfos = am.getRunningServices(Integer.MAX_VALUE);
				if (runningServiceInfos != null && runningServiceInfos.size() > 0) {
                    String PushServiceName = IMCloudService.class.getName();
					for (ActivityManager.RunningServiceInfo serviceInfo : runningServiceInfos) {
                        if (PushServiceName.equals(serviceInfo.service.getClassName())) {
							LocalSetting.SettingInfo appSettingInfo = LocalSetting
									.getSettingByPackageName(context, serviceInfo.service
											.getPackageName());
							if (maxSettingInfo == null) {
								maxSettingInfo = appSettingInfo;
							} else if (appSettingInfo.version > maxSettingInfo.version) {
								maxSettingInfo = appSettingInfo;
							}
						}
					}
                    if (maxSettingInfo != null && maxSettingInfo.version > localInfo.version) {
						return false;
					}
					// True also covers the case where no service beat the local version.
					return true;
				}
			} else {
                TLogger.d_im("XGService", ">> Just one app with push sdk found in this device:"
                        + context.getPackageName());
			}
			return true;
		} catch (Exception e) {
			TLogger.e("PushServiceManager", "isSurvive", e);
			return true;
		}
	}

    int tryToKeepServiceAlive;
    /**
	 * 方法作用：如果当前app比较老就让出通路，新的尝试获取通路
	 */
	private synchronized boolean tryToKeepServiceAlive() {     
			boolean isSurvive = isSurvive();
			synchronized (PushServiceManager.this) {
				if (isSurvive) {
                    Util.enableComponents(context);
                    try {
                        // Binding a local server socket name fails while another process holds it,
                        // which makes the socket a single-instance token; on failure returnCode
                        // keeps its old value.
                        imLocalSocket = new LocalServerSocket(Util.getTeaString(context,"com.tencent.imcloud.socket"));
                        returnCode |= 1;
                    } catch (Throwable e) {
                        // 获取失败时 returnCode 保持不变
                    }
                    // The watchdog starts only once this process holds the token.
                    if (returnCode > 0) {
						isGetRunningToken = true;
						// 启动看门狗
						Watchdog.getInstance(context).startWatchdog();
					}
				}
			}
        TLogger.d_im(TAG, "binder socket with return code = " + returnCode);
		
		if(returnCode > 0) {
			return true;
		}else {
			return false;
		}
	}
	
	private void initHandler() {
		// Using the main looper runs all message handling on one thread, one message at a time.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				if (msg != null) {
					switch (msg.what) {
					case WHAT_SERVICE_START:
						// A true result means the service keeps running; false stops it.
						boolean stopFlag = tryToKeepServiceAlive();

						if (!stopFlag) {
							TLogger.e_im(TAG, ">> stopService ");
							Intent service = new Intent();
							service.setClass(context, IMCloudService.class);
							context.stopService(service);
						} else {// 只运行一次
							if (!isServiceRunning) {
								TLogger.d_im(TAG, "Service's first running at "
										+ context.getPackageName()
										+ " version : " + 10.01F);
								isServiceRunning = true;

								// A failed permission check closes the sockets and kills the
								// process before setup continues.
								if (!PermissionChecker.check(context)) {// 如果manifest中permission的保护还有问题的话，直接退出
                                    String error = "permission check failed, kill service!";
									TLogger.e("XGService", error);
									closeLocalSocket();
									android.os.Process.killProcess(android.os.Process.myPid());
								}
									com.tencent.android.talk.service.util.Util.setServicePackageName(context);
									
								PushServiceBroadcastHandler
										.getInstance().registerReceiver(
												context);
								scheduleHeartbeat();// 开始心跳
								// The TCP channel opens only if the socket bind succeeded.
								if ((returnCode & 1) == 1) {
									startSocketThread();
								}
							}
						}
						break;
					case CHECK_CONNECTION_EXIST:
						// 当连接不存在的时候开始去做一次连接
                        TLogger.d_im(TAG, "CHECK_CONNECTION_EXIST");
						startSocketThread();
						break;
					case STOP_CONNECTION_EXIST:// 停止连接
                        TLogger.e_im(TAG, "STOP_CONNECTION_EXIST");
						stopSocketThread();
						break;
					case RESTART_CONNECTION_EXIST:// 重启连接
                        TLogger.e_im(TAG, "RESTART_CONNECTION_EXIST");
						reConnSocketThread();
						break;
					case CONNECTION_TIMEOUT:
                        TLogger.e_im(TAG, "CONNECTION_TIMEOUT");
						reConnSocketThread();
						break;
					default:
						
						TLogger.e(TAG,
								"unknown handler msg = " + msg.what);
						break;
					}
				}
			}

		};
	}
//=====================================================heartbeat start=======================================================
    PendingIntent heartbeatPendingIntent;

    private void scheduleHeartbeat() {
        TLogger.d_im(TAG, "Action -> scheduleHeartbeat()");
        try {
			// The receiver and PendingIntent are created once; later calls only re-arm the alarm.
			if (heartbeatPendingIntent == null) {
				getContext().registerReceiver(new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						PushServiceManager.getInstance().heartbeat();
					}
				}, new IntentFilter("com.tencent.android.im.heartbeatIntent"));
				Intent intent2 = new Intent("com.tencent.android.im.heartbeatIntent");
				heartbeatPendingIntent = PendingIntent.getBroadcast(getContext(), 0, intent2,
						PendingIntent.FLAG_UPDATE_CURRENT);
			}
            AlarmManager am = UalarmManager.getAlarmManager(getContext());
            long elapsed = System.currentTimeMillis();
            long interval = heartbeatintervaldefault;
            // This is a one-shot wall-clock wakeup alarm, so heartbeat has to reschedule it every
            // time. The default interval gives 290 s between beats.
            am.set(AlarmManager.RTC_WAKEUP, elapsed + interval, heartbeatPendingIntent);
        } catch (Throwable ex) {
            TLogger.e_im(TAG, "scheduleHeartbeat error", ex);
        }
    }

    private static int heartbeatCounter=0;

    /**
	 * 心跳主方法
	 */
	protected void heartbeat() {
        TLogger.e_im(TAG, "heartbeat");
		try{
			heartbeatCounter++;
			// The watchdog restarts every fifth beat, at counts 5, 10 and so on, which is about
			// every 1450 s with the default interval.
			if(heartbeatCounter % 5 == 0){
				// 启动看门狗
				Watchdog.getInstance(context).startWatchdog();
			}
			Watchdog.getInstance(context).sendHeartbeat2Watchdog(null);
		}catch(Exception e){
			TLogger.e_im(TAG, "heartbeat error", e);
		}
		// Rescheduling sits outside the try so the heartbeat chain continues even when a watchdog
		// call throws.
		scheduleHeartbeat();
	}

    //=====================================================heartbeat end=======================================================




    //=====================================================start thread of run start=======================================================

    IDataHandler<?> dataHandler = null;
    private void startSocketThread()
    {
        try {
            TLogger.d("TEG", "im run start.");
            // One data handler is reused across every later channel start.
            if (dataHandler == null) {
                dataHandler = new CMqttDataHandler(context);
            }
            // Failures are logged, not rethrown, so a Handler message that calls this never throws
            // into the main looper.
            AndroidUtil.initTcpChannel(context,dataHandler);
        } catch (Throwable t) {
            TLogger.e("TEG", "im run start failed.", t);
        }
    }

    private void stopSocketThread()
    {
		try {
			TLogger.e("TEG", "im run stop.");
            AndroidUtil.closeTcpChannel();
		} catch (Throwable t) {
			TLogger.e("TEG", "im run stop.", t);
		}
    }

    private void reConnSocketThread()
    {
		try {
			TLogger.e("TEG", "im run reconnect.");
            // Reconnect is left to AndroidUtil.checkTcpChannel; errors are only logged.
            AndroidUtil.checkTcpChannel();
		} catch (Throwable t) {
			TLogger.e("TEG", "im run reconnect.", t);
		}
    }


//=====================================================end thread of run start=======================================================
}
