/*
 * Tests the debug logging path. With debug switched on by ApiServiceStub, the SDK uploads and
 * empties its log file at start and writes a row and a log line for each request. It also
 * aggregates rows by domain and network into reports and renders them in FastLogActivity's
 * WebView.
 */
package com.evvonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.evvonor.db.FastDbLog;
import com.evvonor.net.FastHttpURLConnection;
import com.evvonor.net.FastLog;
import com.evvonor.net.FastLogActivity;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class DebugLogTest extends SdkTestBase {

	private final File logFile = new File("/sdcard/evvonor_Log.log");

	/**
	 * A missing or unreadable file counts as empty text, so the waits simply try again.
	 */
	private String logText() {
		try {
			return new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	/** Debug on from the service: the start uploads what the log file held and empties it. */
	private void startInDebugMode() throws Exception {
		logFile.getParentFile().mkdirs();
		Files.write(logFile.toPath(), "an earlier line\n".getBytes(StandardCharsets.UTF_8));
		api.debug = FastLog.LOG_DEBUG_FLAG_DEBUG;
		// Receives the uploaded bytes, which the upload test inspects.
		api.logStore = File.createTempFile("uploaded", ".log");
		startSdk();
		// The earlier line vanishing shows that the start-up upload was confirmed and the file
		// emptied.
		waitFor(() -> !logText().contains("an earlier line"));
		// Drops rows written during start-up, so only each test's own requests are counted.
		sdk.db.clearData();
	}

	private void row(String domain, int type, String network, long createTime, long responseTime) {
		FastDbLog row = new FastDbLog();
		row.setDomain(domain);
		row.setUrl("http://" + domain + "/");
		row.setType(type);
		// The network arrives as a DeviceUtils code string, so "2" becomes 2.
		row.setNetType(Integer.parseInt(network));
		row.setCreateTime(createTime);
		row.setResponseTime(responseTime);
		sdk.db.insertLog(row);
	}

	@Test
	public void requestsLeaveRowsAndLogLines() throws Exception {
		startInDebugMode();
		assertEquals(PAGE, fetchByUrlConnection(pageUrl));
		assertEquals(PAGE, fetchByHttpClient(pageUrl));
		// With the proxy gone, each of the next two requests fails through it and is retried
		// directly.
		proxy.stop();
		assertEquals(PAGE, read(new FastHttpURLConnection(new URL(pageUrl)).getInputStream()));
		assertEquals(PAGE, fetchByHttpClient(pageUrl));
		// rows and lines are written in turn on the log thread, the last line after every row
		waitFor(() -> logText().split(pageUrl + " 200 ").length == 6);
		// Rows are keyed by domain: the two proxied requests count as proxy rows and the two
		// direct retries as source rows.
		FastDbLog rows = sdk.db.staticLog().get("127.0.0.1");
		assertEquals("one row a request", 2, rows.getProxyCount());
		assertEquals("the direct retry's row too", 2, rows.getSrcCount());
		assertTrue(sdk.db.staticLog(null, null).matches("(?s).*Cellular.*127\\.0\\.0\\.1\\(sdk\\): Average \\d+ms/request, total 2 requests.*"));
	}

	@Test
	public void uploadSendsTheFileAndAConfirmedOneEmptiesIt() throws Exception {
		startInDebugMode();
		// The start-up upload carried the file as it was, earlier line first.
		assertTrue(new String(Files.readAllBytes(api.logStore.toPath()), StandardCharsets.UTF_8).startsWith("an earlier line\n"));

		FastLog.getInstance().sdkDebug(FastLog.LOG_OP_STATUS_DEBUG, "test", "a later line");
		waitFor(() -> logText().contains("a later line"));
		// The service now holds a different key for the app, so this upload must leave the file
		// and its line in place.
		api.addApp(APP_ID, "a changed key", context.getPackageName());
		FastLog.getInstance().uploadLog();
		// Two uploads, the one at start and this one; the sleep gives any wrongful truncation time
		// to happen before the check.
		waitFor(() -> api.logRequests.get() == 2);
		Thread.sleep(200);
		assertTrue(logText().contains("a later line"));
	}

	@Test
	public void jpegCountsAsAnImage() {
		FastDbLog row = new FastDbLog();
		row.setContentTypeStr("image/jpeg");
		assertEquals(FastDbLog.URL_CONTENT_IMAGE, row.getContentType());
	}

	@Test
	public void staticLogMergesBothTypesPerDomain() throws Exception {
		startInDebugMode();
		// Type 0 rows are counted as source (no SDK) and type 1 rows as proxy (SDK).
		row("a.com", 0, "2", 1, 100);
		row("a.com", 1, "2", 1, 40);
		row("a.com", 1, "2", 1, 61);
		row("b.com", 1, "1", 1, 10);
		Map<String, FastDbLog> stats = sdk.db.staticLog();
		assertEquals(2, stats.size());
		FastDbLog a = stats.get("a.com");
		assertEquals(1, a.getSrcCount());
		assertEquals(100, a.getSrcCountTimeAvg());
		assertEquals(2, a.getProxyCount());
		// The proxy average is 50 because (40 + 61) / 2 = 50.5 is truncated.
		assertEquals(50, a.getProxyCountTimeAvg());
		// A domain with only type 1 rows has a source count of 0.
		assertEquals(0, stats.get("b.com").getSrcCount());

		sdk.db.clearData();
		assertTrue(sdk.db.staticLog().isEmpty());
	}

	@Test
	public void reportSplitsNetworksWithinExclusiveBounds() throws Exception {
		startInDebugMode();
		// Both bounds are exclusive: the rows created at exactly 1000 and 2000, with their 5000 ms
		// times, stay out of the report.
		row("a.com", 0, "1", 1000, 5000);
		row("a.com", 0, "1", 2000, 5000);
		row("a.com", 0, "1", 1500, 100);
		for (int i = 0; i < 9; i++) {
			row("b.com", 0, "1", 1500, 10);
		}
		row("c.com", 1, "2", 1500, 30);
		String report = sdk.db.staticLog(new Date(1000), new Date(2000));
		String nl = System.getProperty("line.separator");
		// Wi-Fi rows come first, with no heading. a.com's 100 ms plus b.com's nine 10 ms rows give
		// 190 ms over 10 requests, 19 ms each. The cellular section then holds only c.com's SDK
		// row.
		assertEquals("Requests(no sdk): : Average 19ms/request, total 10 requests" + nl
				+ "Requests(sdk): Average 0ms/request, total 0 requests" + nl
				+ "a.com(no sdk): Average 100ms/request, total 1 requests" + nl
				+ "b.com(no sdk): Average 10ms/request, total 9 requests" + nl
				+ "Cellular network：" + nl
				+ "Requests(no sdk): : Average 0ms/request, total 0 requests" + nl
				+ "Requests(sdk): Average 30ms/request, total 1 requests" + nl
				+ "c.com(sdk): Average 30ms/request, total 1 requests" + nl, report);
	}

	@Test
	public void statisticsScreenShowsThePage() throws Exception {
		startInDebugMode();
		FastLogActivity empty = Robolectric.buildActivity(FastLogActivity.class).setup().get();
		// With no rows, the activity loads no page at all.
		assertNull(shadowOf(webViewOf(empty)).getLastLoadDataWithBaseURL());

		row("a.com", 0, "2", 1, 100);
		row("a.com", 1, "2", 1, 40);
		FastLogActivity activity = Robolectric.buildActivity(FastLogActivity.class).setup().get();
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webViewOf(activity).getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webViewOf(activity).getLayoutParams().height);
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(webViewOf(activity)).getLastLoadDataWithBaseURL();
		assertTrue(page.data.contains("var domains = ['a.com'];"));
		// The chart series hold the no-SDK average first and then the SDK one, each with its
		// request count.
		assertTrue(page.data.contains("data: [{y:100,count:1}]}, {name: '使用SDK',data: [{y:40,count:1}]}];"));
	}
}
