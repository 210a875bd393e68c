/*
 * Tests starting the SDK and refreshing its proxy list. It covers which proxy init chooses, how a
 * wrong key and the service's pause and fail codes affect polling, and that a stalled service
 * times out. It also checks that a changed list is picked up and how ProxyList parses responses.
 */
package com.evvonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvonor.api.ApiException;
import com.evvonor.api.ApiResponse;
import com.evvonor.api.data.ProxyList;
import com.evvonor.stubs.ProxyStub;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends SdkTestBase {

	@Test
	public void initChoosesTheFirstReachableProxy() throws Exception {
		// The first entry is unreachable, so init must pass over it.
		api.proxies = new String[] { "127.0.0.1:1", proxy.getHostPort() };
		api.deniedDomains = "denied.example";
		startSdk();
		assertEquals(proxy.getHostPort(), sdk.getProxyStr());
		// Denied domains from the list response end up in the user config's host filter.
		assertTrue(sdk.userConfig.isFilterHost("denied.example"));
	}

	@Test
	public void wrongKeyGetsNoProxyAndStopsTheRefresh() throws Exception {
		sdk.init(context, APP_ID, "wrong key");
		// init returns at once, so the test waits for the log tag written when the background
		// start gives up.
		waitFor(() -> !ShadowLog.getLogsForTag("Proxy init stop").isEmpty());
		sdk.proxy.initProxy();
		assertEquals("-", sdk.getProxyStr());
		// Only the start's list request was made; the later initProxy asked for nothing.
		assertEquals(1, api.proxyListRequests.get());
	}

	@Test
	public void pauseKeepsPollingAndStopEndsIt() throws Exception {
		startSdk();
		api.stateCode = ProxyList.CODE_PAUSE;
		sdk.proxy.initProxy();
		assertEquals("-", sdk.getProxyStr());
		sdk.proxy.initProxy();
		// The start made one request and each paused refresh one more, 3 in all, so a pause keeps
		// polling.
		assertEquals(3, api.proxyListRequests.get());

		api.stateCode = ProxyList.CODE_FAIL;
		sdk.proxy.initProxy();
		sdk.proxy.initProxy();
		// After the fail code the first refresh still asks (4 requests), but the next one makes no
		// request.
		assertEquals(4, api.proxyListRequests.get());
	}

	@Test
	public void stalledServiceTimesOutAndTheRefreshIsTriedAgain() throws Exception {
		startSdk();
		waitFor(() -> ShadowLog.getLogsForTag("Proxy init nextTime is").size() == 1);
		// Connections wait in the backlog and are never answered, so the API call can only end by
		// timing out.
		try (ServerSocket stalled = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			sdk.api.setBaseURL("http://127.0.0.1:" + stalled.getLocalPort());
			Thread refresh = new Thread(sdk.proxy::initProxy);
			refresh.setDaemon(true);
			refresh.start();
			refresh.join(30000);
			assertFalse("the refresh still waits for the service", refresh.isAlive());
		}
		// A second nextTime log shows that the failed refresh still scheduled the next one.
		assertEquals(2, ShadowLog.getLogsForTag("Proxy init nextTime is").size());
	}

	@Test
	public void refreshPicksUpAChangedList() throws Exception {
		ProxyStub second = new ProxyStub("127.0.0.2");
		try {
			// A short nextTime, so the following refresh lands within waitFor's limit.
			api.nextTime = 1;
			startSdk();
			api.proxies = new String[] { second.getHostPort() };
			waitFor(() -> second.getHostPort().equals(sdk.getProxyStr()));
		} finally {
			second.stop();
		}
	}

	private static ProxyList parse(int status, String json) throws ApiException {
		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "");
		response.setEntity(new StringEntity(json, "UTF-8"));
		// Parses a canned response without any network, through the same ApiResponse status check
		// as real calls.
		return new ProxyList(new ApiResponse(response));
	}

	private static void assertRefused(int status, String json) {
		try {
			parse(status, json);
			fail("accepted " + json);
		} catch (ApiException expected) {
			// Refusals of a 200 response carry status -1; the others carry the HTTP status.
			assertEquals(status == 200 ? -1 : status, expected.getStatusCode());
		}
	}

	@Test
	public void proxyListParsing() throws Exception {
		// Refused in turn: no code, a port that is not a number, text that is not JSON, and a 500
		// status.
		assertRefused(200, "{\"proxy\":[\"p.example:80\"]}");
		assertRefused(200, "{\"code\":\"1\",\"proxy\":[\"p.example:port\"]}");
		assertRefused(200, "not json");
		assertRefused(500, "{\"code\":\"1\"}");

		ProxyList list = parse(200, "{\"code\":\"1\",\"proxy\":[\"\",\"p.example:8080\"],\"app\":{\"denied_domains\":\"a.com;b.com\"}}");
		// The empty entry is skipped, leaving one proxy split at the colon into host and port.
		assertEquals(1, list.getProxyList().size());
		assertEquals("p.example", list.getProxyList().get(0).getHost());
		assertEquals(8080, list.getProxyList().get(0).getPort());
		// denied_domains is split on semicolons into two entries.
		assertEquals(2, list.getDeniedDomains().length);

		list = parse(200, "{\"code\":\"-1\",\"proxy\":[\"p.example:8080\"]}");
		// Code -1 yields an empty list even though proxies are given.
		assertTrue(list.getProxyList().isEmpty());
	}
}
