/*
 * Picks and keeps an HTTP proxy endpoint for the SDK's requests. initProxy fetches a proxy list
 * from the SDK API, applies its app settings and denied domains, probes candidates by TCP connect
 * to pick one, and reschedules itself on a Timer. proxyErr counts failures per host and moves to
 * another reachable candidate when the current one keeps failing. The chosen host and port and the
 * useProxy flag are shared state read by getHttpUrlProxy and getHttpClientProxy, which return null
 * unless isUseProxy allows proxying for the current network. getProxyRequestHeader and
 * setProxyResponseHeader carry the authentication exchange: a signed code until a token is issued,
 * then the token.
 */
package com.evvonor.net;

import com.evvonor.api.ApiException;
import com.evvonor.api.data.ProxyInfo;
import com.evvonor.api.data.ProxyList;
import com.evvonor.config.UserConfig;
import com.evvonor.util.DeviceUtils;
import com.evvonor.util.StringUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpHost;

public class FastProxy {
	
	static {
		// Loads the native library behind makeauthkey; class initialisation fails if it cannot be
		// loaded.
		System.loadLibrary("fsdk");
	}

	/**
	 * -1 means no endpoint is selected; the getters build a proxy only when the port is above -1
	 * and the host is non-empty.
	 */
	int proxyPort = -1;

	private String proxyHost = "";

	private String proxyToken="";
	private String proxyDevId="";

	private Timer timer;
	
	/**
	 * Set only when a candidate passes checkProxy; cleared by pause or fail codes, auth codes 3
	 * and 4, stopProxy, or when proxyErr finds no replacement.
	 */
	private boolean useProxy=false;
	
	/**
	 * Gate for the refresh chain; once false (fail code or auth code 3) no fetch or rescheduling
	 * happens, and nothing here sets it back to true.
	 */
	private boolean initProxy=true;
	
	private String pname;
	
	/**
	 * Last fetched list; proxyErr walks it to find a replacement endpoint.
	 */
	ProxyList proxyList=null;
	
	/**
	 * Total failures per host; at 200 or more checkProxy rejects that host. The temp map below
	 * limits how often failures trigger a switch. Both are cleared only when a non-empty list
	 * arrives.
	 */
	private Map<String,Integer> proxyErrTotalMap=new HashMap<String, Integer>();
	private Map<String,Integer> proxyErrTempMap=new HashMap<String, Integer>();
	
	private FastLog log=FastLog.getInstance();
	
	public Proxy getHttpUrlProxy() {
		if(!isUseProxy())
			return null;
		try {
			if (!StringUtils.isEmpty(proxyHost) && proxyPort > -1) {
				// createUnresolved skips a DNS lookup here, leaving name resolution to the HTTP
				// stack.
				InetSocketAddress proxyAddress = InetSocketAddress.createUnresolved(proxyHost, proxyPort);
				return  new Proxy(Proxy.Type.HTTP, proxyAddress);
			}
			return null;
		} catch (Exception e) {
			log.proxyErr(FastLog.LOG_OP_STATUS_ERROR_PROXY_CREATE,"getHttpUrlProxy err",e.getMessage());
			return null;
		}
	}
	
	public HttpHost getHttpClientProxy(){
		if(!isUseProxy())
			return null;
		try {
			if (!StringUtils.isEmpty(proxyHost) && proxyPort > -1) {
				return new HttpHost(proxyHost, proxyPort);
			}
			return null;
		} catch (Exception e) {
			log.proxyErr(FastLog.LOG_OP_STATUS_ERROR_PROXY_CREATE,"getHttpClientProxy err",e.getMessage());
			return null;
		}
	}

