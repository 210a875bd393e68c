/*
 * Wraps Apache DefaultHttpClient so each request goes through a proxy from the SDK's proxy
 * manager, unless the user config filters the target host. When the proxied attempt fails with an
 * IOException, the request falls back to a direct connection. Each raw execute variant clears the
 * client-wide default-proxy parameter, optionally sets it and adds the proxy's request headers,
 * and runs the call. It then hands the response's auth and token headers back to the proxy
 * manager. Results go to FastLog, a debug-mode timing row is stored through addDbLog, and the
 * response-handler overloads funnel into the four raw execute methods before releasing the entity.
 */
package com.evvonor.net;

import android.util.Log;

import com.evvonor.db.FastDbLog;
import com.evvonor.util.DeviceUtils;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * Each raw execute method writes the chosen proxy into the primary client's params and reads it
 * back after the call, and this class does no locking around that sequence.
 */
public class FastHttpClient {
	/**
	 * Primary client for every first attempt; its params hold the per-call proxy and the timeouts
	 * that error logs report.
	 */
	private DefaultHttpClient httpClient;
	/**
	 * Stays null unless the (conman, params) constructor built it; while null, the direct retry
	 * runs on httpClient instead.
	 */
	private DefaultHttpClient httpClientErr;
	private EvvoNor sdk;
	private FastLog log;
	
	/**
	 * If construction throws, the exception is logged and not rethrown, so httpClient keeps null;
	 * this constructor never sets httpClientErr.
	 */
	public FastHttpClient() {
		sdk = EvvoNor.getInstance();
		log = FastLog.getInstance();

		try {
			this.httpClient = new DefaultHttpClient();
		} catch (Exception ex) {
			log.httpErr(FastLog.LOG_OP_STATUS_ERROR_URL_CONNECTION, "New FastHttpClient", "New FastHttpClient():" + ex.getMessage());
		}
	}

	/**
	 * Same handling as the no-argument constructor, with the given params passed to
	 * DefaultHttpClient.
	 */
	public FastHttpClient(HttpParams params) {
		sdk = EvvoNor.getInstance();
		log = FastLog.getInstance();

		try {
			this.httpClient = new DefaultHttpClient(params);
		} catch (Exception ex) {
			log.httpErr(FastLog.LOG_OP_STATUS_ERROR_URL_CONNECTION, "New FastHttpClient(params)", "New FastHttpClient(params):" + ex.getMessage());
		}
	}

	/**
	 * Both clients are built from the same connection manager and params; if either constructor
	 * throws, the error is logged and any field not yet assigned stays null.
	 */
	public FastHttpClient(ClientConnectionManager conman, HttpParams params) {
		sdk = EvvoNor.getInstance();
		log = FastLog.getInstance();

		try {
			this.httpClient = new DefaultHttpClient(conman, params);
			//使用httpClientErr进行后备
			this.httpClientErr = new DefaultHttpClient(conman, params);
		} catch (Exception ex) {
			log.httpErr(FastLog.LOG_OP_STATUS_ERROR_URL_CONNECTION, "New FastHttpClient(conman,params)", "New FastHttpClient(conman,params):" + ex.getMessage());
		}
	}

	/**
	 * Copies every entry of the proxy manager's header map onto the request with addHeader, which
	 * keeps any existing header of the same name; it is called only after a proxy was chosen.
	 */
	private void setRequestHeader(HttpUriRequest request) {
		Map<String, String> header = sdk.proxy.getProxyRequestHeader();
		Iterator<String> iterator = header.keySet().iterator();
		
		while (iterator.hasNext()) {
			String name = iterator.next();
			String value = header.get(name);
			request.addHeader(name, value);
		}
	}
	
	/**
	 * Same copy as the HttpUriRequest overload, for requests sent with an explicit target host.
	 */
	private void setRequestHeader(HttpRequest request) {
		Map<String, String> header = sdk.proxy.getProxyRequestHeader();
		Iterator<String> iterator = header.keySet().iterator();

		while (iterator.hasNext()) {
			String name = iterator.next();
			String value = header.get(name);
			request.addHeader(name, value);
		}
	}
	
