package com.evvonor.stubs;

import com.evvonor.util.Md5;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's API service, on a loopback port, for tests and the example.
 * GET /api/p/getProxyList.json answers the proxy list and settings that whoever started it gives;
 * POST /log?_method=collectsdk stores the uploaded log file. Both check the validation code
 * md5(appId + appKey + package + deviceId + rd) against the registered apps.
 */
public class ApiServiceStub {

	/** appId -> {appKey, package} */
	private final Map<String, String[]> apps = new ConcurrentHashMap<String, String[]>();
	private final HttpServer server;

	/** "host:port" entries */
	public volatile String[] proxies = new String[0];
	public volatile int debug = 0;
	public volatile int nextTime = 1200;
	public volatile int wifiEnabled = 1;
	public volatile int wifiCompressed = 1;
	public volatile int cellularEnabled = 1;
	public volatile int cellularCompressed = 1;
	/** "a.com;b.com" */
	public volatile String deniedDomains = "";
	/** "1", or "-1" (pause) or "0" (stop) */
	public volatile String stateCode = "1";
	/** where an uploaded log file is stored */
	public volatile File logStore;
	public final AtomicInteger proxyListRequests = new AtomicInteger();
	public final AtomicInteger logRequests = new AtomicInteger();

	public ApiServiceStub() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/p/getProxyList.json", this::proxyList);
		server.createContext("/log", this::log);
		server.start();
	}

	public String getBaseURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void addApp(String appId, String appKey, String packageId) {
		apps.put(appId, new String[] { appKey, packageId });
	}

	public void stop() {
		server.stop(0);
	}

	private boolean valid(Map<String, String> params) {
		String[] app = apps.get(value(params, "appId"));
		return app != null && Md5.md5(value(params, "appId") + app[0] + app[1] + value(params, "deviceId")
				+ value(params, "rd")).equals(params.get("code"));
	}

	private static String value(Map<String, String> params, String name) {
		String value = params.get(name);
		return value == null ? "" : value;
	}

	private void proxyList(HttpExchange exchange) throws IOException {
		proxyListRequests.incrementAndGet();
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		JSONObject json = new JSONObject();
		try {
			if (!valid(params)) {
				json.put("code", "0").put("errMsg", "invalid app or code");
			} else if (!"1".equals(stateCode)) {
				json.put("code", stateCode).put("errMsg", "-1".equals(stateCode) ? "paused" : "stopped");
			} else {
				JSONObject app = new JSONObject().put("wifienabled", wifiEnabled).put("wificompressed", wifiCompressed)
						.put("cellularenabled", cellularEnabled).put("cellularcompressed", cellularCompressed)
						.put("denied_domains", deniedDomains);
				json.put("code", "1").put("devId", value(params, "deviceId")).put("pkgname", apps.get(params.get("appId"))[1])
						.put("debug", debug).put("nextTime", nextTime).put("proxy", new JSONArray(proxies)).put("app", app);
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		send(exchange, 200, json.toString());
	}

	/**
	 * multipart/form-data: form fields and the "fn" file part
	 */
	private void log(HttpExchange exchange) throws IOException {
		logRequests.incrementAndGet();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Matcher boundary = Pattern.compile("boundary=(.+)").matcher(type == null ? "" : type);
		Map<String, String> params = new HashMap<String, String>();
		byte[] file = null;
		if (boundary.find()) {
			Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"");
			for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
				int headEnd = part.indexOf("\r\n\r\n");
				Matcher m = name.matcher(headEnd < 0 ? "" : part.substring(0, headEnd));
				if (m.find() && part.endsWith("\r\n")) {
					String content = part.substring(headEnd + 4, part.length() - 2);
					if (m.group(1).equals("fn")) {
						file = content.getBytes(StandardCharsets.ISO_8859_1);
					} else {
						params.put(m.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
					}
				}
			}
		}
		if (!valid(params)) {
			send(exchange, 403, "invalid app or code");
			return;
		}
		if (file != null && logStore != null) {
			Files.write(logStore.toPath(), file);
		}
		send(exchange, 200, "ok");
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
