/*
 * Shared JUnit base run under Robolectric. Before each test it starts ApiServiceStub and
 * ProxyStub, both registered with the same app, plus a page server on loopback, and points the
 * process-wide SDK singleton at them; after each test it stops them all. Helpers start the SDK,
 * fetch through either client, find the statistics WebView and poll for a condition.
 */
package com.evvonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evvonor.config.AppConfig;
import com.evvonor.net.EvvoNor;
import com.evvonor.net.FastHttpClient;
import com.evvonor.net.FastHttpURLConnection;
import com.evvonor.net.FastLog;
import com.evvonor.net.FastLogActivity;
import com.evvonor.net.FastProxy;
import com.evvonor.stubs.ApiServiceStub;
import com.evvonor.stubs.ProxyStub;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the API and proxy stand-ins and a small page on loopback, and gives each test a fresh
 * FastProxy and AppConfig (the SDK's singletons outlive a test).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

	protected static final String APP_ID = "app-1";
	protected static final String APP_KEY = "key-1";
	protected static final String PAGE = "hello from the page";

	protected Application context;
	/**
	 * The singleton is shared by every test in the process, which is why its parts are reset
	 * before each test.
	 */
	protected EvvoNor sdk = EvvoNor.getInstance();
	protected ApiServiceStub api;
	protected ProxyStub proxy;
	protected HttpServer origin;
	protected String pageUrl;

	@Before
	public void startStandIns() throws Exception {
		context = RuntimeEnvironment.getApplication();
		api = new ApiServiceStub();
		api.addApp(APP_ID, APP_KEY, context.getPackageName());
		proxy = new ProxyStub("127.0.0.1");
		proxy.addApp(APP_ID, APP_KEY, context.getPackageName());
		// By default the service lists exactly this one proxy; tests replace the list before
		// calling startSdk.
		api.proxies = new String[] { proxy.getHostPort() };
		// Port 0 gives an unused port, and pageUrl is built from the one assigned.
		origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/page", exchange -> {
			// the page, then whatever body the request carried
			byte[] body;
			try (InputStream in = exchange.getRequestBody()) {
				body = (PAGE + new String(in.readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			}
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
			// The exact byte count is given, so the response goes out with a fixed Content-Length.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		origin.start();
		pageUrl = "http://127.0.0.1:" + origin.getAddress().getPort() + "/page";
		sdk.proxy.stopProxy();
		sdk.proxy = new FastProxy();
		sdk.appConfig = new AppConfig();
		// Each test's ApiServiceStub listens on a new port, so the base URL is set every time.
		sdk.api.setBaseURL(api.getBaseURL());
		// Turns off debug logging left on by an earlier test.
		FastLog.getInstance().setDebugFlag(FastLog.LOG_DEBUG_FLAG_NORMAL);
	}

	@After
	public void stopStandIns() throws Exception {
		// The SDK's proxy is stopped first, before the servers it talks to go away.
		sdk.proxy.stopProxy();
		api.stop();
		proxy.stop();
		origin.stop(0);
	}

	/** The app's start, then a wait until a proxy is chosen. */
	protected void startSdk() throws Exception {
		sdk.init(context, APP_ID, APP_KEY);
		waitFor(() -> !"-".equals(sdk.getProxyStr()));
	}

	protected static String fetchByUrlConnection(String url) throws Exception {
		FastHttpURLConnection connection = new FastHttpURLConnection(new URL(url));
		// A non-200 answer fails here with its status.
		assertEquals(200, connection.getResponseCode());
		return read(connection.getInputStream());
	}

	protected static String read(InputStream in) throws IOException {
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	protected static String fetchByHttpClient(String url) throws Exception {
		return EntityUtils.toString(new FastHttpClient().execute(new HttpGet(url)).getEntity());
	}

	/** The WebView FastLogActivity puts in its layout. */
	protected static WebView webViewOf(FastLogActivity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Relies on the activity's layout: the content view's first child is a ViewGroup whose
		// first child is the WebView.
		return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 100 checks 50 ms apart, about 5 seconds. The assertion checks once more, so a
		// condition met at the last moment still passes.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue("condition not met in 5 s", condition.getAsBoolean());
	}
}
