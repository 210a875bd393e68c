/*
 * Tests how requests made through FastHttpURLConnection and FastHttpClient are routed. They go
 * through the proxy with an authenticate-then-token handshake, or directly for denied hosts or
 * when user settings turn acceleration off. When the current proxy fails, the request is retried
 * directly and the SDK fails over to the next proxy. ProxyStub records each proxied request's
 * headers, which the assertions read.
 */
package com.evvonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evvonor.config.UserConfig;
import com.evvonor.net.FastHttpClient;
import com.evvonor.net.FastHttpURLConnection;
import com.evvonor.stubs.ProxyStub;
import com.evvonor.util.DeviceUtils;
import com.evvonor.util.Md5;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class RequestTest extends SdkTestBase {

	private void assertAuthThenToken() {
		// The handshake: the first proxied request must authenticate, and every later one must
		// present the token it got back.
		Map<String, String> first = proxy.requests.get(0);
		Map<String, String> second = proxy.requests.get(1);
		assertEquals("1", first.get("cmd"));
		// The auth code is the MD5 of app ID, package name and app key run together, here
		// md5("app-1" + package + "key-1").
		assertEquals(Md5.md5(APP_ID + context.getPackageName() + APP_KEY), first.get("code"));
		assertEquals(pageUrl, first.get("url"));
		assertEquals("2", second.get("cmd"));
		assertFalse(second.get("token").isEmpty());
		assertTrue(sdk.proxy.hasProxyToken());
	}

	@Test
	public void urlConnectionGoesThroughTheProxy() throws Exception {
		startSdk();
		assertEquals(PAGE, fetchByUrlConnection(pageUrl));
		// Two fetches make exactly two proxy requests: one authenticating and one using the token.
		assertEquals(PAGE, fetchByUrlConnection(pageUrl));
		assertEquals(2, proxy.requests.size());
		assertAuthThenToken();
	}

	@Test
	public void httpClientGoesThroughTheProxyForEachOverload() throws Exception {
		startSdk();
		FastHttpClient client = new FastHttpClient();
		assertEquals(PAGE, EntityUtils.toString(client.execute(new HttpGet(pageUrl)).getEntity()));
		HttpHost target = new HttpHost("127.0.0.1", origin.getAddress().getPort());
		// The overload taking a host and a request is routed the same way as the plain one.
		assertEquals(PAGE, EntityUtils.toString(client.execute(target, new BasicHttpRequest("GET", pageUrl)).getEntity()));
		assertEquals("handled " + PAGE, client.execute(new HttpGet(pageUrl), response -> "handled " + EntityUtils.toString(response.getEntity())));
		assertEquals(3, proxy.requests.size());
		assertAuthThenToken();
		// The third request reuses the token instead of authenticating again.
		assertEquals("2", proxy.requests.get(2).get("cmd"));
	}

	/**
	 * Starts a POST and writes its body; the page echoes that body after its own text.
	 */
	private FastHttpURLConnection post(String body) throws Exception {
		FastHttpURLConnection connection = new FastHttpURLConnection(new URL(pageUrl));
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return connection;
	}

	/** A proxy that accepts connections and closes them unanswered. */
	private static ServerSocket brokenProxy(String host) throws IOException {
		// Port 0 lets the system pick a free port on the given loopback address.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName(host));
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					// Each connection is closed at once, so any request proxied here fails.
					server.accept().close();
				}
			} catch (IOException e) {
				// closed by the test
			}
		});
		// Daemon, so the thread never keeps the JVM alive; it ends when closing the socket makes
		// accept throw.
		accept.setDaemon(true);
		accept.start();
		return server;
	}

	@Test
	public void postWithoutConnectCarriesItsBody() throws Exception {
		startSdk();
		// The echoed "a=1" shows the body reached the page even though connect was never called.
		assertEquals(PAGE + "a=1", read(post("a=1").getInputStream()));
		assertEquals("1", proxy.requests.get(0).get("cmd"));
	}

	@Test
	public void directRetryAfterAProxyFailureSendsTheBodyAgain() throws Exception {
		try (ServerSocket first = brokenProxy("127.0.0.1"); ServerSocket second = brokenProxy("127.0.0.2")) {
			String secondHostPort = "127.0.0.2:" + second.getLocalPort();
			api.proxies = new String[] { "127.0.0.1:" + first.getLocalPort(), secondHostPort };
			startSdk();
			FastHttpURLConnection connection = post("a=1");
			// The POST fails through the first proxy and is sent again directly with its body, and
			// the SDK moves on to the second proxy.
			assertEquals(200, connection.getResponseCode());
			assertEquals(PAGE + "a=1", read(connection.getInputStream()));
			assertEquals(secondHostPort, sdk.getProxyStr());
			assertEquals(PAGE + "b=2", read(post("b=2").getInputStream()));
			// The second proxy fails the same way, and with no proxy left, none is in use.
			assertEquals("-", sdk.getProxyStr());
		}
	}

	@Test
	public void reusedHttpClientGoesDirectWhenNoProxyIsChosen() throws Exception {
		api.deniedDomains = "localhost";
		startSdk();
		FastHttpClient client = new FastHttpClient();
		assertEquals(PAGE, EntityUtils.toString(client.execute(new HttpGet(pageUrl)).getEntity()));
		// Same client, but localhost is denied, so this request goes directly.
		assertEquals(PAGE, EntityUtils.toString(client.execute(new HttpGet(pageUrl.replace("127.0.0.1", "localhost"))).getEntity()));
		// Turning off acceleration for cellular, the network these tests run on, sends the third
		// request directly too, so only the first reached the proxy.
		sdk.userConfig.setCellularAccelerated(false);
		sdk.userConfig.save();
		assertEquals(PAGE, EntityUtils.toString(client.execute(new HttpGet(pageUrl)).getEntity()));
		assertEquals(1, proxy.requests.size());
	}

	@Test
	public void filteredHostGoesDirect() throws Exception {
		api.deniedDomains = "localhost;denied.example";
		startSdk();
		String localUrl = pageUrl.replace("127.0.0.1", "localhost");
		assertEquals(PAGE, fetchByUrlConnection(localUrl));
		assertEquals(PAGE, fetchByHttpClient(localUrl));
		assertTrue(proxy.requests.isEmpty());
	}

	@Test
	public void failedProxyRetriesDirectAndFailsOver() throws Exception {
		ProxyStub second = new ProxyStub("127.0.0.2");
		try {
			api.proxies = new String[] { proxy.getHostPort(), second.getHostPort() };
			startSdk();
			assertEquals(proxy.getHostPort(), sdk.getProxyStr());
			proxy.stop();
			// The fetch still succeeds through the direct retry, and the SDK switches to the
			// second proxy.
			assertEquals(PAGE, fetchByUrlConnection(pageUrl));
			assertEquals(second.getHostPort(), sdk.getProxyStr());
			second.stop();
			assertEquals(PAGE, fetchByHttpClient(pageUrl));
			// With both proxies down, no proxy is in use and the next fetch goes directly.
			assertEquals("-", sdk.getProxyStr());
			assertEquals(PAGE, fetchByUrlConnection(pageUrl));
		} finally {
			second.stop();
		}
	}

	@Test
	public void clientWithItsOwnManagerRetriesDirect() throws Exception {
		ProxyStub second = new ProxyStub("127.0.0.2");
		try {
			api.proxies = new String[] { proxy.getHostPort(), second.getHostPort() };
			startSdk();
			// A client given its own connection manager is still routed through the proxy, and it
			// still retries directly when the proxy fails.
			FastHttpClient client = new FastHttpClient(new PoolingClientConnectionManager(), new BasicHttpParams());
			assertEquals(PAGE, EntityUtils.toString(client.execute(new HttpGet(pageUrl)).getEntity()));
			assertEquals(1, proxy.requests.size());
			proxy.stop();
			assertEquals(PAGE, EntityUtils.toString(client.execute(new HttpGet(pageUrl)).getEntity()));
			assertEquals(second.getHostPort(), sdk.getProxyStr());
		} finally {
			second.stop();
		}
	}

	@Test
	public void authAnswersChangeTheProxyState() throws Exception {
		// ProxyStub now expects a different key, so the SDK's auth code is refused.
		proxy.addApp(APP_ID, "another key", context.getPackageName());
		startSdk();
		assertEquals(PAGE, fetchByUrlConnection(pageUrl));
		assertEquals("auth 4 pauses proxying", "-", sdk.getProxyStr());

		// Answer codes are fed in directly: 1 with a token stores the token, and 2 clears it, so
		// the next request authenticates again with cmd 1.
		sdk.proxy.setProxyResponseHeader("1", "a token");
		assertTrue(sdk.proxy.hasProxyToken());
		sdk.proxy.setProxyResponseHeader("2", "");
		assertFalse(sdk.proxy.hasProxyToken());
		assertEquals("1", sdk.proxy.getProxyRequestHeader().get("cmd"));

		sdk.proxy.setProxyResponseHeader("3", "");
		// Taken before initProxy, so an unchanged count shows that no list was requested.
		int polled = api.proxyListRequests.get();
		sdk.proxy.initProxy();
		assertEquals("auth 3 stops the refresh", polled, api.proxyListRequests.get());
	}

	@Test
	public void userSettingsDecideProxyAndCompression() throws Exception {
		UserConfig saved = new UserConfig(context);
		saved.setCellularCompressed(false);
		saved.setImageCompressRadio(UserConfig.IMAGE_COMPRESS_RADIO_LOW);
		// Saved before start, so init must load these settings rather than write defaults.
		saved.save();
		startSdk();
		UserConfig read = new UserConfig(context);
		assertFalse(read.isCellularCompressed());
		assertEquals(UserConfig.IMAGE_COMPRESS_RADIO_LOW, read.getImageCompressRadio());

		assertEquals(DeviceUtils.DEVICE_NETWORK_CELLULAR, DeviceUtils.DEVICE_NETWORK);
		fetchByUrlConnection(pageUrl);
		// With cellular compression off, the options are the network code, the platform code and
		// "00": "2" + "1" + "00" = "2100".
		assertEquals(DeviceUtils.DEVICE_NETWORK_CELLULAR + DeviceUtils.DEVICE_PLATFORM_CODE + "00", proxy.requests.get(0).get("sdkopts"));

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, true));
		// Re-reads device info so DEVICE_NETWORK follows the switch to Wi-Fi.
		DeviceUtils.init(context);
		fetchByUrlConnection(pageUrl);
		// On Wi-Fi, the last part is the saved image compression ratio.
		assertEquals(DeviceUtils.DEVICE_NETWORK_WIFI + DeviceUtils.DEVICE_PLATFORM_CODE + UserConfig.IMAGE_COMPRESS_RADIO_LOW,
				proxy.requests.get(1).get("sdkopts"));

		read.setWifiAccelerated(false);
		read.save();
		// Saving through a separate UserConfig is enough to stop proxying on Wi-Fi, so the last
		// fetch goes directly and the count stays 2.
		assertEquals("-", sdk.getProxyStr());
		fetchByHttpClient(pageUrl);
		assertEquals(2, proxy.requests.size());
	}
}
