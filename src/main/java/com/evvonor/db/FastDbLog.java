/*
 * Holds one logged request for EvvoNorDatabase.insertLog. It also carries per-domain sums for
 * EvvoNorDatabase.staticLog(), split into proxy and source counters. The average getters divide
 * those sums by their counts. setContentTypeStr maps a content-type string onto the three
 * URL_CONTENT codes stored in contentType.
 */
package com.evvonor.db;

import com.evvonor.util.StringUtils;

import java.math.BigDecimal;

/**
 * 日志实体类
 * 
 */
public class FastDbLog {

	/**
	 * Codes stored in the content_type column; setContentTypeStr chooses among them.
	 */
	public static final int URL_CONTENT_IMAGE = 1;
	public static final int URL_CONTENT_TEXT = 2;
	public static final int URL_CONTENT_OTHER = 3;

	private String url;
	private String domain;
	private String host;
	private int port;
	private int type;
	private long createTime;
	private long responseTime;
	private String logInfo;
	private int netType;
	private int contentType;
	private long proxyCount;
	private long proxyCountTime;
	private long srcCount;
	private long srcCountTime;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getResponseTime() {
		return responseTime;
	}

	public void setResponseTime(long responseTime) {
		this.responseTime = responseTime;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public long getProxyCount() {
		return proxyCount;
	}

	public void setProxyCount(long proxyCount) {
		this.proxyCount = proxyCount;
	}

	public long getProxyCountTime() {
		return proxyCountTime;
	}

	public void setProxyCountTime(long proxyCountTime) {
		this.proxyCountTime = proxyCountTime;
	}

	/**
	 * Averages proxyCountTime over proxyCount, rounded HALF_DOWN to a whole number: 7 over 2 is
	 * 3.5 and gives 3. A zero count returns 0 instead of dividing.
	 */
	public long getProxyCountTimeAvg() {

		if (this.proxyCount == 0) {
			return 0;
		}

		return new BigDecimal(this.proxyCountTime).divide(
				new BigDecimal(this.proxyCount), 0, BigDecimal.ROUND_HALF_DOWN)
				.longValue();
	}

	public long getSrcCount() {
		return srcCount;
	}

	public void setSrcCount(long srcCount) {
		this.srcCount = srcCount;
	}

	public long getSrcCountTime() {
		return srcCountTime;
	}

	public void setSrcCountTime(long srcCountTime) {
		this.srcCountTime = srcCountTime;
	}

	/**
	 * Same rounding as getProxyCountTimeAvg, applied to the source counters.
	 */
	public long getSrcCountTimeAvg() {
		if (this.srcCount == 0) {
			return 0;
		}
		return new BigDecimal(this.srcCountTime).divide(new BigDecimal(
				this.srcCount), 0, BigDecimal.ROUND_HALF_DOWN).longValue();
	}

	public String getLogInfo() {

		// Reading trims the stored text itself to 1000 characters, matching the log_info column
		// size, so later reads also return the shortened value.
		if (this.logInfo != null && this.logInfo.length() > 1000) {
			// 不能超过1000个字符
			this.logInfo = this.logInfo.substring(0, 1000);
		}

		return logInfo;
	}

	public void setLogInfo(String logInfo) {
		this.logInfo = logInfo;
	}

	public int getNetType() {
		return netType;
	}

	public void setNetType(int netType) {
		this.netType = netType;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public void setContentTypeStr(String cType) {

		// A value that StringUtils.isEmpty reports as empty is treated as OTHER.
		if (StringUtils.isEmpty(cType)) {
			contentType = URL_CONTENT_OTHER;
		} else {

			// Matching ignores case and checks image extensions before "text". So "image/png"
			// gives IMAGE, "text/html" gives TEXT, "image/gif" falls to OTHER, and a string
			// containing both, such as "text/jpeg", counts as IMAGE.
			if (cType.toLowerCase().indexOf("jpg") > -1
					|| cType.toLowerCase().indexOf("jpeg") > -1
					|| cType.toLowerCase().indexOf("png") > -1) {
				this.contentType = URL_CONTENT_IMAGE;
			} else if (cType.toLowerCase().indexOf("text") > -1) {
				this.contentType = URL_CONTENT_TEXT;
			} else {
				this.contentType = URL_CONTENT_OTHER;
			}
		}
	}

}
