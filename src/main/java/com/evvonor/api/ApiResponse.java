/*
 * Wraps an HTTP response from the API. The constructor reads the whole body as UTF-8 and rejects
 * any status other than 200, and asJSONObject parses that stored body each time it is called.
 */
package com.evvonor.api;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API 响应：读取响应体，状态码不是 200 时抛出带状态码的 ApiException
 */
public class ApiResponse {

	private final String body;

	public ApiResponse(HttpResponse response) throws ApiException {
		// Read before the body, so a failure while reading the body still reports the status code.
		int statusCode = response.getStatusLine().getStatusCode();
		try {
			body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			throw new ApiException(e.getMessage(), e, statusCode);
		}
		// The body is already read here, so the error message carries both the status and the
		// server's text.
		if (statusCode != 200) {
			throw new ApiException("HTTP " + statusCode + ": " + body, statusCode);
		}
	}

	public JSONObject asJSONObject() throws ApiException {
		try {
			return new JSONObject(body);
		} catch (JSONException e) {
			throw new ApiException(e.getMessage() + ":" + body, e);
		}
	}
}
