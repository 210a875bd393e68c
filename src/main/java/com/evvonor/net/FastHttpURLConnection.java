/*
 * Wraps an HttpURLConnection that goes through the proxy from sdk.proxy, unless the host passes
 * userConfig.isFilterHost or no proxy is returned. If connect(), getResponseCode() or
 * getInputStream() fails on the proxied connection, it reports the proxy, opens a direct
 * connection and retries. Most public methods delegate to whichever connection is current. To make
 * the retry possible, getAllProperties snapshots the settings and request headers before each call
 * that can connect, getOutputStream keeps a copy of a proxied body, and setAllProperties replays
 * both onto the new connection. In debug mode a FastDbLog record with timing and route is filled
 * and stored at most once.
 */
package com.evvonor.net;

import com.evvonor.db.FastDbLog;
import com.evvonor.util.DeviceUtils;
import com.evvonor.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.security.Permission;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 网络接口
 */
public class FastHttpURLConnection {

	/**
	 * Kept so that a fallback can open the same URL again without the proxy.
	 */
	private URL url;
	/**
	 * Stays null when the host is filtered or no proxy is returned; it is only cast and read when
	 * useProxy is true.
	 */
	private Proxy proxy;
	/**
	 * Replaced by a direct connection on fallback, so every delegate acts on whichever connection
	 * is current at the time of the call.
	 */
	private HttpURLConnection connect;
	/**
	 * Set only after a proxied open succeeds, and cleared after a fallback step completes, so a
	 * later failure is rethrown instead of retried.
	 */
	private boolean useProxy = false;
	/**
	 * Makes the auth and token response headers go to sdk.proxy once per proxied connection.
	 */
	private boolean isSetResponseHeader = false;
	/**
	 * Guards addFastDbLog so the record is handed to FastLog at most once.
	 */
	private boolean isAddDbLog = false;
	private EvvoNor sdk = EvvoNor.getInstance();
	private FastLog log = FastLog.getInstance();
	private FastDbLog dbLog = new FastDbLog();

	public FastHttpURLConnection(URL url) {
		try {
			this.url = url;
			// Hosts for which isFilterHost returns true always connect directly and never get the
			// proxy headers.
			if (sdk.userConfig.isFilterHost(url.getHost())) {
				connect = (HttpURLConnection) url.openConnection();
			} else {
				proxy = sdk.proxy.getHttpUrlProxy();
				if (proxy == null) {
					connect = (HttpURLConnection) url.openConnection();
				} else {
					connect = (HttpURLConnection) url.openConnection(proxy);
					useProxy = true;
					// These headers are set on the proxied connection, so the first
					// getAllProperties snapshot includes them and a direct fallback replays them
					// too.
					setRequestHeader();
				}
			}
			// dbLog is filled only in debug mode. The later logging checks for a non-empty
			// domain, so instances built outside debug mode never store a record.
			if (log.getDebugFlag() == FastLog.LOG_DEBUG_FLAG_DEBUG
					&& dbLog != null) {
				dbLog.setDomain(url.getHost());
				dbLog.setUrl(url.toString());
				dbLog.setCreateTime(System.currentTimeMillis());
				if (useProxy) {
					// The record gets the proxy's host and port with type 1. A direct request gets
					// the fixed values below with type 0.
					dbLog.setHost(sdk.proxy.getProxyHost());
					dbLog.setPort(sdk.proxy.getProxyPort());
					dbLog.setType(1);
				} else {
					dbLog.setHost("1.1.1.1");
					dbLog.setPort(-1);
					dbLog.setType(0);
				}
				// parseInt throws NumberFormatException on a non-numeric network value, and the
				// IOException handler below does not catch it.
				dbLog.setNetType(Integer.parseInt(DeviceUtils.DEVICE_NETWORK));
			}
		} catch (IOException e) {
			// connect can still be null if openConnection threw, hence the null check. The error
			// is only logged, so the object is still built.
			log.httpErr(FastLog.LOG_OP_STATUS_ERROR_URL_CONNECTION,
					"Url request err", url.toString() + " " + e.getMessage()
							+ (connect == null ? "" : " " + connect.getConnectTimeout()));
		}
	}

	/**
	 * Copies every proxy header onto the connection. A name that is already set is replaced, not
	 * added. Called only from the constructor, before any caller settings.
	 */
	private void setRequestHeader() {
		Map<String, String> header = sdk.proxy.getProxyRequestHeader();
		Iterator<String> it = header.keySet().iterator();
		while (it.hasNext()) {
			String name = it.next();
			String value = header.get(name);
			connect.setRequestProperty(name, value);
		}
		isSetResponseHeader = false;
	}