	/**
	 * Synchronized so timer-thread runs and other callers never fetch and select at the same time;
	 * the Timer is created on the first call and reused for every later schedule.
	 */
	public synchronized void initProxy(){
		try{
			if(timer==null)
				timer=new Timer();
			EvvoNor sdk = EvvoNor.getInstance();
			if(initProxy && sdk!=null){
				proxyList = sdk.api.getProxyList(
						sdk.getAppId(),
						sdk.getAppKey(),
						DeviceUtils.DEVICE_MNC,
						DeviceUtils.DEVICE_MCC,
						DeviceUtils.DEVICE_NETWORK,
						DeviceUtils.DEVICE_ID,
						DeviceUtils.DEVICE_PLATFORM,
						DeviceUtils.DEVICE_OS_VERSION,
						DeviceUtils.DEVICE_PACKAGE,
						EvvoNor.FAST_SDK_VERSION);
				
				// Default delay of 1200 seconds, kept when the response is not a success or the
				// list is empty.
				int nextTime=60*20;
				if(proxyList.getCode().equals(ProxyList.CODE_SUCC)){
					if (proxyList != null) {
						// Only a non-empty list resets error counts and applies new settings; an
						// empty success leaves the previous endpoint and counters in place.
						if(proxyList.getProxyList().size()>0){
							proxyErrTotalMap.clear();
							proxyErrTempMap.clear();
							
							proxyDevId=proxyList.getDevId();
							nextTime=proxyList.getNextTime();
							pname=proxyList.getPkgname();
							
							sdk.appConfig.setWifiAccelerated(proxyList.getAppConfig().getWifiEnabled());
							sdk.appConfig.setWifiCompressed(proxyList.getAppConfig().getWifiCompressed());
							sdk.appConfig.setCellularAccelerated(proxyList.getAppConfig().getCellularEnabled());
							sdk.appConfig.setCellularCompressed(proxyList.getAppConfig().getCellularCompressed());
							
							log.setDebugFlag(proxyList.getDebug());
							
							log.uploadLog();//上传日志
							
							String[] deniedDomains=proxyList.getDeniedDomains();
							if(deniedDomains!=null){
								for(int i=0;i<deniedDomains.length;i++){
									sdk.userConfig.addFilterHost(deniedDomains[i]);
								}
							}
							
							// The first candidate that passes checkProxy wins, so list order is
							// preference order; if none passes, the previous host, port and
							// useProxy stay unchanged.
							for(ProxyInfo proxy:proxyList.getProxyList()){
								if (!checkProxy(proxy))
									continue;
								
								proxyHost=proxy.getHost();
								proxyPort=proxy.getPort();
								useProxy=true;
								log.proxyDebug(FastLog.LOG_OP_STATUS_DEBUG_PROXY_INIT,"Proxy api","Select proxy is "+proxyHost+":"+proxyPort);
								break;
							}
							if(useProxy==false){//未获得代理
								log.proxyDebug(FastLog.LOG_OP_STATUS_DEBUG_PROXY_INIT,"Proxy api","Select proxy is empty");
							}
						}
					}
				}
				else if(proxyList.getCode().equals(ProxyList.CODE_PAUSE)){ //系统暂停
					log.proxyDebug(FastLog.LOG_OP_STATUS_DEBUG_PROXY_INIT,"Proxy api","proxy is pause "+proxyList.getErrMsg());
					useProxy=false;
				}
				else if(proxyList.getCode().equals(ProxyList.CODE_FAIL)){//系统关闭，停止一切操作
					log.proxyDebug(FastLog.LOG_OP_STATUS_DEBUG_PROXY_INIT,"Proxy api","proxy is fail "+proxyList.getErrMsg());
					useProxy=false;
					initProxy=false;
				}
				// Delay is in seconds. For example, 1200 × 1000 = 1,200,000 ms. Code "-1" keeps
				// polling, while "0" stops it. After an exception the catch blocks below retry in
				// the default 1200 s.
				if(initProxy){
					log.proxyDebug(FastLog.LOG_OP_STATUS_DEBUG_PROXY_INIT,"Proxy init nextTime is","proxy init nextTime is "+nextTime);
					// Each run schedules only the next one, so a single chain of tasks continues
					// until initProxy turns false or the Timer is cancelled.
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							initProxy();
						}
					}, nextTime*1000);
				}
				else{
					log.proxyDebug(FastLog.LOG_OP_STATUS_DEBUG_PROXY_INIT,"Proxy init stop","proxy init stop");
				}
			}
		}
		catch(ApiException e){
			log.proxyErr(FastLog.LOG_OP_STATUS_ERROR_PROXY_INIT,"Proxy api err ","Proxy api err "+e.getMessage());
			retryInitProxy();
		}
		catch(Exception e){
			log.sdkErr(FastLog.LOG_OP_STATUS_ERROR_PROXY_INIT,"Proxy init err ","Proxy init err "+e.getMessage());
			retryInitProxy();
		}
	}
	
	/**
	 * A failed refresh is tried again after the default 1200 s, unless refreshing has stopped. A
	 * Timer cancelled by stopProxy rejects the task, and that is only logged.
	 */
	private void retryInitProxy(){
		if(!initProxy)
			return;
		try{
			log.proxyDebug(FastLog.LOG_OP_STATUS_DEBUG_PROXY_INIT,"Proxy init nextTime is","proxy init nextTime is "+60*20);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					initProxy();
				}
			}, 60*20*1000);
		}
		catch(Exception e){
			log.sdkErr(FastLog.LOG_OP_STATUS_ERROR_PROXY_INIT,"Proxy init err ","Proxy init err "+e.getMessage());
		}
	}
	
	/**
	 * Counts a failed request through errHost:errPort. The first failure for a host goes on to the
	 * switch logic; later ones only increment the temp count until it reaches 60 on cellular or 20
	 * on 3G, wifi or unknown, and every failure after that goes through. E.g. on wifi, calls 2 to
	 * 20 return early, call 1 and calls 21 onward continue.
	 */
	public synchronized void proxyErr(String errHost,int errPort){
		
		if(proxyErrTotalMap.containsKey(errHost)){
				int num=proxyErrTotalMap.get(errHost);
				proxyErrTotalMap.put(errHost, num+1);
		}
		else{
			proxyErrTotalMap.put(errHost, 1);
		}
		if(proxyErrTempMap.containsKey(errHost)){
			int num=proxyErrTempMap.get(errHost);
			if(DeviceUtils.DEVICE_NETWORK==DeviceUtils.DEVICE_NETWORK_CELLULAR && num<60){
				proxyErrTempMap.put(errHost, num+1);
				return;
			}
			else if(DeviceUtils.DEVICE_NETWORK==DeviceUtils.DEVICE_NETWORK_3G && num<20){
				proxyErrTempMap.put(errHost, num+1);
				return;
			}
			else if(DeviceUtils.DEVICE_NETWORK==DeviceUtils.DEVICE_NETWORK_WIFI && num<20){
				proxyErrTempMap.put(errHost, num+1);
				return;
			}
			else if(DeviceUtils.DEVICE_NETWORK==DeviceUtils.DEVICE_NETWORK_UNKNOWN && num<20){
				proxyErrTempMap.put(errHost, num+1);
				return;
			}
		}
		else{
			proxyErrTempMap.put(errHost, 1);
		}
		
		log.proxyDebug(FastLog.LOG_OP_STATUS_DEBUG_PROXY_CHANGE,"Proxy chage","errproxy is "+errHost+":"+errPort+" err times is "+proxyErrTotalMap.get(errHost));
		
		// Failures of any endpoint other than the current one stop here once counted.
		if(!errHost.equals(proxyHost) || errPort != proxyPort)//不是当前连接的，不需要处理
			return;
		
		if(proxyList!=null){
			// Hosts in the temp map are skipped, including the failing host just recorded, so a
			// replacement has no recent failures.
			for(ProxyInfo proxy:proxyList.getProxyList()){
				if(proxyErrTempMap.containsKey(proxy.getHost()))
					continue;
				if(!checkProxy(proxy))
					continue;
				
				proxyHost=proxy.getHost();
				proxyPort=proxy.getPort();
				useProxy=true;
				log.proxyDebug(FastLog.LOG_OP_STATUS_DEBUG_PROXY_CHANGE,"Proxy chage","new proxy is "+proxyHost+":"+proxyPort);
				return;
			}
		}
		// With no replacement the selection is cleared, and both getters return null until a later
		// refresh picks an endpoint.
		log.proxyDebug(FastLog.LOG_OP_STATUS_DEBUG_PROXY_CHANGE,"No change, proxy is empty","Proxy is empry,");
		proxyHost="";
		proxyPort=-1;
		useProxy=false;
	}
	
	/**
	 * Probes a candidate with a blocking TCP connect and returns true only when the connect
	 * completes; rejects null, hosts with 200 or more total failures, and the current endpoint
	 * while proxying is off.
	 */
	private boolean checkProxy(ProxyInfo proxy){
		try{
			if(proxy==null){
				log.proxyDebug(FastLog.LOG_OP_STATUS_DEBUG_PROXY_CHECK,"Proxy is null","Proxy is null");
				return false;
			}
	
			
			if(proxyErrTotalMap.containsKey(proxy.getHost()) && proxyErrTotalMap.get(proxy.getHost())>=200){
				log.proxyDebug(FastLog.LOG_OP_STATUS_DEBUG_PROXY_CHECK,"Proxy err times>=5","proxy err times >=200 proxy is "+proxy.getHost()+":"+proxy.getPort());
				return false;
			}
	
			// Keeps a refresh from picking the current endpoint again after useProxy was cleared,
			// e.g. by auth code 4 or a pause.
			if(proxy.getHost().equals(proxyHost) && proxy.getPort()==proxyPort && !useProxy){
				log.proxyDebug(FastLog.LOG_OP_STATUS_DEBUG_PROXY_CHECK,"Proxy no change, but useproxy is false","Proxy no change, but useproxy is false, proxy is "+proxyHost+":"+proxyPort);
				return false;
			}
			
			SocketChannel sc = SocketChannel.open();
			sc.socket().setKeepAlive(false);
			sc.socket().setReuseAddress(true);
			
			// 4 s connect timeout, raised to 30 s on cellular.
			int timeOut=4000;
			try{
				if(DeviceUtils.DEVICE_NETWORK.equals(DeviceUtils.DEVICE_NETWORK_CELLULAR))
					timeOut=1000*30;
				
				// A refused or timed-out connect throws, and the catches below turn that into
				// false.
				sc.socket().connect(proxy.getSocketAddress(), timeOut);
				
				if (sc.finishConnect()) {
					log.proxyDebug(FastLog.LOG_OP_STATUS_DEBUG_PROXY_CHECK,"Proxy finishConnect","Proxy finishConnect, proxy is "+proxy.getHost()+":"+proxy.getPort());
					return true;
				} 
				else {
					log.proxyDebug(FastLog.LOG_OP_STATUS_DEBUG_PROXY_CHECK,"Proxy no finishConnect","Proxy no finishConnect, proxy is "+proxy.getHost()+":"+proxy.getPort());
				}
			}
			catch(IOException t){
				log.proxyErr(FastLog.LOG_OP_STATUS_ERROR_PROXY_CHECK,"Connect proxy timeout",t.getMessage()+" Proxy is "+proxy.getHost()+":"+proxy.getPort()+" Timeout is "+timeOut);
				return false;
			}
			catch (Exception e) {
				log.proxyErr(FastLog.LOG_OP_STATUS_ERROR_PROXY_CHECK,"Connect proxy err",e.getMessage());
				return false;
			} finally {
				// The channel is closed on every path; the probe only tests reachability and never
				// keeps the connection.
				sc.close();
				sc = null;
			}
			return false;
		}
		catch(Exception e){
			log.proxyErr(FastLog.LOG_OP_STATUS_ERROR_PROXY_CHECK,"Check proxy err",e.getMessage());
			return false;
		}
	}
	
	public boolean hasProxyToken(){
		return !StringUtils.isEmpty(proxyToken);
	}
	
	/**
	 * Without a token the headers carry cmd 1, the device id and a code from makeauthkey over
	 * appId, package name and appKey; with a token they carry cmd 2 and the token. sdkopts joins
	 * network type, platform code and compression ratio with no separator.
	 */
	public Map<String,String> getProxyRequestHeader(){
		EvvoNor sdk=EvvoNor.getInstance();
		Map<String,String> headerMap=new HashMap<String, String>();
	
		if(StringUtils.isEmpty(proxyToken)){
			headerMap.put("cmd", "1");
			headerMap.put("user-agent", sdk.getAppId()+":"+proxyDevId);
			headerMap.put("deviceId", proxyDevId);
			headerMap.put("sdkopts", DeviceUtils.DEVICE_NETWORK+DeviceUtils.DEVICE_PLATFORM_CODE+getImageCompressRadio());
			// Falls back to the device package when the list gave no package name, and keeps it in
			// pname for later calls.
			if(StringUtils.isEmpty(pname))
				pname=DeviceUtils.DEVICE_PACKAGE;
			headerMap.put("code", makeauthkey(sdk.getAppId()+pname+sdk.getAppKey()));
		}
		else{
			headerMap.put("cmd", "2");
			headerMap.put("user-agent", sdk.getAppId()+":"+proxyDevId);
			headerMap.put("sdkopts", DeviceUtils.DEVICE_NETWORK+DeviceUtils.DEVICE_PLATFORM_CODE+getImageCompressRadio());
			headerMap.put("token",proxyToken);
		}
		
		return headerMap;
	}
	
	/**
	 * "0" or null changes nothing; "1" stores a non-empty token, "2" clears it so the next request
	 * authenticates with cmd 1 again, "3" stops proxying and refreshing for good, "4" stops
	 * proxying until a later selection sets useProxy again; other values are ignored.
	 */
	public void setProxyResponseHeader(String auth,String token){
		log.proxyDebug(FastLog.LOG_OP_STATUS_DEBUG_PROXY_AUTH,"Response auth","auth:"+auth+"/token:"+(StringUtils.isEmpty(token)?"":"***"));
		if(!"0".equals(auth)){
			if("1".equals(auth)){
				if(!StringUtils.isEmpty(token))
					proxyToken=token;
			}
			else if("2".equals(auth)){
				proxyToken="";
			}
			else if("3".equals(auth)){
				useProxy=false;
				initProxy=false;
			}
			else if("4".equals(auth)){
				useProxy=false;
			}
		}
	}
	
	/**
	 * Needs useProxy plus both the app-level flag, taken from the proxy list, and the user-level
	 * flag for the current network; on networks other than cellular and wifi only useProxy is
	 * checked.
	 */
	public boolean isUseProxy(){
		if(!useProxy){
			log.proxyDebug(FastLog.LOG_OP_STATUS_DEBUG_USEPROXY_FLAG,"isUseProxy","useProxy="+useProxy);
			return false;
		}
		EvvoNor sdk=EvvoNor.getInstance();
		if(DeviceUtils.DEVICE_NETWORK.equals(DeviceUtils.DEVICE_NETWORK_CELLULAR)){
			if(!sdk.appConfig.isCellularAccelerated()){
				log.proxyDebug(FastLog.LOG_OP_STATUS_DEBUG_USEPROXY_FLAG,"isUseProxy","appConfig isCellularAccelerated="+sdk.appConfig.isCellularAccelerated());
				return false;
			}
			if(!sdk.userConfig.isCellularAccelerated()){
				log.proxyDebug(FastLog.LOG_OP_STATUS_DEBUG_USEPROXY_FLAG,"isUseProxy","userConfig isCellularAccelerated="+sdk.userConfig.isCellularAccelerated());
				return false;
			}
		}
		else if(DeviceUtils.DEVICE_NETWORK.equals(DeviceUtils.DEVICE_NETWORK_WIFI)){
			if(!sdk.appConfig.isWifiAccelerated()){
				log.proxyDebug(FastLog.LOG_OP_STATUS_DEBUG_USEPROXY_FLAG,"isUseProxy","appConfig isWifiAccelerated="+sdk.appConfig.isWifiAccelerated());
				return false;
			}
			if(!sdk.userConfig.isWifiAccelerated()){
				log.proxyDebug(FastLog.LOG_OP_STATUS_DEBUG_USEPROXY_FLAG,"isUseProxy","userConfig isWifiAccelerated="+sdk.userConfig.isWifiAccelerated());
				return false;
			}
		}
		return true;
	}

	/**
	 * Gives the user's ratio when the app config allows compression on the current network,
	 * otherwise the zero constant; other network types always get zero.
	 */
	public String getImageCompressRadio(){
		
		EvvoNor sdk=EvvoNor.getInstance();
		if(DeviceUtils.DEVICE_NETWORK.equals(DeviceUtils.DEVICE_NETWORK_CELLULAR)){
			if(!sdk.appConfig.isCellularCompressed())
				return UserConfig.IMAGE_COMPRESS_RADIO_ZERO;
			else
				return sdk.userConfig.getImageCompressRadioValue();
		}
		else if(DeviceUtils.DEVICE_NETWORK.equals(DeviceUtils.DEVICE_NETWORK_WIFI)){
			if(!sdk.appConfig.isWifiCompressed())
				return UserConfig.IMAGE_COMPRESS_RADIO_ZERO;
			else
				return sdk.userConfig.getImageCompressRadioValue();
		}
		return UserConfig.IMAGE_COMPRESS_RADIO_ZERO;
	}
	
	/**
	 * Cancelling the Timer ends the refresh chain; a later initProxy can still fetch and select an
	 * endpoint, but scheduling on the cancelled Timer throws and is only logged.
	 */
	public void stopProxy(){
		if(timer!=null)
			timer.cancel();
		useProxy=false;
	}
	
	/**
	 * Implemented in the fsdk library; its result is sent as the code header.
	 */
	private native String makeauthkey(String str);
	
	public int getProxyPort() {
		return proxyPort;
	}

	/**
	 * The setters overwrite the selection without probing it or touching useProxy.
	 */
	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyHost() {
		return proxyHost;
	}
	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}
	
}
