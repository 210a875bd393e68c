/*
 * Walks through the app's side of the SDK end to end and prints what it sees instead of asserting.
 * It initialises against ApiServiceStub, waits for a proxy, fetches the page with both wrapped
 * clients, then prints the report and the statistics page's HTML.
 */
package com.evvonor;

import com.evvonor.net.EvvoNor;
import com.evvonor.net.FastHttpClient;
import com.evvonor.net.FastHttpURLConnection;
import com.evvonor.net.FastLog;
import com.evvonor.net.FastLogActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * The app's part, end to end: SdkTestBase has started the API stand-in, the proxy stand-in and a page
 * on loopback. Run with: mvn -q test -Dtest=Example
 */
public class Example extends SdkTestBase {

	@Test
	public void run() throws Exception {
		api.debug = FastLog.LOG_DEBUG_FLAG_DEBUG;
		EvvoNor sdk = EvvoNor.getInstance();
		// Set before init, because init's background thread asks this base URL for the proxy list.
		sdk.api.setBaseURL(api.getBaseURL());
		sdk.init(context, APP_ID, APP_KEY);
		// Fails the run if no proxy is chosen within about 5 seconds.
		waitFor(() -> !"-".equals(sdk.getProxyStr()));

		FastHttpURLConnection connection = new FastHttpURLConnection(new URL(pageUrl));
		try (InputStream in = connection.getInputStream()) {
			System.out.println("FastHttpURLConnection: " + new String(in.readAllBytes(), StandardCharsets.UTF_8)
					+ " (proxy " + sdk.getProxyStr() + ")");
		}
		String body = EntityUtils.toString(new FastHttpClient().execute(new HttpGet(pageUrl)).getEntity());
		System.out.println("FastHttpClient: " + body + " (proxy " + sdk.getProxyStr() + ")");

		// the rows are written on the log thread
		Thread.sleep(500);
		System.out.println("Report:");
		// Called without time bounds, the form DebugLogTest checks for the proxied requests.
		System.out.println(sdk.db.staticLog(null, null));

		FastLogActivity activity = Robolectric.buildActivity(FastLogActivity.class).setup().get();
		System.out.println("FastLogActivity page:");
		// The HTML the activity handed to its WebView, as recorded by Robolectric's shadow.
		System.out.println(Shadows.shadowOf(webViewOf(activity)).getLastLoadDataWithBaseURL().data);
	}
}
