/*
 * Collects device facts from a Context into public static fields that other code reads directly:
 * connection type, mobile country and network codes, Android ID, OS release, model, package name
 * and app version. Calling init again, as tests do after switching the network, refreshes them.
 */
package com.evvonor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 设备信息：网络类型、运营商、设备号、包名和版本
 */
public class DeviceUtils {

	/**
	 * 网络类型代码。DEVICE_NETWORK 总是其中之一（FastProxy 用 == 比较）
	 */
	public static final String DEVICE_NETWORK_UNKNOWN = "0";
	public static final String DEVICE_NETWORK_WIFI = "1";
	public static final String DEVICE_NETWORK_CELLULAR = "2";
	public static final String DEVICE_NETWORK_3G = "3";

	public static String DEVICE_NETWORK = DEVICE_NETWORK_UNKNOWN;
	public static String DEVICE_MNC = "";
	public static String DEVICE_MCC = "";
	public static String DEVICE_ID = "";
	public static String DEVICE_PLATFORM = "android";
	public static String DEVICE_PLATFORM_CODE = "1";
	public static String DEVICE_OS_VERSION = "";
	public static String DEVICE_PACKAGE = "";
	public static String DEVICE_NAME = "";
	public static String DEVICE_APP_VERSION = "";

	/**
	 * 从 Context 读取设备信息
	 */
	public static void init(Context context) {
		DEVICE_NETWORK = getNetwork(context);
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = tm == null ? null : tm.getNetworkOperator();
		// The first three digits are the country code and the rest the network code, so "12345"
		// gives "123" and "45". An operator of three characters or fewer leaves both fields as
		// they were.
		if (operator != null && operator.length() > 3) {
			DEVICE_MCC = operator.substring(0, 3);
			DEVICE_MNC = operator.substring(3);
		}
		DEVICE_ID = notNull(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		DEVICE_OS_VERSION = notNull(Build.VERSION.RELEASE);
		DEVICE_NAME = notNull(Build.MODEL);
		// Not passed through notNull, unlike the fields around it.
		DEVICE_PACKAGE = context.getPackageName();
		try {
			DEVICE_APP_VERSION = notNull(context.getPackageManager().getPackageInfo(DEVICE_PACKAGE, 0).versionName);
		} catch (Exception e) {
			DEVICE_APP_VERSION = "";
		}
	}

	private static String getNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// No active network, or one that is not connected, reports unknown.
		if (info == null || !info.isConnected()) {
			return DEVICE_NETWORK_UNKNOWN;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return DEVICE_NETWORK_WIFI;
		}
		// Any connected type other than Wi-Fi or mobile, such as Ethernet, is also unknown.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return DEVICE_NETWORK_UNKNOWN;
		}
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			return DEVICE_NETWORK_3G;
		// Every mobile subtype not listed above, LTE and EDGE included, counts as plain cellular.
		default:
			return DEVICE_NETWORK_CELLULAR;
		}
	}

	/**
	 * Turns null into an empty string, so the fields set through it never hold null.
	 */
	private static String notNull(String str) {
		return str == null ? "" : str;
	}
}
