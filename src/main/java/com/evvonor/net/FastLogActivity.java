/*
 * Shows a chart page comparing per-domain request timings with and without the proxy. An HTML
 * template is loaded from the app assets, its two placeholders are filled from the SDK's stored
 * log statistics, and the page is shown in a full-screen WebView. readFile loads the template, and
 * onCreate substitutes values only when at least one domain has statistics; otherwise the WebView
 * stays blank.
 */
package com.evvonor.net;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.evvonor.db.FastDbLog;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

public class FastLogActivity extends Activity{
	
	private WebView webView;
	private LinearLayout layout;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layout = new LinearLayout(this);
        setContentView(layout);
        
        webView=new WebView(FastLogActivity.this);
		LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		layout.addView(webView, layoutParams);

		// readFile joins lines without line breaks, and a missing asset gives an empty string in
		// which no placeholder can be replaced.
		String html=readFile(this, "fast.html");
		EvvoNor sdk=EvvoNor.getInstance();
		
		Map<String,FastDbLog> logMap=sdk.db.staticLog();
		StringBuffer domainSB=new StringBuffer();
		StringBuffer srcSB=new StringBuffer();
		StringBuffer proxySB=new StringBuffer();

		// Each map entry adds one element to each of three parallel lists in the same order, so
		// the i-th domain label lines up with the i-th point of both series; e.g. domain a.com
		// with average 120 over 3 requests adds 'a.com', and {y:120,count:3},.
		for(String keyName:logMap.keySet()){
	
			FastDbLog log=logMap.get(keyName);
			domainSB.append("'"+keyName+"',");
			srcSB.append("{y:"+log.getSrcCountTimeAvg()+",count:"+log.getSrcCount()+"},");
			proxySB.append("{y:"+log.getProxyCountTimeAvg()+",count:"+log.getProxyCount()+"},");
		}
		
		// Empty when the log map has no entries; the template is then never loaded and the WebView
		// shows nothing.
		if(domainSB.length()>0){
			// strip the trailing commas
			String domainStr=domainSB.substring(0, domainSB.length()-1);
			String srcStr=srcSB.substring(0, srcSB.length()-1);
			String proxyStr=proxySB.substring(0, proxySB.length()-1);
			html=html.replace("#DomainLis#", domainStr);
			// Two series in chart-config syntax: first the direct (src) timings labelled as
			// without the SDK, then the proxied timings labelled as with it.
			String serieStr="{name: '不使用SDK',"+
	                 "data: ["+srcStr+"]}, {name: '使用SDK',"+
	                 "data: ["+proxyStr+"]}";
			html=html.replace("#SeriesData#", serieStr);
			
			webView.getSettings().setDefaultTextEncodingName("utf-8");
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setPluginsEnabled(true);
			// The asset folder as base URL lets relative script and style references in the
			// template resolve against the app assets.
			String baseURL = "file:///android_asset";
			webView.loadDataWithBaseURL(baseURL, html, "text/html", "utf-8", null);
		}
    }

	/**
	 * Returns the asset as one string with line breaks dropped, decoded with the platform default
	 * charset; on a missing file or read error it logs and returns whatever was read, possibly
	 * empty.
	 */
	public static String readFile(Context context, String fileName) {
		StringBuffer html = new StringBuffer();
		InputStream instream = null;
		try {
			instream = context.getResources().getAssets().open(fileName);
			if (instream != null) {
				InputStreamReader inputreader = new InputStreamReader(instream);
				BufferedReader buffreader = new BufferedReader(inputreader);
				String line = null;
				while ((line = buffreader.readLine()) != null) {
					html.append(line);
				}
				instream.close();
			}
		} catch (FileNotFoundException e) {
			Log.d("TestFile", "The File doesn't not exist.");
		} catch (IOException e) {
			 Log.d("TestFile", e.getMessage());
		}
		finally{
			try{
				if(instream!=null)
					instream.close();
			}
			catch(Exception e){
				
			}
		}
		return html.toString();
	}
}