	/**
	 * Takes the first auth and first token header of a proxied response; a missing header is
	 * passed on as an empty string.
	 */
	private void setResponseHeader(HttpResponse response) {
		String auth = "";
		String token = "";
		
		Header headerAuth = response.getFirstHeader("auth");
		if (headerAuth != null) {
			auth = headerAuth.getValue();
		}
		
		Header headerToken = response.getFirstHeader("token");
		if (headerToken != null) {
			token = headerToken.getValue();
		}
		
		sdk.proxy.setProxyResponseHeader(auth, token);
	}
	
	/**
	 * Returns the primary client's params, the same object each execute call edits for the proxy
	 * setting.
	 */
	public HttpParams getParams() {
		return httpClient.getParams();
	}

	/**
	 * A direct first attempt that throws an IOException rethrows at once. One that used a proxy
	 * reports that proxy as failed and retries once directly. Only transport errors trigger the
	 * retry: any HTTP status, including an error status, counts as success here.
	 */
	public final HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException {
		HttpResponse response = null;
		HttpEntity entity;
		// Start time for both the stored row and the debug message; it is reset before the direct
		// retry, so the fallback timing excludes the failed attempt.
		long rt = System.currentTimeMillis();
		// Stays null when the host is filtered or no proxy is offered, and this null later decides
		// between rethrowing and retrying.
		HttpHost httpHost = null;
		
		try {
			String host = request.getURI().toURL().getHost();
			// Filtered hosts skip proxy lookup entirely. A proxy parameter left by an earlier call
			// is cleared first, so a request that chooses no proxy goes direct.
			httpClient.getParams().removeParameter("http.route.default-proxy");
			if (sdk.userConfig.isFilterHost(host) == false) {
				httpHost = sdk.proxy.getHttpClientProxy();
				if (httpHost != null) {
					httpClient.getParams().setParameter("http.route.default-proxy", httpHost);
					setRequestHeader(request);
				}
			}
			
			response = httpClient.execute(request);
			// Only proxied calls pass the auth and token headers back to the proxy manager.
			if (httpHost != null) {
				setResponseHeader(response);
			}
			
			entity = response.getEntity();
			
			// A response without an entity, or an entity without a Content-Type header, is logged
			// with an empty content type.
			Header head = entity == null ? null : entity.getContentType();
			String contentType = "";
			if (head != null) {
				contentType = head.getValue();
			}
			
			String proxyStr = "-";
			// This reads the client-wide parameter, which holds only the proxy this request chose.
			HttpHost proxyHost = (HttpHost)httpClient.getParams().getParameter("http.route.default-proxy");
			if (proxyHost != null) {
				proxyStr = proxyHost.toString().substring("http://".length());
			}
			
			// Runs before the debug message, so the stored response time is taken slightly earlier
			// than the elapsed time printed next.
			addDbLog(rt, request.getURI().toURL().toString(), request.getURI().toURL().getHost(), proxyHost, contentType);
			log.httpDebug(FastLog.LOG_OP_STATUS_DEBUG_URL_REQUEST_SUCC, "Url request succ", request.getURI().toURL().toString() + " " + response.getStatusLine().getStatusCode() + " " + (System.currentTimeMillis() - rt) + " " + proxyStr);
		} catch (IOException ex) {
			// Timeouts are read from the primary client's params and logged as connect/read
			// milliseconds, for example 5000/10000, where 0 means no timeout in HttpClient.
			int connectTimeout = HttpConnectionParams.getConnectionTimeout(httpClient.getParams());
			int readTimeout = HttpConnectionParams.getSoTimeout(httpClient.getParams());
			log.httpErr(FastLog.LOG_OP_STATUS_ERROR_URL_REQUEST_ERR, "Url request err", request.getURI().toURL().toString() + " " + ex.getMessage() + " " + connectTimeout + "/" + readTimeout);
			// A direct first attempt has nothing to fall back to, so its exception propagates
			// unchanged.
			if (httpHost == null) {
				throw ex;
			} else {
				// Reports the failing proxy's host name and port to the proxy manager before the
				// retry.
				sdk.proxy.proxyErr(httpHost.getHostName(), httpHost.getPort());
			}
			
			//后端代理连接错误，使用直连
			try {
				rt = System.currentTimeMillis();
				
				// httpClientErr is set only by the (conman, params) constructor, and shares its
				// params with httpClient, so the proxy parameter is removed before either retry.
				// Later calls go direct until a proxy is set again.
				httpClient.getParams().removeParameter("http.route.default-proxy");
				// The same request object is reused, so headers added by setRequestHeader are
				// still on it during the direct attempt.
				if (httpClientErr != null) {
					response = httpClientErr.execute(request);
				} else {
					response = httpClient.execute(request);
				}
				
				entity = response.getEntity();
				
				Header head = entity == null ? null : entity.getContentType();
				String contentType = "";
				if (head != null) {
					contentType = head.getValue();
				}
				
				// Passing a null proxy makes addDbLog store this row as a direct call.
				addDbLog(rt, request.getURI().toURL().toString(), request.getURI().toURL().getHost(), null, contentType);
				// Logged under the src success status with a dash for the proxy, distinct from the
				// first-attempt success status.
				log.httpDebug(FastLog.LOG_OP_STATUS_DEBUG_URL_SRC_REQUEST_SUCC, "Url request src succ", request.getURI().toURL().toString() + " " + response.getStatusLine().getStatusCode() + " " + (System.currentTimeMillis() - rt) + " " + "-");
			} catch (IOException ex1) {
				// The retry failure is logged with the timeout pair read before the retry and then
				// rethrown; the first exception is not propagated.
				log.httpErr(FastLog.LOG_OP_STATUS_ERROR_URL_SRC_REQUEST_ERR, "Url request src err", request.getURI().toURL().toString() + " " + ex1.getMessage() + " " + connectTimeout + "/" + readTimeout);
				throw ex1;
			}
		} catch (Exception ex) {
			// Catches what the IOException handler does not, such as runtime exceptions from the
			// first try block, logs the message to the Android log and rethrows it unchanged.
			// Exceptions thrown inside the IOException handler never reach here.
			Log.e("FastHttpClient", ex.getMessage());
			throw ex;
		}

		return response;
	}

