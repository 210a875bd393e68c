/*
 * Sends HTTP requests to a configurable base URL and wraps every failure in ApiException.
 * getProxyList builds a GET query through createParams and encodeParameters, runs it on the shared
 * HttpClient, and turns the ApiResponse into a ProxyList. uploadLog reads a file into a FormFile
 * and sends a hand-built multipart body over a separate HttpURLConnection. Both calls add a
 * six-digit random value "rd" and a "code" computed from it and the app credentials. setBaseURL
 * must be called before these methods if the default base is not wanted.
 */
package com.evvonor.api;

import android.util.Log;

import com.evvonor.api.data.ProxyList;
import com.evvonor.net.FastLog;
import com.evvonor.util.Md5;
import com.evvonor.util.StringUtils;
import com.evvonor.util.ThreadLog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.james.mime4j.util.CharsetUtil;

/**
 * API网络连接访问类
 */
public class EvvoNorApi implements Serializable{
	public static final String TAG = "EvvoNorApi";
	private static final long serialVersionUID = -1486360080128882436L;
	private static final String API_VERSION = "1.1";
	private static final int CONNECTION_TIMEOUT_MS = 10 * 1000;
	private static final int SOCKET_TIMEOUT_MS = 10 * 1000;
	/**
	 * The request paths are appended directly to this value and start with "/", so the base should
	 * not end with a slash.
	 */
	private String baseURL = "http://api.service.example";
	/**
	 * Shared by get and the File-based post; the FormFile-based post opens its own
	 * HttpURLConnection instead.
	 */
	HttpClient httpClient;
	FastLog log = FastLog.getInstance();
	/**
	 * 构造
	 */
	public EvvoNorApi() {
		//httpClient,连接网络对象
		httpClient = new DefaultHttpClient();
		// Both limits are 10 000 ms, one for connecting and one for waiting on socket reads.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), CONNECTION_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), SOCKET_TIMEOUT_MS);
	}
	
	/**
	 * 设置API服务地址
	 */
	public void setBaseURL(String baseURL) {
		this.baseURL = baseURL;
	}
	
	/**
	 * GET请求，无参数
	 * @param url
	 * @return responseBody
	 * @throws ApiException
	 */
	protected ApiResponse get(String url) throws ApiException{
		// Any failure, including a malformed URL, is rethrown as ApiException with the cause's
		// message; the status code stays -1.
		try {
			HttpGet get = new HttpGet(url);
			//获取网络连接响应对象
			HttpResponse response = httpClient.execute(get);
			return new ApiResponse(response);
		} catch (Exception e) {
			throw new ApiException(e.getMessage(), e);
		}
	}
	
	/**
	 * GET请求，有参数
	 * @param url
	 * @return responseBody
	 * @throws ApiException
	 */
	protected ApiResponse get(String url, ArrayList<BasicNameValuePair> params ) throws ApiException{
		try {
			
			// Null or empty params leave the URL unchanged. Otherwise the query is added after
			// "?", which assumes url does not already carry a query string.
			if(params != null && params.size() > 0){
				//连接加参数
				url += "?" + encodeParameters(params);
			}
			HttpGet get = new HttpGet(url);
			log.debug(FastLog.OPERATION_TYPE_PROXY, FastLog.LOG_OP_STATUS_DEBUG_PROXY_INIT, TAG,
					"EvvoNorApiurl is " + url, true);
			HttpResponse response = httpClient.execute(get);
			return new ApiResponse(response);
		} catch (Exception e) {
			throw new ApiException(e.getMessage(), e);
		}
	}
	