	/**
	 * Takes the first value of the "auth" and "token" headers, or "" when a header is missing or
	 * has no values. For example, auth [a, b] gives "a". It passes both to sdk.proxy.
	 */
	private void setResponseHeader(Map<String, List<String>> header) {
		String authStr = "";
		List<String> valueList = header.get("auth");
		if (valueList != null && valueList.size() > 0) {
			authStr = valueList.get(0);
		}
		String tokenStr = "";
		valueList = header.get("token");
		if (valueList != null && valueList.size() > 0) {
			tokenStr = valueList.get(0);
		}
		sdk.proxy.setProxyResponseHeader(authStr, tokenStr);
		isSetResponseHeader = true;
	}

	/**
	 * Connects, and on a proxy failure swaps in a direct connection. The new connection is not
	 * connected here. It connects on first use, or at once if setAllProperties writes a kept body.
	 */
	public void connect() throws IOException {
		try {
			// The snapshot must be taken before connecting, because setAllProperties needs these
			// values to rebuild the request.
			getAllProperties();
			connect.connect();
		} catch (IOException e) {
			log.httpErr(FastLog.LOG_OP_STATUS_ERROR_URL_CONNECTION,
					"Url request err", url.toString() + " " + e.getMessage()
							+ " " + connect.getConnectTimeout());
			try {
				if (useProxy) {
					// The proxy address is cast to InetSocketAddress to pass its host and port to
					// sdk.proxy.
					sdk.proxy
							.proxyErr(((InetSocketAddress) proxy.address())
									.getHostName(),
									((InetSocketAddress) proxy.address())
											.getPort());
					connect = (HttpURLConnection) url.openConnection();
					setAllProperties();
					useProxy = false;
				} else {
					// A direct connection has no fallback. Its error is rethrown into the handler
					// below, so it is logged under both status codes.
					throw e;
				}
			} catch (IOException ex) {
				log.httpErr(FastLog.LOG_OP_STATUS_ERROR_URL_SRC_CONNECTION,
						"Url request src err", url.toString() + " "
								+ e.getMessage() + " "
								+ connect.getConnectTimeout());
				throw ex;
			}
		}
	}

	/**
	 * The methods from here on delegate straight to the current connection. After a fallback they
	 * reach the direct one.
	 */
	public void disconnect() {
		connect.disconnect();
	}

	public String getContentEncoding() {
		return connect.getContentEncoding();
	}

	public String getHeaderFieldKey(int position) {
		return connect.getHeaderFieldKey(position);
	}

	public void setFixedLengthStreamingMode(int contentLength) {
		connect.setFixedLengthStreamingMode(contentLength);
	}

	public void setChunkedStreamingMode(int chunklen) {
		connect.setChunkedStreamingMode(chunklen);
	}

	public String getHeaderField(int position) {
		return connect.getHeaderField(position);
	}

	public void setInstanceFollowRedirects(boolean followRedirects) {
		connect.setInstanceFollowRedirects(followRedirects);
	}

	public boolean getInstanceFollowRedirects() {
		return connect.getInstanceFollowRedirects();
	}

	public void setRequestMethod(String method) throws ProtocolException {
		connect.setRequestMethod(method);
	}

	public String getRequestMethod() {
		return connect.getRequestMethod();
	}