	/**
	 * Same flow as execute(HttpUriRequest), with the context passed to both attempts; runtime
	 * exceptions propagate without the Android log entry.
	 */
	public final HttpResponse execute(HttpUriRequest request, HttpContext context)
			throws IOException, ClientProtocolException {
		HttpResponse response = null;
		HttpEntity entity;
		long rt = System.currentTimeMillis();
		HttpHost httpHost = null;
		
		try {
			String host = request.getURI().toURL().getHost();
			httpClient.getParams().removeParameter("http.route.default-proxy");
			if (sdk.userConfig.isFilterHost(host) == false) {
				httpHost = sdk.proxy.getHttpClientProxy();
				if (httpHost != null) {
					httpClient.getParams().setParameter("http.route.default-proxy", httpHost);
					setRequestHeader(request);
				}
			}
			
			response = httpClient.execute(request, context);
			if (httpHost != null) {
				setResponseHeader(response);
			}
			
			entity = response.getEntity();

			Header head = entity == null ? null : entity.getContentType();
			String contentType = "";
			if (head != null) {
				contentType = head.getValue();
			}
			
			String proxyStr = "-";
			HttpHost proxyHost = (HttpHost)httpClient.getParams().getParameter("http.route.default-proxy");
			if (proxyHost != null) {
				proxyStr = proxyHost.toString().substring("http://".length());
			}

			addDbLog(rt, request.getURI().toURL().toString(), request.getURI().toURL().getHost(), proxyHost, contentType);
			log.httpDebug(FastLog.LOG_OP_STATUS_DEBUG_URL_REQUEST_SUCC, "Url request succ", request.getURI().toURL().toString() + " " + response.getStatusLine().getStatusCode() + " " + (System.currentTimeMillis() - rt) + " " + proxyStr);
		} catch (IOException ex) {
			int connectTimeout = HttpConnectionParams.getConnectionTimeout(httpClient.getParams());
			int readTimeout = HttpConnectionParams.getSoTimeout(httpClient.getParams());
			log.httpErr(FastLog.LOG_OP_STATUS_ERROR_URL_REQUEST_ERR, "Url request err", request.getURI().toURL().toString() + " " + ex.getMessage() + " " + connectTimeout + "/" + readTimeout);
			if (httpHost == null) {
				throw ex;
			} else {
				sdk.proxy.proxyErr(httpHost.getHostName(), httpHost.getPort());
			}

			try {
				rt = System.currentTimeMillis();
				
				httpClient.getParams().removeParameter("http.route.default-proxy");
				if (httpClientErr != null) {
					response = httpClientErr.execute(request, context);
				} else {
					response = httpClient.execute(request, context);
				}

				entity = response.getEntity();

				Header head = entity == null ? null : entity.getContentType();
				String contentType = "";
				if (head != null) {
					contentType = head.getValue();
				}

				addDbLog(rt, request.getURI().toURL().toString(), request.getURI().toURL().getHost(), null, contentType);
				log.httpDebug(FastLog.LOG_OP_STATUS_DEBUG_URL_SRC_REQUEST_SUCC, "Url request src succ", request.getURI().toURL().toString() + " " + response.getStatusLine().getStatusCode() + " " + (System.currentTimeMillis() - rt) + " " + "-");
			} catch (IOException ex1) {
				log.httpErr(FastLog.LOG_OP_STATUS_ERROR_URL_SRC_REQUEST_ERR, "Url request src err", request.getURI().toURL().toString() + " " + ex1.getMessage() + " " + connectTimeout + "/" + readTimeout);
				throw ex1;
			}
		}

		return response;
	}

