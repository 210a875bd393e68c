/*
 * Stores one row per logged request in the fast_log SQLite table and reads it back as raw URLs, as
 * per-domain totals or as a text report. getInstance creates a single shared helper. clearData,
 * insertLog, queryAllLogUrl and both staticLog methods all go through that static instance, so
 * getInstance must run before any of them. insertLog writes FastDbLog values, staticLog() fills
 * the aggregate fields of FastDbLog keyed by domain, and staticLog(Date, Date) turns the same
 * grouped sums into averages per network type. Type 1 is counted as proxy or sdk and type 0 as
 * source; in the report, any type other than 1 counts as no sdk.
 */
package com.evvonor.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evvonor.util.DeviceUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据库管理
 */
public class EvvoNorDatabase extends SQLiteOpenHelper {

	@SuppressWarnings("unused")
	private static final String TAG = "EvvoNorDatabase";

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which here
	 * discards all stored rows.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String DATABASE_NAME = "fast_db";// 数据库名称

	/**
	 * Set by the first getInstance call; the query and write methods below read this field rather
	 * than this.
	 */
	private static EvvoNorDatabase instance = null;

	public EvvoNorDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// creat_time and response_time are compared and summed as numbers by the queries below;
		// log_info is sized to match the 1000-character cut in FastDbLog.getLogInfo.
		db.execSQL("create table IF NOT EXISTS fast_log("
				+ "url varchar(300),"
				+ "domain varchar(100),"
				+ "proxy_host varchar(20),"
				+ "proxy_port int,"
				+ "creat_time long,"
				+ "response_time long,"
				+ "log_info varchar(1000),"
				+ "net_type int,"
				+ "content_type int,"
				+ "type int" + ");");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrades keep no data: the table is dropped and rebuilt empty with the current schema.
		db.execSQL("DROP TABLE IF EXISTS fast_log");// 删除以前的
		onCreate(db);
	}

	/**
	 * 删除数据库
	 */
	public boolean deleteDatabase(Context context) {
		// Removes the database file by name; the cached instance is not reset here.
		return context.deleteDatabase(DATABASE_NAME);
	}

	/**
	 * 获得实例
	 */
	public synchronized static EvvoNorDatabase getInstance(Context context) {

		// Synchronized so two threads cannot both see null and build separate helpers; the Context
		// of the first caller is the one kept.
		if (instance == null) {
			instance = new EvvoNorDatabase(context);
		}

		return instance;
	}

	/**
	 * 清理所有数据
	 */
	public void clearData() {

		// Removes every row but keeps the table, unlike deleteDatabase, which removes the whole
		// file.
		SQLiteDatabase db = instance.getWritableDatabase();
		db.execSQL("DELETE FROM fast_log");
	}

	/**
	 * 录入日志
	 * 
	 * @param obj 日志
	 */
	public void insertLog(FastDbLog obj) {

		SQLiteDatabase sd = instance.getWritableDatabase();
		sd.beginTransaction();
		try {
			// The column list is in a different order from the table definition, so each value in
			// the array must stay at the same position as its column name here, e.g. domain first
			// and url second.
			sd.execSQL(
					"insert into fast_log (domain,url,proxy_host,"
							+ "proxy_port,creat_time,response_time,"
							+ "type,log_info,net_type,content_type" + ") "
							+ "values "
							+ "(?,?,?,"
							+ "?,?,?,"
							+ "?,?,?,?" + ")",
					new Object[] {

					obj.getDomain(), obj.getUrl(), obj.getHost(),
							obj.getPort(), obj.getCreateTime(),
							obj.getResponseTime(),

							obj.getType(), obj.getLogInfo(), obj.getNetType(),
							obj.getContentType() });
			// If the insert throws, this line is skipped and endTransaction rolls the write back;
			// the catch drops the exception, so the caller receives none.
			sd.setTransactionSuccessful();
		} catch (Exception e) {

		} finally {
			sd.endTransaction();
		}
	}

	/**
	 * 查询日志所有的URL
	 */
	public List<FastDbLog> queryAllLogUrl() {

		// Each entry carries only its url and every other field keeps its default; an exception
		// ends the loop and returns what was collected so far.
		List<FastDbLog> logList = new ArrayList<FastDbLog>();

		SQLiteDatabase db = instance.getWritableDatabase();
		Cursor mCursor = null;

		try {

			String sql = "select url from fast_log";

			mCursor = db.rawQuery(sql, null);

			if (mCursor != null) {

				while (mCursor.moveToNext()) {

					String url = mCursor.getString(0);

					FastDbLog log = new FastDbLog();
					log.setUrl(url);

					logList.add(log);
				}
				mCursor.close();
			}
		} catch (Exception e) {

		}

		return logList;
	}

	/**
	 * 按域名统计日志
	 */
	public Map<String, FastDbLog> staticLog() {

		// LinkedHashMap keeps domains in the order the grouped rows arrive.
		Map<String, FastDbLog> logMap = new LinkedHashMap<String, FastDbLog>();

		SQLiteDatabase db = instance.getWritableDatabase();
		Cursor mCursor = null;

		try {

			// Returns one row per (domain, type) pair, with the summed response_time and the row
			// count for that pair.
			String sql = "select domain, type, sum(response_time) as responseTime, count(url) responseCount from fast_log group by domain,type ";

			mCursor = db.rawQuery(sql, null);

			if (mCursor != null) {

				while (mCursor.moveToNext()) {

					String domain = mCursor.getString(0);
					int type = mCursor.getInt(1);
					long responseTime = mCursor.getLong(2);
					long responseCount = mCursor.getLong(3);

					// Two rows for one domain, e.g. type 0 and type 1, merge into a single entry:
					// the first creates it and the second fills the other pair of counters. A type
					// other than 0 or 1 still adds the domain but sets no counters.
					FastDbLog log = null;

					// 已有该域名的记录
					if (logMap.containsKey(domain)) {
						log = logMap.get(domain);
					} else {
						log = new FastDbLog();
						log.setDomain(domain);
					}

					if (type == 0) {
						log.setSrcCount(responseCount);
						log.setSrcCountTime(responseTime);
					} else if (type == 1) {
						log.setProxyCount(responseCount);
						log.setProxyCountTime(responseTime);
					}

					logMap.put(domain, log);
				}
				mCursor.close();
			}
		} catch (Exception e) {

		}

		return logMap;
	}

	/**
	 * 生成日志
	 */
	public String staticLog(Date start, Date end) {

		// Builds two sections, Wi-Fi first with no heading and then cellular under its heading.
		// Each has a no-sdk total line, then an sdk total line, then one line per domain and type.
		StringBuffer sb = new StringBuffer();
		String crlf = System.getProperty("line.separator"); // 获取换行符

		SQLiteDatabase db = instance.getWritableDatabase();
		Cursor mCursor = null;
		String sql = "";

		// WIFI日志
		sql = "select domain, type, sum(response_time) as responseTime, count(url) responseCount from fast_log where net_type='"
				+ DeviceUtils.DEVICE_NETWORK_WIFI + "'";
		if (start != null) {
			// Both bounds are exclusive and apply only when given, so a null start or end leaves
			// that side open; times are compared as epoch milliseconds from Date.getTime.
			sql += " and creat_time > " + start.getTime();
		}

		if (end != null) {
			sql += " and creat_time < " + end.getTime();
		}

		sql += " group by domain,type order by domain,type";

		// Unlike the other queries, this one is not wrapped in try, so a database error reaches
		// the caller.
		mCursor = db.rawQuery(sql, null);

		if (mCursor != null) {

			StringBuffer temp = new StringBuffer();
			long totalSdkCount = 0;
			long totalSdkResponseTime = 0;

			long totalNoSdkCount = 0;
			long totalNoSdkResponseTime = 0;

			while (mCursor.moveToNext()) {

				String domain = mCursor.getString(0);
				int type = mCursor.getInt(1);
				long responseTime = mCursor.getLong(2);
				long responseCount = mCursor.getLong(3);
				long avgResponseTime = 0;
				// Rounds to a whole number with HALF_DOWN: 250 over 2 gives 125, while 5 over 2 is
				// 2.5 and gives 2. A zero count keeps the average at 0.
				if (responseCount > 0) {
					avgResponseTime = new BigDecimal(responseTime).divide(
							new BigDecimal(responseCount), 0,
							BigDecimal.ROUND_HALF_DOWN).longValue();
				}

				// Only type 1 counts as sdk; every other type value is added to the no-sdk totals.
				if (type == 1) {

					totalSdkCount += responseCount;
					totalSdkResponseTime += responseTime;

					temp.append(domain + "(sdk): " + "Average "
							+ avgResponseTime + "ms/request, total "
							+ responseCount + " requests" + crlf);

				} else {

					totalNoSdkCount += responseCount;
					totalNoSdkResponseTime += responseTime;

					temp.append(domain + "(no sdk): " + "Average "
							+ avgResponseTime + "ms/request, total "
							+ responseCount + " requests" + crlf);
				}
			}

			// Totals are averaged over all requests, not over domains: 300 ms over 1 request plus
			// 100 ms over 3 requests gives 400 over 4, so 100.
			long avgTotalNoSdkResponseTime = 0;
			if (totalNoSdkCount > 0) {
				avgTotalNoSdkResponseTime = new BigDecimal(
						totalNoSdkResponseTime).divide(new BigDecimal(
						totalNoSdkCount), 0, BigDecimal.ROUND_HALF_DOWN)
						.longValue();
			}

			sb.append("Requests(no sdk): : " + "Average "
					+ avgTotalNoSdkResponseTime + "ms/request, total "
					+ totalNoSdkCount + " requests" + crlf);

			long avgTotalSdkResponseTime = 0;
			if (totalSdkCount > 0) {
				avgTotalSdkResponseTime = new BigDecimal(totalSdkResponseTime)
						.divide(new BigDecimal(totalSdkCount), 0,
								BigDecimal.ROUND_HALF_DOWN).longValue();
			}

			sb.append("Requests(sdk): " + "Average " + avgTotalSdkResponseTime
					+ "ms/request, total " + totalSdkCount + " requests" + crlf);

			// Per-domain lines were buffered in temp so the two total lines can come before them.
			sb.append(temp);
			mCursor.close();
		}

		// 蜂窝日志
		sb.append("Cellular network：" + crlf);

		// Same query and report layout as the Wi-Fi section, filtered on the cellular net_type
		// value.
		sql = "select domain, type, sum(response_time) as responseTime, count(url) responseCount from fast_log where net_type='"
				+ DeviceUtils.DEVICE_NETWORK_CELLULAR + "'";
		if (start != null) {
			sql += " and creat_time > " + start.getTime();
		}

		if (end != null) {
			sql += " and creat_time < " + end.getTime();
		}

		sql += " group by domain,type order by domain,type";

		mCursor = db.rawQuery(sql, null);

		if (mCursor != null) {

			StringBuffer temp = new StringBuffer();
			long totalSdkCount = 0;
			long totalSdkResponseTime = 0;

			long totalNoSdkCount = 0;
			long totalNoSdkResponseTime = 0;

			while (mCursor.moveToNext()) {

				String domain = mCursor.getString(0);
				int type = mCursor.getInt(1);
				long responseTime = mCursor.getLong(2);
				long responseCount = mCursor.getLong(3);
				long avgResponseTime = 0;
				if (responseCount > 0) {
					avgResponseTime = new BigDecimal(responseTime).divide(
							new BigDecimal(responseCount), 0,
							BigDecimal.ROUND_HALF_DOWN).longValue();
				}

				if (type == 1) {

					totalSdkCount += responseCount;
					totalSdkResponseTime += responseTime;

					temp.append(domain + "(sdk): " + "Average "
							+ avgResponseTime + "ms/request, total "
							+ responseCount + " requests" + crlf);

				} else {

					totalNoSdkCount += responseCount;
					totalNoSdkResponseTime += responseTime;

					temp.append(domain + "(no sdk): " + "Average "
							+ avgResponseTime + "ms/request, total "
							+ responseCount + " requests" + crlf);
				}
			}

			long avgTotalNoSdkResponseTime = 0;
			if (totalNoSdkCount > 0) {
				avgTotalNoSdkResponseTime = new BigDecimal(
						totalNoSdkResponseTime).divide(new BigDecimal(
						totalNoSdkCount), 0, BigDecimal.ROUND_HALF_DOWN)
						.longValue();
			}

			sb.append("Requests(no sdk): : " + "Average "
					+ avgTotalNoSdkResponseTime + "ms/request, total "
					+ totalNoSdkCount + " requests" + crlf);

			long avgTotalSdkResponseTime = 0;
			if (totalSdkCount > 0) {
				avgTotalSdkResponseTime = new BigDecimal(totalSdkResponseTime)
						.divide(new BigDecimal(totalSdkCount), 0,
								BigDecimal.ROUND_HALF_DOWN).longValue();
			}

			sb.append("Requests(sdk): " + "Average " + avgTotalSdkResponseTime
					+ "ms/request, total " + totalSdkCount + " requests" + crlf);

			sb.append(temp);
			mCursor.close();
		}

		return sb.toString();
	}

}
