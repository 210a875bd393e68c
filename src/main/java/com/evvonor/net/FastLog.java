/*
 * A process-wide logger. It formats each message as a line with time, operation type, status,
 * network type and the text, and always writes it to the Android log. While the debug flag is set,
 * lines and FastDbLog records also go to a ThreadLog bound to a file path. uploadLog sends that
 * file through sdk.api and clears it when the upload reports success. The flag is read on each
 * call, so changing it affects only later messages.
 */
package com.evvonor.net;

import android.util.Log;

import com.evvonor.db.FastDbLog;
import com.evvonor.util.DeviceUtils;
import com.evvonor.util.ThreadLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FastLog {

	/**
	 * Each operation type becomes the second field of a log line. The wrapper methods pick SDK,
	 * PROXY, URL or URLERR.
	 */
	public static String OPERATION_TYPE_SDK = "SDK";
	public static String OPERATION_TYPE_URL = "URL";
	public static String OPERATION_TYPE_URLERR = "URLERR";
	public static String OPERATION_TYPE_PROXY = "PROXY";
	public static String OPERATION_TYPE_STAT = "STAT";
	/**
	 * Status codes are written as the third field, as given. Callers pass them through unchanged.
	 */
	public static String LOG_OP_STATUS_SUCCESS = "200";
	public static String LOG_OP_STATUS_ERROR = "500";
	public static String LOG_OP_STATUS_ERROR_APPKEY = "501";
	public static String LOG_OP_STATUS_ERROR_PROXY_INIT = "502";
	public static String LOG_OP_STATUS_ERROR_PROXY_CREATE = "503";
	public static String LOG_OP_STATUS_ERROR_PROXY_CHECK = "504";
	public static String LOG_OP_STATUS_ERROR_URL_CONNECTION = "505";
	public static String LOG_OP_STATUS_ERROR_URL_SRC_CONNECTION = "506";
	public static String LOG_OP_STATUS_ERROR_URL_REQUEST_SUCC = "507";
	public static String LOG_OP_STATUS_ERROR_URL_REQUEST_ERR = "508";
	public static String LOG_OP_STATUS_ERROR_URL_SRC_REQUEST_SUCC = "509";
	public static String LOG_OP_STATUS_ERROR_URL_SRC_REQUEST_ERR = "510";

	public static String LOG_OP_STATUS_DEBUG = "600";
	public static String LOG_OP_STATUS_DEBUG_USEPROXY_FLAG = "601";
	public static String LOG_OP_STATUS_DEBUG_PROXY_INIT = "602";
	public static String LOG_OP_STATUS_DEBUG_PROXY_CHANGE = "603";
	public static String LOG_OP_STATUS_DEBUG_PROXY_CHECK = "604";
	public static String LOG_OP_STATUS_DEBUG_PROXY_AUTH = "605";
	public static String LOG_OP_STATUS_DEBUG_URL_CONNECTION = "606";
	public static String LOG_OP_STATUS_DEBUG_URL_REQUEST_SUCC = "607";
	public static String LOG_OP_STATUS_DEBUG_URL_REQUEST_ERR = "608";
	public static String LOG_OP_STATUS_DEBUG_URL_SRC_REQUEST_SUCC = "609";
	public static String LOG_OP_STATUS_DEBUG_URL_SRC_REQUEST_ERR = "610";

	/**
	 * In the code shown, only LOG_DEBUG_FLAG_DEBUG changes behavior. NORMAL and STAT both mean
	 * Android-log only.
	 */
	public static int LOG_DEBUG_FLAG_NORMAL = 0;
	public static int LOG_DEBUG_FLAG_DEBUG = 1;
	public static int LOG_DEBUG_FLAG_STAT = 2;

	private int debugFlag = LOG_DEBUG_FLAG_NORMAL;
	private SimpleDateFormat logFormat = null;
	private ThreadLog threadLog = null;
	/**
	 * The same path is used by ThreadLog for writing and by uploadLog for reading and sending.
	 */
	private String filePath = "/sdcard/evvonor_Log.log";

	private static FastLog instance = null;

	private FastLog() {
		logFormat = new SimpleDateFormat("yyyy-MM-dd.HH:mm:ss.SSS");
		threadLog = new ThreadLog(filePath);
	}

	/**
	 * Created on first call and shared after that, so the debug flag and ThreadLog are common to
	 * all callers.
	 */
	public static FastLog getInstance() {
		if (instance == null) {
			instance = new FastLog();
		}
		return instance;
	}

	public void start() {
		if (threadLog != null) {
			threadLog.start();
		}
	}

	public void stop() {
		if (threadLog != null) {
			threadLog.stop();
		}
	}

	/**
	 * Runs on a new thread and does nothing unless in debug mode with a non-empty file. Any
	 * exception is dropped, and the file is kept for a later attempt.
	 */
	public void uploadLog() {
		new Thread() {
			@Override
			public void run() {
				try {
					if (debugFlag == LOG_DEBUG_FLAG_DEBUG) {
						File logFile = new File(filePath);
						if (logFile.exists() && logFile.length() > 0) {
							EvvoNor sdk = EvvoNor.getInstance();
							boolean isUpload = sdk.api.uploadLog(
									sdk.getAppId(), sdk.getAppKey(),
									DeviceUtils.DEVICE_MNC,
									DeviceUtils.DEVICE_MCC,
									DeviceUtils.DEVICE_NETWORK,
									DeviceUtils.DEVICE_ID,
									DeviceUtils.DEVICE_PLATFORM,
									DeviceUtils.DEVICE_OS_VERSION,
									DeviceUtils.DEVICE_PACKAGE,
									EvvoNor.FAST_SDK_VERSION,
									DeviceUtils.DEVICE_NAME,
									DeviceUtils.DEVICE_APP_VERSION, logFile);
							if (isUpload) {
								// Cleared only on a true result, so a failed upload leaves the
								// lines to be sent again.
								threadLog.clear();
							}
						}
					}
				} catch (Exception e) {

				}
			}
		}.start();
	}

	public void sdkErr(String opStatus, String tag, String msg) {
		err(OPERATION_TYPE_SDK, opStatus, tag, msg);
	}

	public void proxyErr(String opStatus, String tag, String msg) {
		err(OPERATION_TYPE_PROXY, opStatus, tag, msg);
	}

	public void httpErr(String opStatus, String tag, String msg) {
		err(OPERATION_TYPE_URLERR, opStatus, tag, msg);
	}

	/**
	 * Always logs at error level on Android. The file copy depends on the debug flag.
	 */
	public void err(String opType, String opStatus, String tag, String msg) {
		String str = createContent(opType, opStatus, msg);
		Log.e(tag, str);
		if (debugFlag == LOG_DEBUG_FLAG_DEBUG) {
			threadLog.logContent(str);
		}
	}

	public void sdkDebug(String opStatus, String tag, String msg) {
		debug(OPERATION_TYPE_SDK, opStatus, tag, msg);
	}

	public void proxyDebug(String opStatus, String tag, String msg) {
		debug(OPERATION_TYPE_PROXY, opStatus, tag, msg);
	}

	public void httpDebug(String opStatus, String tag, String msg) {
		debug(OPERATION_TYPE_URL, opStatus, tag, msg);
	}

	public void debug(String opType, String opStatus, String tag, String msg) {
		String str = createContent(opType, opStatus, msg);
		Log.d(tag, str);
		if (debugFlag == LOG_DEBUG_FLAG_DEBUG) {
			threadLog.logContent(str);
		}
	}

	/**
	 * The force value alone decides the file copy. true writes it even outside debug mode, and
	 * false skips it even in debug mode.
	 */
	public void debug(String opType, String opStatus, String tag, String msg,
			boolean force) {
		String str = createContent(opType, opStatus, msg);
		Log.d(tag, str);
		if (force) {
			threadLog.logContent(str);
		}
	}

	/**
	 * Writes to the Android log only, never to the file.
	 */
	public void info(String opType, String opStatus, String tag, String msg) {
		String str = createContent(opType, opStatus, msg);
		Log.i(tag, str);
	}

	/**
	 * Synchronized because the one SimpleDateFormat instance is shared and is not safe for
	 * concurrent use. The output looks like "<time> URL 607 <network> [message]".
	 */
	private synchronized String createContent(String opType, String opStatus, String msg) {
		StringBuffer logContent = new StringBuffer();
		logContent.append(this.logFormat.format(new Date()) + " ");
		logContent.append(opType + " ");
		logContent.append(opStatus + " ");
		logContent.append(DeviceUtils.DEVICE_NETWORK + " ");
		logContent.append("[" + msg + "]");
		return logContent.toString();
	}

	/**
	 * Takes records from FastHttpURLConnection. They are written only in debug mode.
	 */
	public void addFastDbLog(FastDbLog log) {
		if (debugFlag == LOG_DEBUG_FLAG_DEBUG) {
			threadLog.logDb(log);
		}
	}

	public int getDebugFlag() {
		return debugFlag;
	}

	/**
	 * Takes effect on the next call. A connection built before debug mode was turned on has an
	 * empty record and never stores it.
	 */
	public void setDebugFlag(int debugFlag) {
		this.debugFlag = debugFlag;
	}

}