	/**
	 * The filter check uses the target's host name, and logs use target.toURI(), which gives
	 * scheme, host and port, so the request path is not part of the logged url.
	 */
	public final HttpResponse execute(HttpHost target, HttpRequest request) throws IOException, ClientProtocolException {
		HttpResponse response = null;
		HttpEntity entity;
		long rt = System.currentTimeMillis();
		HttpHost httpHost = null;
		
		try {
			String host = target.getHostName();
			httpClient.getParams().removeParameter("http.route.default-proxy");
			if (sdk.userConfig.isFilterHost(host) == false) {
				httpHost = sdk.proxy.getHttpClientProxy();
				if (httpHost != null) {
					httpClient.getParams().setParameter("http.route.default-proxy", httpHost);
					setRequestHeader(request);
				}
			}
			
			response = httpClient.execute(target, request);
			if (httpHost != null) {
				setResponseHeader(response);
			}
			
			entity = response.getEntity();

			Header head = entity == null ? null : entity.getContentType();
			String contentType="";
			if(head != null) {
				contentType=head.getValue();
			}
			
			String proxyStr = "-";
			HttpHost proxyHost = (HttpHost)httpClient.getParams().getParameter("http.route.default-proxy");
			if (proxyHost != null) {
				proxyStr = proxyHost.toString().substring("http://".length());
			}
			
			addDbLog(rt, target.toURI().toString(), target.getHostName(), proxyHost, contentType);
			log.httpDebug(FastLog.LOG_OP_STATUS_DEBUG_URL_REQUEST_SUCC, "Url request succ", target.toURI().toString() + " " + response.getStatusLine().getStatusCode() + " " + (System.currentTimeMillis() - rt) + " " + proxyStr);
		} catch (IOException ex) {
			int connectTimeout = HttpConnectionParams.getConnectionTimeout(httpClient.getParams());
			int readTimeout = HttpConnectionParams.getSoTimeout(httpClient.getParams());
			log.httpErr(FastLog.LOG_OP_STATUS_ERROR_URL_REQUEST_ERR, "Url request err", target.toURI().toString() + " " + ex.getMessage() + " " + connectTimeout + "/" + readTimeout);
			if (httpHost == null) {
				throw ex;
			} else {
				sdk.proxy.proxyErr(httpHost.getHostName(), httpHost.getPort());
			}
			
			//后端代理连接错误，使用直连
			try {
				rt = System.currentTimeMillis();
				
				httpClient.getParams().removeParameter("http.route.default-proxy");
				if (httpClientErr != null) {
					response = httpClientErr.execute(target, request);
				} else {
					response = httpClient.execute(target, request);
				}

				entity = response.getEntity();
				
				Header head = entity == null ? null : entity.getContentType();
				String contentType = "";
				if (head != null) {
					contentType = head.getValue();
				}

				addDbLog(rt, target.toURI().toString(), target.getHostName(), null, contentType);
				log.httpDebug(FastLog.LOG_OP_STATUS_DEBUG_URL_SRC_REQUEST_SUCC, "Url request src succ", target.toURI().toString() + " " + response.getStatusLine().getStatusCode() + " " + (System.currentTimeMillis() - rt) + " " + "-");
			} catch (IOException ex1) {
				log.httpErr(FastLog.LOG_OP_STATUS_ERROR_URL_SRC_REQUEST_ERR, "Url request src err", target.toURI().toString() + " " + ex1.getMessage() + " " + connectTimeout + "/" + readTimeout);
				throw ex1;
			}
		}

		return response;
	}