	public int getResponseCode() throws IOException {
		int code = -1;
		try {
			// Only the scalar settings are refreshed here. The request headers are kept from the
			// first snapshot, because propMap is taken only while null. The snapshot comes first,
			// because reading the header fields below sends the request.
			getAllProperties();
			// Reads the proxy's auth and token only once, from the first response on the proxied
			// connection.
			if (useProxy && !isSetResponseHeader) {
				setResponseHeader(getHeaderFields());
			}
			code = connect.getResponseCode();
			// A domain is set only when the constructor ran in debug mode, so this check skips
			// records that were never filled.
			if (log.getDebugFlag() == FastLog.LOG_DEBUG_FLAG_DEBUG
					&& dbLog != null && !StringUtils.isEmpty(dbLog.getDomain())) {
				// Counted from construction, not from the request. For example, built at t=1000 ms
				// and answered at t=1350 ms gives 350.
				long responseTime = System.currentTimeMillis()
						- dbLog.getCreateTime();
				dbLog.setResponseTime(responseTime);
				dbLog.setContentTypeStr(connect.getContentType());
				addFastDbLog();
				log.httpDebug(FastLog.LOG_OP_STATUS_DEBUG_URL_REQUEST_SUCC,
						"FastHttpURLConnection getResponseCode", connect
								.getURL().toString()
								+ " "
								+ code
								+ " "
								+ responseTime
								+ " "
								+ sdk.getProxyStr());
			}
		} catch (IOException e) {
			try {
				log.httpErr(FastLog.LOG_OP_STATUS_ERROR_URL_REQUEST_ERR,
						"FastHttpURLConnection getResponseCode err", url.toString() + " "
								+ e.getMessage() + " "
								+ connect.getConnectTimeout());
				// Retries directly only if the proxied request failed. Unlike connect(), this
				// fallback sends the request at once by reading the code.
				if (useProxy) {
					sdk.proxy
							.proxyErr(((InetSocketAddress) proxy.address())
									.getHostName(),
									((InetSocketAddress) proxy.address())
											.getPort());
					// Here the time covers only the direct retry, not the failed proxied attempt.
					long responseTime = System.currentTimeMillis();
					connect = (HttpURLConnection) url.openConnection();
					setAllProperties();
					code = connect.getResponseCode();
					// Cleared only after the direct code is read. If that read throws, the flag
					// stays true and the inner handler logs and rethrows.
					useProxy = false;
					responseTime = System.currentTimeMillis() - responseTime;
					// The record is overwritten with the direct-route values. If an earlier call
					// already stored it, addFastDbLog stores nothing new.
					dbLog.setHost("1.1.1.1");
					dbLog.setPort(-1);
					dbLog.setType(0);
					dbLog.setResponseTime(responseTime);
					dbLog.setContentTypeStr(connect.getContentType());
					addFastDbLog();
					log.httpDebug(FastLog.LOG_OP_STATUS_DEBUG_URL_REQUEST_SUCC,
							"FastHttpURLConnection getResponseCode src ", connect
									.getURL().toString()
									+ " "
									+ code
									+ " "
									+ responseTime
									+ " "
									+ "-");
				} else {
					throw e;
				}
			} catch (IOException ex) {
				log.httpErr(FastLog.LOG_OP_STATUS_DEBUG_URL_REQUEST_ERR,
						"FastHttpURLConnection getResponseCode src err", url.toString() + " "
								+ e.getMessage() + " "
								+ connect.getConnectTimeout());
				throw ex;
			}
		}
		// Each failure path either returns the direct code or rethrows, so a returned -1 can come
		// only from HttpURLConnection itself.
		return code;
	}

	public String getResponseMessage() throws IOException {
		return connect.getResponseMessage();
	}

	public long getHeaderFieldDate(String name, long Default) {
		return connect.getHeaderFieldDate(name, Default);
	}

	/**
	 * Reports this wrapper's own route flag, not HttpURLConnection.usingProxy(). It turns false
	 * after a fallback.
	 */
	public boolean usingProxy() {
		return useProxy;
	}

	public Permission getPermission() throws IOException {
		return connect.getPermission();
	}

	public InputStream getErrorStream() {
		return connect.getErrorStream();
	}

	public void setConnectTimeout(int timeout) {
		connect.setConnectTimeout(timeout);
	}

	public int getConnectTimeout() {
		return connect.getConnectTimeout();
	}

	public void setReadTimeout(int timeout) {
		connect.setReadTimeout(timeout);
	}

	public int getReadTimeout() {
		return connect.getReadTimeout();
	}

	public URL getURL() {
		return connect.getURL();
	}

	public int getContentLength() {
		return connect.getContentLength();
	}

	public String getContentType() {
		return connect.getContentType();
	}

	public long getExpiration() {
		return connect.getExpiration();
	}

	public long getDate() {
		return connect.getDate();
	}

	public long getLastModified() {
		return connect.getLastModified();
	}

	public String getHeaderField(String name) {
		return connect.getHeaderField(name);
	}

	public Map<String, List<String>> getHeaderFields() {
		return connect.getHeaderFields();
	}

	public int getHeaderFieldInt(String name, int Default) {
		return connect.getHeaderFieldInt(name, Default);
	}

	public Object getContent() throws IOException {
		return connect.getContent();
	}

	public Object getContent(Class[] classes) throws IOException {
		return connect.getContent(classes);
	}