	/**
	 * POST请求，有参数
	 * @param url
	 * @return responseBody
	 * @throws ApiException
	 */
	protected ApiResponse post(String url, ArrayList<BasicNameValuePair> params, File file) throws ApiException{
		try {
			HttpResponse response = null;
			// A malformed url raises URISyntaxException, which ends up in the last catch.
			HttpPost post = new HttpPost(new URI(url));
			
			//实体用于输送POST参数
			HttpEntity entity = null;
			
			//关闭 Expect: 100-continue
			post.getParams().setBooleanParameter("http.protocol.expect-continue", false);
			
			// A file takes precedence: params then become UTF-8 string parts beside the file part
			// named "fn". Without a file, params are form-url-encoded. When both are null the
			// request is sent with no entity.
			if (file != null) {
			    //新建MultipartEntity,参数1:文件控件名称，参数2：文件参数
				entity = createMultipartEntity("fn", file, params);
				//指定POST正文参数
			    post.setEntity(entity);
			} else if (params != null) {
				entity = new UrlEncodedFormEntity(params, "UTF-8"); 
			}
			post.setEntity(entity);
			
			//设置连接超时
			setupHTTPConnectionParams(post);
			response = httpClient.execute(post);
			return new ApiResponse(response);
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.getMessage(), e);
			throw new ApiException(e.getMessage(), e);
		} catch (IOException ioe) {
			throw new ApiException(ioe.getMessage(), ioe);
		} catch (Exception e) {
			throw new ApiException(e.getMessage(), e);
		} 
	}
	
	/**
	 * 使用http post上传文件
	 */
	public boolean post(String actionUrl, ArrayList<BasicNameValuePair> params,
            FormFile[] files) throws ApiException {
		try {
	        // Each part is introduced by "--" plus this boundary, and the body ends with "--" plus
	        // the boundary plus "--", so the header and body must use the same string.
	        String BOUNDARY = "---------7d4a6d158c9"; // 数据分隔线
	        String MULTIPART_FORM_DATA = "multipart/form-data";
	 
	        URL url = new URL(actionUrl);
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        conn.setDoInput(true);// 允许输入
	        conn.setDoOutput(true);// 允许输出
	        conn.setUseCaches(false);
	        conn.setConnectTimeout(CONNECTION_TIMEOUT_MS);
	        conn.setReadTimeout(SOCKET_TIMEOUT_MS);
	        // 使用POST方法
	        conn.setRequestMethod("POST");
	        
	        conn.setRequestProperty("Connection", "Keep-Alive");
	        conn.setRequestProperty("Charset", "UTF-8");
	        conn.setRequestProperty("User-Agent", "flashapp/1.3 speedit CFNetwork/548.0.4 Darwin/11.0.0");
	        
	        conn.setRequestProperty("Content-Type", MULTIPART_FORM_DATA
	                + "; boundary=" + BOUNDARY);
	 
	        StringBuilder sb = new StringBuilder();
	        
	        //上传的表单参数部分
	        for (BasicNameValuePair item : params) {// 构建表单字段内容
	            // Each field becomes one part: delimiter line, Content-Disposition header, blank
	            // line, value, CRLF. A null params list throws NullPointerException here, which
	            // the outer catch turns into ApiException.
	            sb.append("--");    // 必须多两道线
	            sb.append(BOUNDARY);
	            sb.append("\r\n");
	            sb.append("Content-Disposition: form-data; name=\"" + item.getName()
	                    + "\"\r\n\r\n");
	            sb.append(item.getValue());
	            sb.append("\r\n");
	        }
	 
	        DataOutputStream outStream = new DataOutputStream(conn
	                .getOutputStream());
	        // String.getBytes() with no argument uses the platform default charset, not the UTF-8
	        // named in the header.
	        outStream.write(sb.toString().getBytes());// 发送表单字段数据
	 
	        // 上传的文件部分
	        if (files != null)
	            for (FormFile file : files) {//循环遍历上传文件
	                // Null entries are skipped. uploadLog passes an array holding null when it has
	                // no file, so only the form fields and the closing delimiter are sent.
	                if (file == null) {
	                    continue;
	                }
	                StringBuilder split = new StringBuilder();
	                split.append("--");
	                split.append(BOUNDARY);
	                split.append("\r\n");
	                split.append("Content-Disposition: form-data;name=\"" + file.getFormName()
	                        + "\";filename=\"" + file.getFileName() + "\"\r\n");
	                split.append("Content-Type: " + file.getContentType()
	                        + "\r\n\r\n");
	                outStream.write(split.toString().getBytes());
	                outStream.write(file.getData(), 0, file.getData().length);
	                outStream.write("\r\n".getBytes());
	            }
	 
	        // The closing delimiter has a trailing "--"; without it the server cannot tell the
	        // multipart body has ended.
	        byte[] end_data = ("--" + BOUNDARY + "--\r\n").getBytes();// 数据结束标志
	 
	        outStream.write(end_data);
	        outStream.flush();
	 
	        // Reading the response code completes the request. Any status other than 200 throws,
	        // and the outer catch rewraps that exception, so the caller gets an ApiException with
	        // this message as its cause.
	        int responseCode = conn.getResponseCode();
	        if (responseCode != 200){
	        	conn.disconnect();
	        	throw new ApiException("请求url失败");
	        }
	        		
	        outStream.close();
	        conn.disconnect();
	        // The method either returns true or throws; it never returns false.
	        return true;
		} catch (Exception e) {
			throw new ApiException(e.getMessage(), e);
		} 
    }
	
	/**
	 * 创建一个多种数据的实体对象，图片实体，或者字符串参数实体对象
	 * @param filename
	 * @param file
	 * @param postParams
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private MultipartEntity createMultipartEntity(String filename,
			File file, ArrayList<BasicNameValuePair> postParams) throws UnsupportedEncodingException {
		
		//新建MultipartEntity 保持文件的参数名，和文件内容
		MultipartEntity entity = new MultipartEntity();
		// When file is null, only the string parts are added.
		if(file!=null){
			entity.addPart(filename, new FileBody(file));
		}
		
		//字符串参数实体对象
		if (postParams != null) {
			for (BasicNameValuePair item : postParams) {
				StringBody stringBody = new StringBody(item.getValue() , CharsetUtil.getCharset("UTF-8"));
				entity.addPart(item.getName(),stringBody);
			}
		}
		return entity;
	}
	
	/**
	 * 设置连接超时和HTTP参数
	 */
	private void setupHTTPConnectionParams(HttpUriRequest request) {
		//连接超时
		HttpConnectionParams.setConnectionTimeout(request.getParams(), CONNECTION_TIMEOUT_MS);
		// Set the default socket timeout (SO_TIMEOUT)
		HttpConnectionParams.setSoTimeout(request.getParams(), SOCKET_TIMEOUT_MS);
		// Asks the server for gzip or deflate encoding; ApiResponse receives the response as is.
		request.addHeader("Accept-Encoding", "gzip, deflate");
	}
	
	/**
	 * 创建请求参数
	 *  (参数===》url地址)
	 * @param nameValuePair
	 * @return
	 */
	public ArrayList<BasicNameValuePair> createParams(BasicNameValuePair... nameValuePair) {
		// Keeps argument order and includes null entries; no arguments give an empty list.
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		for (BasicNameValuePair param : nameValuePair) {
			params.add(param);
		}
		return params;
	} 
	
	/**
	 * 请求参数按UTF-8编码
	 * @param params
	 * @return
	 * @throws ApiException
	 */
	private String encodeParameters(ArrayList<BasicNameValuePair> params) throws ApiException {
		boolean isMore = false;
		StringBuffer buf = new StringBuffer();
		for (int j = 0; j < params.size(); j++) {
			// Null pairs and pairs with empty values are dropped, and isMore puts "&" only between
			// emitted pairs. For example, a=1, b="" and c=2 give "a=1&c=2".
			if(params.get(j) == null || StringUtils.isEmpty(params.get(j).getValue())){
				continue;
			}
			if (isMore) {
				buf.append("&");
			} else {
				isMore=true;
			}
			try {
				if (!StringUtils.isEmpty(params.get(j).getValue())) {
					buf.append(URLEncoder.encode(params.get(j).getName(), "UTF-8"))
					.append("=").append(URLEncoder.encode(params.get(j).getValue(), "UTF-8"));
				}
			} catch (UnsupportedEncodingException neverHappen) {
				// Every Java platform must support UTF-8, so this only converts the checked
				// exception.
				throw new ApiException(neverHappen.getMessage(), neverHappen);
			}
		}
		return buf.toString();
	}

	/**
	 * 根据条件获得代理主机列表和端口信息
	 * @param appId
	 * @param appKey
	 * @param mnc
	 * @param mcc
	 * @param nt
	 * @param deviceId
	 * @param platform
	 * @param osver
	 * @param packageName
	 * @param sdkver
	 * @return ProxyList
	 * @throws ApiException
	 */
	public ProxyList getProxyList(String appId,String appKey, String mnc, String mcc, String nt, 
			String deviceId, String platform, String osver, String packageName, String sdkver) throws ApiException{
		// The same rd is sent as a parameter and folded into "code", so the receiver can recompute
		// the code from the values it gets.
		String rd = getRandom(6);
		// Parameters with empty values are dropped from the query by encodeParameters, but
		// getValidateCode still uses the raw values.
		ApiResponse response = get(baseURL + "/api/p/getProxyList.json", 
				createParams(new BasicNameValuePair("deviceId", deviceId), 
						new BasicNameValuePair("mnc", mnc), new BasicNameValuePair("mcc", mcc), new BasicNameValuePair("nt", nt), 
						new BasicNameValuePair("platform", platform), new BasicNameValuePair("os", osver), 
						new BasicNameValuePair("packageId", packageName), new BasicNameValuePair("appId", appId), 
						new BasicNameValuePair("sdkVer", sdkver), new BasicNameValuePair("rd", rd), 
						new BasicNameValuePair("v", API_VERSION), 
						new BasicNameValuePair("code", getValidateCode(rd, appId, appKey, packageName, deviceId))));
		return new ProxyList(response);
	}
	
	/**
	 * 上传日志
	 * @param appId
	 * @param appKey
	 * @param mnc
	 * @param mcc
	 * @param nt
	 * @param deviceId
	 * @param platform
	 * @param osver
	 * @param packageName
	 * @param sdkver
	 * @param deviceName
	 * @param appver
	 * @param fn
	 * @return
	 * @throws ApiException
	 */
	public boolean uploadLog(String appId,String appKey, String mnc, String mcc, String nt, 
			String deviceId, String platform, String osver, String packageName, 
			String sdkver, String deviceName, String appver, File fn) throws ApiException{
		String rd = getRandom(6);
		FormFile file = null;
		if(fn!=null){
			// The whole log file is read into memory and sent under the form field "fn".
			file = new FormFile(fn.getName(), ThreadLog.getBytesFromFile(fn), "fn", null);
		}
		// "_method" is sent both in the URL query and as a multipart field.
		return post(baseURL + "/log?_method=collectsdk", 
				createParams(new BasicNameValuePair("_method", "collectsdk"), 
						new BasicNameValuePair("deviceId", deviceId), 
						new BasicNameValuePair("mnc", mnc), new BasicNameValuePair("mcc", mcc), new BasicNameValuePair("nt", nt), 
						new BasicNameValuePair("platform", platform), new BasicNameValuePair("os", osver), 
						new BasicNameValuePair("packageId", packageName), new BasicNameValuePair("appId", appId), 
						new BasicNameValuePair("sdkVer", sdkver), new BasicNameValuePair("rd", rd), 
						new BasicNameValuePair("dn", deviceName), 
						new BasicNameValuePair("appver", appver), 
						new BasicNameValuePair("v", API_VERSION), 
						new BasicNameValuePair("code", getValidateCode(rd, appId, appKey, packageName, deviceId))), 
						new FormFile[]{file});
	}
	
	/**
	 * 随机数
	 * @param len
	 * @return
	 */
	private String getRandom(int len) {
		StringBuilder sb = new StringBuilder();
		SecureRandom ran = new SecureRandom();
		int temp;
		// Each digit is 0–9, except that a first draw of 0 becomes 1. The result always has len
		// digits with no leading zero; with len 6 a draw of 0,4,4,0,7,2 gives "144072".
		for (int i = 0; i < len; i++) {
			temp = ran.nextInt(10);
			if(i==0 && temp==0){
				temp = temp+1;
			}
			sb.append(temp);
		}
		return sb.toString();
	}
	
	/**
	 * 产生验证字符串
	 * @param random
	 * @param appId
	 * @param appKey
	 * @param packageId
	 * @param deviceId
	 * @return
	 */
	private String getValidateCode(String random, String appId,
			String appKey, String packageId, String deviceId) {
		// Concatenates appId, appKey, packageId, deviceId and random in that order, and hashes the
		// result with Md5.md5. Null inputs contribute the text "null". For example, "a", "k", "p",
		// "d" and "123456" hash "akpd123456".
		return Md5.md5(new StringBuilder(String.valueOf(appId)).append(appKey).append(packageId).append(deviceId).append(random).toString());
	}
}