	/**
	 * Same flow as the target overload, passing the context to both the proxied and the direct
	 * attempt.
	 */
	public final HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException, ClientProtocolException {
		HttpResponse response = null;
		HttpEntity entity;
		long rt = System.currentTimeMillis();
		HttpHost httpHost = null;
		
		try {
			String host = target.getHostName();
			httpClient.getParams().removeParameter("http.route.default-proxy");
			if (sdk.userConfig.isFilterHost(host) == false) {
				httpHost = sdk.proxy.getHttpClientProxy();
				if (httpHost != null) {
					httpClient.getParams().setParameter("http.route.default-proxy", httpHost);
					setRequestHeader(request);
				}
			}
			
			response = httpClient.execute(target, request, context);
			if (httpHost != null) {
				setResponseHeader(response);
			}
			
			entity = response.getEntity();

			Header head = entity == null ? null : entity.getContentType();
			String contentType="";
			if (head != null) {
				contentType=head.getValue();
			}
			
			String proxyStr = "-";
			HttpHost proxyHost = (HttpHost)httpClient.getParams().getParameter("http.route.default-proxy");
			if (proxyHost != null) {
				proxyStr = proxyHost.toString().substring("http://".length());
			}
			
			addDbLog(rt, target.toURI().toString(), target.getHostName(), proxyHost, contentType);
			log.httpDebug(FastLog.LOG_OP_STATUS_DEBUG_URL_REQUEST_SUCC, "Url request succ", target.toURI().toString() + " " + response.getStatusLine().getStatusCode() + " " + (System.currentTimeMillis() - rt) + " " + proxyStr);
		} catch (IOException ex) {
			int connectTimeout = HttpConnectionParams.getConnectionTimeout(httpClient.getParams());
			int readTimeout = HttpConnectionParams.getSoTimeout(httpClient.getParams());
			log.httpErr(FastLog.LOG_OP_STATUS_ERROR_URL_REQUEST_ERR, "Url request err", target.toURI().toString() + " " + ex.getMessage() + " " + connectTimeout + "/" + readTimeout);
			if (httpHost == null) {
				throw ex;
			} else {
				sdk.proxy.proxyErr(httpHost.getHostName(), httpHost.getPort());
			}
			
			//后端代理连接错误，使用直连
			try {
				rt = System.currentTimeMillis();
				
				httpClient.getParams().removeParameter("http.route.default-proxy");
				if (httpClientErr != null) {
					response = httpClientErr.execute(target, request, context);
				} else {
					response = httpClient.execute(target, request, context);
				}
				
				entity = response.getEntity();
				Header head = entity == null ? null : entity.getContentType();
				String contentType = "";
				if (head != null) {
					contentType = head.getValue();
				}

				addDbLog(rt, target.toURI().toString(), target.getHostName(), null, contentType);
				log.httpDebug(FastLog.LOG_OP_STATUS_DEBUG_URL_SRC_REQUEST_SUCC, "Url request src succ", target.toURI().toString() + " " + response.getStatusLine().getStatusCode() + " " + (System.currentTimeMillis() - rt) + " " + "-");
			} catch (IOException ex1) {
				log.httpErr(FastLog.LOG_OP_STATUS_ERROR_URL_SRC_REQUEST_ERR, "Url request src err", target.toURI().toString() + " " + ex1.getMessage() + " " + connectTimeout + "/" + readTimeout);
				throw ex1;
			}
		}

		return response;
	}