	public InputStream getInputStream() throws IOException {
		InputStream is;
		try {
			// Same flow as getResponseCode: snapshot the settings, read the proxy auth/token once,
			// and fall back to a direct connection if the proxy fails.
			getAllProperties();
			if (useProxy && !isSetResponseHeader) {
				setResponseHeader(getHeaderFields());
			}
			is = connect.getInputStream();
			if (log.getDebugFlag() == FastLog.LOG_DEBUG_FLAG_DEBUG
					&& dbLog != null && !StringUtils.isEmpty(dbLog.getDomain())) {
				long responseTime = System.currentTimeMillis()
						- dbLog.getCreateTime();
				dbLog.setResponseTime(responseTime);
				dbLog.setContentTypeStr(connect.getContentType());
				addFastDbLog();
				log.httpDebug(FastLog.LOG_OP_STATUS_DEBUG_URL_REQUEST_SUCC,
						"FastHttpURLConnection getInputStream", connect
								.getURL().toString()
								+ " "
								+ connect.getResponseCode()
								+ " "
								+ responseTime
								+ " "
								+ sdk.getProxyStr());
			}
		} catch (IOException e) {
			try {
				log.httpErr(FastLog.LOG_OP_STATUS_ERROR_URL_REQUEST_ERR,
						"FastHttpURLConnection getInputStream err", url.toString() + " "
								+ e.getMessage() + " "
								+ connect.getConnectTimeout());
				if (useProxy) {
					sdk.proxy
							.proxyErr(((InetSocketAddress) proxy.address())
									.getHostName(),
									((InetSocketAddress) proxy.address())
											.getPort());
					long responseTime = System.currentTimeMillis();
					// The fresh direct connection replays the saved settings and body before its
					// stream is requested.
					connect = (HttpURLConnection) url.openConnection();
					setAllProperties();
					is = connect.getInputStream();
					useProxy = false;
					responseTime = System.currentTimeMillis() - responseTime;
					dbLog.setHost("1.1.1.1");
					dbLog.setPort(-1);
					dbLog.setType(0);
					dbLog.setResponseTime(responseTime);
					dbLog.setContentTypeStr(connect.getContentType());
					addFastDbLog();
					log.httpDebug(
							FastLog.LOG_OP_STATUS_DEBUG_URL_SRC_REQUEST_SUCC,
							"FastHttpURLConnection getResponseCode src ", connect
									.getURL().toString()
									+ " "
									+ connect.getResponseCode()
									+ " "
									+ responseTime + " " + "-");
				} else {
					throw e;
				}
			} catch (IOException ex) {
				log.httpErr(
						FastLog.LOG_OP_STATUS_ERROR_URL_SRC_REQUEST_ERR,
						"FastHttpURLConnection getInputStream src err", url.toString() + " "
								+ e.getMessage() + " "
								+ connect.getConnectTimeout());
				throw ex;
			}
		}
		return is;
	}

	public OutputStream getOutputStream() throws IOException {
		// Opening the stream connects, so the settings are snapshotted first, as in connect().
		getAllProperties();
		// Direct connections cannot fall back, so their body is not kept.
		if (!useProxy) {
			return connect.getOutputStream();
		}
		// A proxied body is kept as well, so that a direct retry after a proxy failure sends it
		// again.
		if (outputData == null) {
			outputData = new ByteArrayOutputStream();
		}
		// Only the two write forms are overridden. FilterOutputStream sends write(byte[]) to the
		// ranged form, and flush and close to the proxied stream only.
		return new FilterOutputStream(connect.getOutputStream()) {
			@Override
			public void write(int b) throws IOException {
				out.write(b);
				outputData.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				outputData.write(b, off, len);
			}
		};
	}

	/**
	 * Stores the record once per connection, whether getResponseCode, getInputStream or both are
	 * called.
	 */
	private void addFastDbLog() {
		if (!isAddDbLog) {
			isAddDbLog = true;
			// FastLog stores the record only while its debug flag is set. Otherwise this call has
			// no effect, even though the flag above is set.
			log.addFastDbLog(dbLog);
		}
	}

	@Override
	public String toString() {
		return connect.toString();
	}

	public void setDoInput(boolean doinput) {
		connect.setDoInput(doinput);
	}

	public boolean getDoInput() {
		return connect.getDoInput();
	}

	public void setDoOutput(boolean dooutput) {
		connect.setDoOutput(dooutput);
	}

