/*
 * Process-wide SDK singleton holding the API client, proxy selector, app and user configuration,
 * and database. init fills in device info, loads or saves user settings, opens the database and
 * starts logging, then chooses a proxy on a background thread. getProxyStr later reports the proxy
 * in use.
 */
package com.evvonor.net;

import android.content.Context;

import com.evvonor.api.EvvoNorApi;
import com.evvonor.config.AppConfig;
import com.evvonor.config.UserConfig;
import com.evvonor.db.EvvoNorDatabase;
import com.evvonor.util.DeviceUtils;
import com.evvonor.util.StringUtils;

/**
 * SDK 入口：应用启动时调用一次 init(context, appId, appKey)
 */
public class EvvoNor {

	public static String FAST_SDK_VERSION = "1.0";

	private static EvvoNor instance = null;

	public EvvoNorApi api = new EvvoNorApi();
	public FastProxy proxy = new FastProxy();
	public AppConfig appConfig = new AppConfig();
	public UserConfig userConfig = new UserConfig();
	public EvvoNorDatabase db;

	private String appId;
	private String appKey;

	private EvvoNor() {
	}

	/**
	 * Lazily creates the one instance; synchronized so concurrent first calls get the same object.
	 */
	public static synchronized EvvoNor getInstance() {
		if (instance == null) {
			instance = new EvvoNor();
		}
		return instance;
	}

	/**
	 * 读取设备信息和用户设置，打开数据库，启动日志，在后台线程获取代理
	 */
	public void init(Context context, String appId, String appKey) {
		this.appId = appId;
		this.appKey = appKey;
		// Runs first, so the network type and package name are known before anything else reads
		// them.
		DeviceUtils.init(context);
		userConfig = new UserConfig(context);
		// isInit decides between calling userConfig.init() and saving the newly built config with
		// save().
		if (userConfig.isInit()) {
			userConfig.init();
		} else {
			userConfig.save();
		}
		db = EvvoNorDatabase.getInstance(context);
		FastLog.getInstance().start();
		// Runs on its own thread, so init returns without waiting for the network; every further
		// init call starts another such thread.
		new Thread("FastProxy init") {
			@Override
			public void run() {
				proxy.initProxy();
			}
		}.start();
	}

	public String getAppId() {
		return appId;
	}

	public String getAppKey() {
		return appKey;
	}

	/**
	 * 正在使用的代理 "host:port"，没有代理时为 "-"
	 */
	public String getProxyStr() {
		if (proxy.isUseProxy() && !StringUtils.isEmpty(proxy.getProxyHost())) {
			return proxy.getProxyHost() + ":" + proxy.getProxyPort();
		}
		return "-";
	}
}