	/**
	 * Delegates with null target and context, which routes to execute(HttpUriRequest) and its
	 * proxy fallback.
	 */
	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler) throws IOException,
			ClientProtocolException {
		return execute(null, request, responseHandler, null);
	}

	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException, ClientProtocolException {
		return execute(null, request, responseHandler, context);
	}

	/**
	 * Delegates with a null context, which routes to execute(HttpHost, HttpRequest).
	 */
	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler)
			throws IOException, ClientProtocolException {
		return execute(target, request, responseHandler, null);
	}

	/**
	 * Picks one of the four raw execute methods by which of target and context are null. With a
	 * null target the request must be an HttpUriRequest, or the cast throws ClassCastException.
	 * Proxy choice and direct fallback therefore apply here too, and the handler only sees the
	 * final response.
	 */
	public <T> T execute(HttpHost target, HttpRequest request,
			ResponseHandler<? extends T> responseHandler,
			HttpContext context) throws IOException, ClientProtocolException {
		if (responseHandler == null) {
			throw new IllegalArgumentException(
					"Response handler must not be null.");
		}

		HttpResponse response = null;
		if(target == null && context == null) { 
			response = execute((HttpUriRequest)request); 
		} else if (target == null) {
			response = execute((HttpUriRequest)request, context); 
		} else if (context == null) {
			response = execute(target, request); 
		} else {
			response = execute(target, request, context); 
		}

		T result = null;
		try {
			result = responseHandler.handleResponse(response);
		} catch (Throwable t) {
			// Consuming the entity releases the underlying connection even when the handler fails.
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (Throwable t2) {
					// ignored, the original error is rethrown below
				}
			}
			// Errors, runtime exceptions and IOExceptions are rethrown as they are; any other
			// checked throwable is wrapped in UndeclaredThrowableException, since this method
			// cannot declare it.
			if (t instanceof Error) {
				throw (Error) t;
			} else if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			} else if (t instanceof IOException) {
				throw (IOException) t;
			} else {
				throw new UndeclaredThrowableException(t);
			}
		}

		// On success the entity is consumed after the handler has read it; an IOException from
		// this step propagates even though a result was produced.
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			entity.consumeContent();
		}

		return result;
	}

	/**
	 * Returns only the primary client's manager; with the two-argument constructor, the fallback
	 * client uses this same manager.
	 */
	public ClientConnectionManager getConnectionManager() {
		return httpClient.getConnectionManager();
	}
	
	/**
	 * Writes a row only when the debug flag is set. The response time is measured from startTime up
	 * to this call, after headers and content type were read.
	 */
	private void addDbLog(long startTime, String url, String domain, HttpHost httpHost, String contentType) {
		if (log.getDebugFlag() == FastLog.LOG_DEBUG_FLAG_DEBUG) {
			// Measured here, after headers and content type were read, so a start at 1000 and this
			// line at 1134 stores 134 ms.
			long responseTime = System.currentTimeMillis() - startTime;
			FastDbLog dbLog = new FastDbLog();
			dbLog.setCreateTime(startTime);
			dbLog.setHost(httpHost == null ? "1.1.1.1" : httpHost.getHostName());
			dbLog.setPort(httpHost == null ? -1 : httpHost.getPort());
			dbLog.setType(httpHost == null ? 0 : 1);
			dbLog.setResponseTime(responseTime);
			dbLog.setUrl(url);
			dbLog.setDomain(domain);
			// DEVICE_NETWORK must hold a decimal integer string, otherwise parseInt throws
			// NumberFormatException out of the execute call.
			dbLog.setNetType(Integer.parseInt(DeviceUtils.DEVICE_NETWORK));
			dbLog.setContentTypeStr(contentType);
			log.addFastDbLog(dbLog);
		}
	}
}