	public boolean getDoOutput() {
		return connect.getDoOutput();
	}

	public void setAllowUserInteraction(boolean allowuserinteraction) {
		connect.setAllowUserInteraction(allowuserinteraction);
	}

	public boolean getAllowUserInteraction() {
		return connect.getAllowUserInteraction();
	}

	public void setUseCaches(boolean usecaches) {
		connect.setUseCaches(usecaches);
	}

	public boolean getUseCaches() {
		return connect.getUseCaches();
	}

	public void setIfModifiedSince(long ifmodifiedsince) {
		connect.setIfModifiedSince(ifmodifiedsince);
	}

	public long getIfModifiedSince() {
		return connect.getIfModifiedSince();
	}

	public boolean getDefaultUseCaches() {
		return connect.getDefaultUseCaches();
	}

	public void setDefaultUseCaches(boolean defaultusecaches) {
		connect.setDefaultUseCaches(defaultusecaches);
	}

	public void setRequestProperty(String key, String value) {
		connect.setRequestProperty(key, value);
	}

	public void addRequestProperty(String key, String value) {
		connect.addRequestProperty(key, value);
	}

	public String getRequestProperty(String key) {
		return connect.getRequestProperty(key);
	}

	public Map<String, List<String>> getRequestProperties() {
		return connect.getRequestProperties();
	}

	/**
	 * Snapshot of the settings taken by getAllProperties and replayed by setAllProperties. They
	 * are package-private, so code in the same package can read them.
	 */
	String requestMethod = null;
	int connectTimeout;
	int readTimeout;
	long modifiedSince;
	boolean allowUser;
	boolean useCaches;
	boolean defUseCaches;
	boolean doInput;
	boolean doOutput;
	boolean followRedirects;
	/**
	 * Taken only on the first getAllProperties call. Null until then, and setAllProperties then
	 * adds no headers.
	 */
	Map<String, List<String>> propMap;
	/**
	 * Non-null only after getOutputStream was called while the connection used the proxy.
	 */
	ByteArrayOutputStream outputData;

	/**
	 * Reads the current settings into the fields. Called on each connecting path, so settings
	 * changed between calls are refreshed, except the request headers.
	 */
	public void getAllProperties() {
		followRedirects = connect.getInstanceFollowRedirects();
		requestMethod = connect.getRequestMethod();
		connectTimeout = connect.getConnectTimeout();
		readTimeout = connect.getReadTimeout();
		doInput = connect.getDoInput();
		doOutput = connect.getDoOutput();
		allowUser = connect.getAllowUserInteraction();
		useCaches = connect.getUseCaches();
		defUseCaches = connect.getDefaultUseCaches();
		modifiedSince = connect.getIfModifiedSince();
		if (propMap == null) {
			propMap = connect.getRequestProperties();
		}
	}

	/**
	 * Replays the snapshot onto the current connection, so it must be called before that
	 * connection is connected. setRequestMethod throws ProtocolException for a method
	 * HttpURLConnection rejects. A kept proxied body is written last, because that connects.
	 */
	public void setAllProperties() throws IOException {
		// The settings are applied before the headers and body, because writing the body connects,
		// and no setter works after that.
		connect.setInstanceFollowRedirects(followRedirects);
		connect.setRequestMethod(requestMethod);
		connect.setConnectTimeout(connectTimeout);
		connect.setReadTimeout(readTimeout);
		connect.setDoInput(doInput);
		connect.setDoOutput(doOutput);
		connect.setAllowUserInteraction(allowUser);
		connect.setUseCaches(useCaches);
		connect.setDefaultUseCaches(defUseCaches);
		connect.setIfModifiedSince(modifiedSince);

		// copy the saved request headers onto the new connection
		if (propMap != null) {
			Iterator<String> iterator = propMap.keySet().iterator();
			while (iterator.hasNext()) {
				String name = iterator.next();
				List<String> valueList = propMap.get(name);
				if (valueList != null) {
					Iterator<String> iter = valueList.iterator();
					while (iter.hasNext()) {
						String value = iter.next();
						// Uses add, not set, so on a new connection each saved value appears once.
						// For example, Accept [a, b] gives two Accept entries.
						connect.addRequestProperty(name, value);
					}
				}

			}
		}
		if (outputData != null) {
			// Copies the whole buffer into the new connection's stream. The stream is not closed
			// here.
			outputData.writeTo(connect.getOutputStream());
		}
	}

}
