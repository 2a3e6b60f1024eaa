/*
 * Static logging facade that sends each message to Android logcat under one shared tag and, when
 * enabled, into an in-memory batch of lines that is later written to text files on external
 * storage. Every public level method forwards to log2File, which prefixes each line and hands it
 * to logToFile. Every 100 cached lines, logToFile swaps out the list and passes it through
 * saveLogs to a single background executor. That executor writes one new file and then deletes
 * files that DateUtils.isDaysAgo marks as 7 days old. IM lines from the _im methods go to a
 * separate im subdirectory. The flags FILE_ENABLED, IM_FILE_ENABLED, INTERNAL_USE and the cached
 * report flag decide which outputs run, and flush pushes out a partial batch.
 */
package com.tencent.android.talk.logging;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.tencent.android.talk.service.PushServiceManager;
import com.tencent.android.talk.service.util.DateUtils;
import com.tencent.android.talk.service.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class TLogger {

    /**
     * When false, the single-letter and _im methods skip logcat, while the doubled-letter methods
     * (vv, dd, ii, ww, ee) ignore it; file logging does not depend on it.
     */
    public static boolean INTERNAL_USE = true;

    private static final String TAG = "IMLogger";

    private static final String COMMON_TAG = "TPUSH_IM";

    private static final String IM_TAG = COMMON_TAG;
    

    /**
     * Maps a command code to flag settings: 0 turns logcat on and leaves file logging as it is, 1
     * turns file logging on, 2 turns both on, and 3 turns both off. Any other value only logs an
     * error.
     */
    public static void setLogToFile(int cmd) {
        switch (cmd) {
            case 0:
            	INTERNAL_USE = true;
            	break;
            case 1:
                FILE_ENABLED = true;
                break;
            case 2:
            	FILE_ENABLED = true;
                INTERNAL_USE = true;
                break;
            case 3:
            	FILE_ENABLED = false;
            	INTERNAL_USE = false;
                break;
            default:
                Log.e(TAG, "TLogger ->setLogToFile unknown cmd " + cmd);
        }
    }
    
    /**
     * Gates file output for non-IM lines. log2File also lets lines through when reporting is
     * enabled, but saveLogs still writes a batch only when this flag is true, or IM_FILE_ENABLED
     * for IM batches.
     */
    private static boolean FILE_ENABLED = false;
    
	public static boolean IM_FILE_ENABLED = true;
    
	/**
	 * Lazily loaded copy of the stored report flag; null means not yet read, so the first
	 * isReportAble call with a context reads storage and later calls reuse this value.
	 */
	private static Boolean _isReportEnable = null;
	
    /**
     * Returns false for a null context without caching anything. Otherwise a stored value of 1
     * gives true, and anything else gives false, including the -1 default when nothing was saved.
     */
    public static boolean isReportAble(Context ctx){
    	if(ctx == null){
    		return false;
    	}
	    if(_isReportEnable == null){
	    	int ret = Util.getInt(ctx,"_isReportEnable", -1);
	    	if(ret == 1){
	    		_isReportEnable = true;
	    	}
	    	else{
	    		_isReportEnable = false;
	    	}
	    }
	    return _isReportEnable;
    }

    /**
     * Updates the cache and persists cmd unchanged, so a stored 2 is later read back by
     * isReportAble as false, the same as 0. A null context changes nothing, not even the cache.
     */
    public static void setReportAble(Context ctx,int cmd){
    	if(ctx == null){
    		return;
    	}
    	if (cmd == 1){
    		_isReportEnable = true;
    	}else{
    		_isReportEnable = false;
    	}
    	Util.putInt(ctx, "_isReportEnable", cmd);
    }
    
    /**
     * Each single-letter method writes to logcat only when INTERNAL_USE is set, under COMMON_TAG
     * with the caller's tag in brackets. It then always offers the line to log2File, which applies
     * its own file gates.
     */
    public static void v(String tag, String msg) {
    	if(INTERNAL_USE && isServerEnabled(Log.VERBOSE)){
            Log.v(COMMON_TAG, "[" + tag + "] " + msg);
        }
        log2File(LEVEL_VERBOSE, tag, msg, null, false);
    }
    
	/**
	 * The _im variants differ only by passing isIm true, which routes lines past the FILE_ENABLED
	 * gate and into the im log subdirectory.
	 */
	public static void v_im(String tag, String msg) {
		if (INTERNAL_USE && isServerEnabled(Log.VERBOSE)) {
			Log.v(IM_TAG, "[" + tag + "] " + msg);
		}
		log2File(LEVEL_VERBOSE, tag, msg, null, true);
	}
    
    /**
     * Doubled-letter variants bypass INTERNAL_USE, so they still reach logcat after
     * setLogToFile(3).
     */
    public static void vv(String tag, String msg) {
    	if(isServerEnabled(Log.VERBOSE)){
            Log.v(COMMON_TAG, "[" + tag + "] " + msg);
        }
        log2File(LEVEL_VERBOSE, tag, msg, null, false);
    }

    public static void d(String tag, String msg) {
    	if(INTERNAL_USE && isServerEnabled(Log.DEBUG)){
            Log.d(COMMON_TAG, "[" + tag + "] " + msg);
        }
        log2File(LEVEL_DEBUG, tag, msg, null, false);
    }
    
	public static void d_im(String tag, String msg) {
		if (INTERNAL_USE && isServerEnabled(Log.DEBUG)) {
			Log.d(IM_TAG, "[" + tag + "] " + msg);
		}
		log2File(LEVEL_DEBUG, tag, msg, null, true);
	}

    public static void dd(String tag, String msg) {
    	if(isServerEnabled(Log.DEBUG)){
            Log.d(COMMON_TAG, "[" + tag + "] " + msg);
        }
        log2File(LEVEL_DEBUG, tag, msg, null, false);
    }

    public static void i(String tag, String msg) {
    	if(INTERNAL_USE && isServerEnabled(Log.INFO)){
            Log.i(COMMON_TAG, "[" + tag + "] " + msg);
        }
        log2File(LEVEL_INFO, tag, msg, null, false);
    }
    
	public static void i_im(String tag, String msg) {
		if (INTERNAL_USE && isServerEnabled(Log.INFO)) {
			Log.i(IM_TAG, "[" + tag + "] " + msg);
		}
		log2File(LEVEL_INFO, tag, msg, null, true);
	}

    public static void ii(String tag, String msg) {
    	if(isServerEnabled(Log.INFO)){
            Log.i(COMMON_TAG, "[" + tag + "] " + msg);
        }
        log2File(LEVEL_INFO, tag, msg, null, false);
    }

    public static void w(String tag, String msg) {
    	if(INTERNAL_USE && isServerEnabled(Log.WARN)){
            Log.w(COMMON_TAG, "[" + tag + "] " + msg);
        }
        log2File(LEVEL_WARN, tag, msg, null, false);
    }
    
    public static void ww(String tag, String msg) {
    	if(isServerEnabled(Log.WARN)){
            Log.w(COMMON_TAG, "[" + tag + "] " + msg);
        }
        log2File(LEVEL_WARN, tag, msg, null, false);
    }

    public static void e(String tag, String msg) {
    	if(INTERNAL_USE && isServerEnabled(Log.ERROR)){
            Log.e(COMMON_TAG, "[" + tag + "] " + msg);
        }
        log2File(LEVEL_ERROR, tag, msg, null, false);
    }
    
	public static void e_im(String tag, String msg) {
		if (INTERNAL_USE && isServerEnabled(Log.ERROR)) {
			Log.e(IM_TAG, "[" + tag + "] " + msg);
		}
		log2File(LEVEL_ERROR, tag, msg, null, true);
	}

    public static void ee(String tag, String msg) {
    	if(isServerEnabled(Log.ERROR)){
            Log.e(COMMON_TAG, "[" + tag + "] " + msg);
        }
        log2File(LEVEL_ERROR, tag, msg, null, false);
    }

    /**
     * Throwable overloads pass the exception both to logcat and to log2File, which appends its
     * stack trace as one extra cached entry.
     */
    public static void v(String tag, String msg, Throwable tr) {
    	if(INTERNAL_USE && isServerEnabled(Log.VERBOSE)){
            Log.v(COMMON_TAG, "[" + tag + "] " + msg, tr);
        }
        log2File(LEVEL_VERBOSE, tag, msg, tr, false);
    }
    

    public static void vv(String tag, String msg, Throwable tr) {
    	if(isServerEnabled(Log.VERBOSE)){
            Log.v(COMMON_TAG, "[" + tag + "] " + msg, tr);
        }
        log2File(LEVEL_VERBOSE, tag, msg, tr, false);
    }

    public static void d(String tag, String msg, Throwable tr) {
    	if(INTERNAL_USE && isServerEnabled(Log.DEBUG)){
            Log.d(COMMON_TAG, "[" + tag + "] " + msg, tr);
        }
        log2File(LEVEL_DEBUG, tag, msg, tr, false);
    }
    
	public static void d_im(String tag, String msg, Throwable tr) {
		if (INTERNAL_USE && isServerEnabled(Log.DEBUG)) {
			Log.d(IM_TAG, "[" + tag + "] " + msg, tr);
		}
		log2File(LEVEL_DEBUG, tag, msg, tr, true);
	}

    public static void dd(String tag, String msg, Throwable tr) {
    	if(isServerEnabled(Log.DEBUG)){
            Log.d(COMMON_TAG, "[" + tag + "] " + msg, tr);
        }
        log2File(LEVEL_DEBUG, tag, msg, tr, false);
    }

    public static void i(String tag, String msg, Throwable tr) {
    	if(INTERNAL_USE && isServerEnabled(Log.INFO)){
            Log.i(COMMON_TAG, "[" + tag + "] " + msg, tr);
        }
        log2File(LEVEL_INFO, tag, msg, tr, false);
    }

    public static void ii(String tag, String msg, Throwable tr) {
    	if(isServerEnabled(Log.INFO)){
            Log.i(COMMON_TAG, "[" + tag + "] " + msg, tr);
        }
        log2File(LEVEL_INFO, tag, msg, tr, false);
    }

    public static void w(String tag, String msg, Throwable tr) {
    	if(INTERNAL_USE && isServerEnabled(Log.WARN)){
            Log.w(COMMON_TAG, "[" + tag + "] " + msg, tr);
        }
        log2File(LEVEL_WARN, tag, msg, tr, false);
    }

    public static void ww(String tag, String msg, Throwable tr) {
    	if(isServerEnabled(Log.WARN)){
            Log.w(COMMON_TAG, "[" + tag + "] " + msg, tr);
        }
        log2File(LEVEL_WARN, tag, msg, tr, false);
    }

	public static void e_im(String tag, String msg, Throwable tr) {
		if (INTERNAL_USE && isServerEnabled(Log.ERROR)) {
			Log.e(IM_TAG, "[" + tag + "] " + msg, tr);
		}
		log2File(LEVEL_ERROR, tag, msg, tr, true);
	}
    
    public static void e(String tag, String msg, Throwable tr) {
    	if(INTERNAL_USE && isServerEnabled(Log.ERROR)){
            Log.e(COMMON_TAG, "[" + tag + "] " + msg, tr);
        }
        log2File(LEVEL_ERROR, tag, msg, tr, false);
    }

    public static void ee(String tag, String msg, Throwable tr) {
    	if(isServerEnabled(Log.ERROR)){
            Log.e(COMMON_TAG, "[" + tag + "] " + msg, tr);
        }
        log2File(LEVEL_ERROR, tag, msg, tr, false);
    }

    /**
     * Walks the current stack, skipping native frames, Thread frames such as getStackTrace itself,
     * and TLogger's own frames, so the first remaining frame is the caller. The result looks like
     * [main(1): Foo.java:42], or null if no such frame exists.
     */
    private static String getClassName() {
        StackTraceElement[] stackTrace = Thread.currentThread()
                .getStackTrace();
        if (stackTrace == null) {
            return null;
        }
        StackTraceElement e = null;
        for (StackTraceElement st : stackTrace) {
            if (st.isNativeMethod()
                    || st.getClassName().equals(Thread.class.getName()))
                continue;
            if (st.getClassName().equals(TLogger.class.getName())) {
                continue;
            }
            e = st;
            break;
        }
        if (e == null) {
            return null;
        }
        return '[' + Thread.currentThread().getName() + "(" + Thread.currentThread().getId() + "): " + e.getFileName() + ":"
                + e.getLineNumber() + ']';
    }
    
    /**
     * Always returns true, so the level argument never filters output.
     */
    private static boolean isServerEnabled(int level){
    	return true;
    }

	/**
	 * Relative directory under external storage; getFileNamePre caches the full path on its first
	 * success, so changing this afterwards has no effect.
	 */
	public static String FileRoot = "tencent" + File.separator + "TPush" + File.separator + "Logs";
    private static final String LEVEL_VERBOSE = "TRACE";

    private static final String LEVEL_DEBUG = "DEBUG";

    private static final String LEVEL_INFO = "INFO";

    private static final String LEVEL_WARN = "WARN";

    private static final String LEVEL_ERROR = "ERROR";

    /**
     * Timestamp prefix of month.day_hour:minute:second_millis, with no year.
     */
    private static final String DATE_PATTERN = "MM.dd_HH:mm:ss_SSS";

    /**
     * SimpleDateFormat is not thread-safe, hence the synchronized block around its use in
     * log2File.
     */
    private static final SimpleDateFormat format = new SimpleDateFormat(
            DATE_PATTERN);

    /**
     * Batch size: logToFile hands the list to saveLogs when it reaches exactly this many lines.
     */
    private static final int MAX_LOGS_LINE_TO_WRITE_FILE = 100;
    private static final int KEEP_LATEST_LOG_FILE_DAYS = 7;
    private static final String IT = " ";
    
    /**
     * Current batch, which is replaced rather than cleared at each handoff, because the old list
     * is written and then cleared on the executor thread.
     */
    private static ArrayList<String> mCachedLog = new ArrayList<String>();
    
    /**
     * Set only by logToFile when a batch fills. It starts false, so flush writes nothing until at
     * least one full batch has checked external storage.
     */
    private static boolean _isExternalStorageAvailable = false;

    private static boolean isFlushing = false;
    
    /**
     * Swaps out the current partial batch and writes it; if storage was not known to be available,
     * the swapped-out lines are discarded. The isIm argument picks the directory for every line in
     * the batch.
     */
    public static synchronized void flush(boolean isIm){
    	isFlushing = true;
    	ArrayList<String> tobeSavedLogs = mCachedLog;
    	mCachedLog = new ArrayList<String>();
    	if(_isExternalStorageAvailable){
    		saveLogs(tobeSavedLogs,isIm);
    	}
    	isFlushing = false;
    }
    
    private static void log2File(final String type, String tag, String msg,
            Throwable tr, boolean isIm) {
    	// Non-IM lines are dropped unless file logging or reporting is enabled.
    	if(!FILE_ENABLED && !isReportAble(PushServiceManager.getContext()) && !isIm){
    		return;
    	}
		// IM lines are dropped only when both the IM file flag and reporting are off.
		if (isIm && !IM_FILE_ENABLED && !isReportAble(PushServiceManager.getContext())) {
			return;
		}
		
		if (tag == null || tag.trim().equals("")) {
			tag = TAG;
		}
		String date;
		synchronized (format) {
			date = format.format(new Date());
		}
		if (msg == null) {
			msg = "";
		}
		// Splitting with readLine gives each line of a multi-line message its own prefixed entry.
		// An empty or null message yields no lines, so only a throwable, if any, is recorded.
		StringReader reader = new StringReader(msg);
		BufferedReader br = new BufferedReader(reader, 256);
		String line = null;
		// The bracketed tag and the level name go through Util.fixedLengthString with widths 24
		// and 5. Each entry then reads date, level, tag and text, separated by single spaces.
		tag = Util.fixedLengthString("[" + tag + "]", 24);
		try {
			while ((line = br.readLine()) != null) {
				line = date + IT + Util.fixedLengthString(type, 5) + IT + tag + IT + line;
				logToFile(line, isIm);
			}
		} catch (IOException ie) {
			ie.printStackTrace();
		}
		// The whole stack trace becomes one entry with embedded newlines, prefixed by the date and
		// level with no space before the trace text.
		if (tr != null) {
			StringWriter stringWriter = new StringWriter();
			PrintWriter pw = new PrintWriter(stringWriter);
			tr.printStackTrace(pw);
			msg = stringWriter.toString();
			msg = date + " " + type + msg;
			logToFile(msg, isIm);
		}
    }

	private static synchronized void logToFile(String msg, boolean isIm) {
		// flush and this method are synchronized, so another thread's line waits for a running
		// flush and then goes into the fresh list.
		if(isFlushing){
			return ;
		}
		mCachedLog.add(msg);
        
        // The list is swapped before the storage check, so if no writable external storage exists
        // these 100 lines are lost rather than kept. The isIm of the line that fills the batch
        // decides the directory for all 100 lines, including lines of the other kind.
        if(mCachedLog.size() == MAX_LOGS_LINE_TO_WRITE_FILE){
        	//save cached logs to file
        	ArrayList<String> tobeSavedLogs = mCachedLog;
        	mCachedLog = new ArrayList<String>();
        	_isExternalStorageAvailable = Util.isSdcardExist();
        	if(_isExternalStorageAvailable){
        		Log.v(TAG, "have writable external storage, write log file");
        		saveLogs(tobeSavedLogs, isIm);
        	}else{
        		Log.v(TAG, "no writable external storage");
        	}
        }
	}
	private static String logPathPro = null;
	/**
	 * Builds the absolute log root from the external storage directory. On failure it returns null
	 * without caching, so the next call tries again.
	 */
	public static String getFileNamePre() {
		if (logPathPro != null) {
			return logPathPro;
		}
		try {
			logPathPro = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + File.separator + FileRoot;
			return logPathPro;
		} catch (Throwable e) {
			Log.e(TAG, "TLogger ->getFileNamePre", e);
		}
		return null;
	}
	
	/**
	 * A single worker thread runs every write and cleanup in submission order, so two batches
	 * never write files at the same time.
	 */
	protected static volatile ExecutorService singleLogThreadExecutor = Executors
			.newSingleThreadExecutor(new MinPriorityThreadFactory());
	/**
	 * Each thread it creates gets Thread.MAX_PRIORITY.
	 */
	public static class MinPriorityThreadFactory implements ThreadFactory {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setPriority(Thread.MAX_PRIORITY);
			return t;
		}
	}
    /**
     * The isReportAble call here only loads the cached flag. Whether the batch is written depends
     * on FILE_ENABLED for regular lines and IM_FILE_ENABLED for IM lines.
     */
    private static void saveLogs(ArrayList<String> tobeSavedLogs,
            final boolean isIm) {
    	isReportAble(PushServiceManager.getContext());
    	if(!isIm){
    		if(!FILE_ENABLED){
    			return;
    		}
    	} else {
		 if(!IM_FILE_ENABLED){
			return;
		 }
    	}
    	saveLogInThread(tobeSavedLogs, isIm);
	}

	/**
	 * Queues one task that builds log-<datetime>_1.txt (or im/log-... for IM), creates parent
	 * directories, writes each line plus a newline, clears the list and prunes old files. An
	 * exception from execute, such as a rejection, is only logged and leaves the batch unwritten.
	 */
	public static void saveLogInThread(ArrayList<String> tobeSavedLogs,
			final boolean isIm) {
		Log.e(TAG, "saveLogInThread logs to with isIm = " + isIm);
		try {
			singleLogThreadExecutor.execute(new Runnable() {
				@Override
				public void run() {
					BufferedWriter buf = null;
					try {
						String logPathPro = getFileNamePre();
						if (logPathPro == null) {
							return;
						}
						if (isIm) {
							logPathPro = logPathPro + File.separator + "im"
									+ File.separator + "log";
						} else {
							logPathPro = logPathPro + File.separator + "log";
						}
						String filename = logPathPro
								+ "-"
								+ DateUtils.getTodayDateTimeForFilename()
								+ "_1"
								+ ".txt";
						File file = new File(filename);
						file.getParentFile().mkdirs();
						// Tries suffixes from _2 upward while the name exists. For example, with
						// _1 and _2 present the batch goes to _3. When i reaches 11 the loop stops
						// at _11 regardless, and FileWriter then replaces that file's contents.
						int i = 2;
						while (file.exists()) {
							filename = logPathPro
									+ "-"
									+ DateUtils.getTodayDateTimeForFilename()
									+ "_" + i + ".txt";
							file = new File(filename);
							if (i > 10) {
								Log.w(TAG,
										"Unexpected error here, so many existed error file.");
								break;
							}
							i++;
						}
						Log.v(TAG, "Write log file: " + file.getAbsolutePath());
						buf = new BufferedWriter(new FileWriter(filename));
						for (String line : tobeSavedLogs) {
							buf.write(line + "\n");
						}
					} catch (Exception ie) {
						Log.e(TAG, "write logs to file error", ie);
					} finally {
						try {
							// The list is cleared even when the write fails, so a batch is never
							// retried.
							tobeSavedLogs.clear();
							if (buf != null) {
								buf.close();
							}
						} catch (Exception ie) {
							Log.e(TAG, "close file stream error", ie);
						}
					}
					// Pruning runs after every write attempt that obtained a log path, including
					// failed ones, on the same worker thread.
					removeOldDebugLogFiles(isIm);
				}
			});
		} catch (Exception e1) {
			Log.e(TAG, "savelog error", e1);
		}
	}

    /**
     * For IM it scans the im subdirectory. For regular logs it scans the root, where the im
     * directory itself is skipped by the isFile check.
     */
    private static void removeOldDebugLogFiles(boolean isIm) {
		try {
			String logPathPro = getFileNamePre();
			if (logPathPro == null) {
				return;
			}
			if (isIm) {
				logPathPro = logPathPro + File.separator + "im";
			}
			File file = new File(logPathPro);
			if (!file.exists()) {
				return;
			}
			File[] files = file.listFiles();
			// skip the "/log-" prefix to reach the date part of the file name
			int begin = logPathPro.length() + 5;
			// The date slice has the length of DateUtils.PATTERN_DATETIME_FILENAME, so names must
			// follow the pattern saveLogInThread produces. A shorter name makes substring throw,
			// which the inner catch logs before moving to the next file.
			int end = begin + DateUtils.PATTERN_DATETIME_FILENAME.length();
			for (File f : files) {
				try {
					if (!f.isFile()) {
						continue;
					}
					String filename = f.getAbsolutePath();
					if (filename == null || filename.length() <= 0) {
						continue;
					}
					String dateInFilename = filename.substring(begin, end);
					Date old = DateUtils.parseDateInFilename(dateInFilename);
					// Files whose name date DateUtils.isDaysAgo judges KEEP_LATEST_LOG_FILE_DAYS
					// (7) days ago are deleted; the result of delete is not checked.
					if (DateUtils.isDaysAgo(old, KEEP_LATEST_LOG_FILE_DAYS)) {
						Log.d(TAG, "delete logs file " + filename);
						f.delete();
					}
				} catch(Exception e){
					Log.e(TAG, "removeOldDebugLogFiles" + e);
				}
			}
		} catch(Exception e) {
			Log.e(TAG, "removeOldDebugLogFiles", e);
		}
	}
}
