/*
 * Parses a JSON API response into a list of proxy host/port entries plus optional app settings, a
 * device id, a package name, debug and next-time values. The constructor converts the response to
 * a JSONObject and passes it to init, which reads the other fields only when code equals
 * CODE_SUCC. For any other code, only code is set: the list stays empty, debug and nextTime stay
 * 0, and appConfig and deniedDomains stay null. Any parsing failure is rethrown as ApiException.
 */
package com.evvonor.api.data;

import com.evvonor.api.ApiException;
import com.evvonor.api.ApiResponse;
import com.evvonor.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProxyList extends ApiData {
	
	public static final String CODE_SUCC = "1";
	
	public static final String CODE_FAIL = "0";
	
	public static final String CODE_PAUSE = "-1";
	
	private static final long serialVersionUID = -1323999802267763936L;
	
	private String code;
	private String errMsg;
	private String devId;
	
	private List<ProxyInfo> proxyList = new ArrayList<ProxyInfo>();
	
	private AppConfigInfo appConfig;
	
	private int debug = 0;
	private int nextTime;
	private String pkgname;
	private String[] deniedDomains =null;
	public ProxyList(ApiResponse res) throws ApiException {
		try {
			// Any exception from asJSONObject or init, including an ApiException already thrown by
			// init, is wrapped again in a new ApiException with the same message.
			init(res.asJSONObject());
		} catch (Exception jsone) {
			throw new ApiException(jsone.getMessage(), jsone);
		}
	}
	
	private void init(JSONObject json) throws ApiException {
		try {
			if (null != json) {
				
				// getString throws if "code" is absent, so a response without it fails the whole
				// parse.
				code = json.getString("code");
				
				if (CODE_SUCC.equals(code)) {
					
					if (json.has("pkgname")) {
						pkgname = json.getString("pkgname");
					}
					
					if (json.has("devId")) {
						devId = json.getString("devId");
					}
					
					if (json.has("debug")) {
						debug = json.getInt("debug");
					}
					
					if (json.has("nextTime")) {
						nextTime = json.getInt("nextTime");
					}
					
					if (json.has("proxy")) {
						JSONArray proxyArray = json.getJSONArray("proxy");
						if (proxyArray != null) {
							for(int i =0; i<proxyArray.length(); i++) {
								String proxyStr = proxyArray.getString(i);
								if (!StringUtils.isEmpty(proxyStr)) {
									// Each entry must be "host:port", so "h:8080" gives host h and
									// port 8080. An entry without a colon throws
									// ArrayIndexOutOfBoundsException and a non-numeric port throws
									// NumberFormatException, so one bad entry fails the whole
									// response. Text after a second colon is ignored.
									String[] info = proxyStr.split(":");
									ProxyInfo proxyObj = new ProxyInfo(info[0], Integer.parseInt(info[1]));
									proxyList.add(proxyObj);
								}
							}
						}
					}
					
					if (json.has("app")) {
						JSONObject appJson = json.getJSONObject("app");
						if (appJson != null) {
							// appConfig is created whenever "app" is present, even if it is empty,
							// so any flag missing from it stays 0 and reads as false.
							appConfig = new AppConfigInfo();
							if (appJson.has("wifienabled")) {
								int wifiEnabled = appJson.getInt("wifienabled");
								appConfig.setWifiEnabled(wifiEnabled);
							}
							if (appJson.has("wificompressed")) {
								int wifiCompressed = appJson.getInt("wificompressed");
								appConfig.setWifiCompressed(wifiCompressed);
							}
							if (appJson.has("cellularenabled")) {
								int cellularEnabled = appJson.getInt("cellularenabled");
								appConfig.setCellularEnabled(cellularEnabled);
							}
							if (appJson.has("cellularcompressed")) {
								int cellularCompressed = appJson.getInt("cellularcompressed");
								appConfig.setCellularCompressed(cellularCompressed);
							}
							if (appJson.has("denied_domains")) {
								String deniedDomainStr = appJson.getString("denied_domains");
								if (!StringUtils.isEmpty(deniedDomainStr)) {
									// For example, "x;y" gives {"x", "y"}; split drops trailing
									// empty pieces but keeps empty ones in the middle.
									deniedDomains= deniedDomainStr.split(";");
								}
							}
						}
					}
				}

			}
		} catch (Exception jsone) {
			// The message carries the whole JSON text so the failing payload can be seen. A null
			// json never reaches this line, because nothing in the try block runs for it.
			throw new ApiException(jsone.getMessage() + ":" + json.toString(), jsone);
		} 
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public String getDevId() {
		return devId;
	}

	public void setDevId(String devId) {
		this.devId = devId;
	}

	public List<ProxyInfo> getProxyList() {
		return proxyList;
	}

	public void setProxyList(List<ProxyInfo> proxyList) {
		this.proxyList = proxyList;
	}

	public AppConfigInfo getAppConfig() {
		return appConfig;
	}

	public void setAppConfig(AppConfigInfo appConfig) {
		this.appConfig = appConfig;
	}

	public int getNextTime() {
		return nextTime;
	}

	public void setNextTime(int nextTime) {
		this.nextTime = nextTime;
	}

	public String getPkgname() {
		return pkgname;
	}

	public String[] getDeniedDomains() {
		return deniedDomains;
	}

	public int getDebug() {
		return debug;
	}

	public void setDebug(int debug) {
		this.debug = debug;
	}
	
	
}
