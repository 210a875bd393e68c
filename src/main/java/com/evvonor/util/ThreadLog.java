/*
 * Moves logging onto one daemon thread. Log lines and FastDbLog rows share a single queue, so they
 * are handled in the order they were offered: lines are appended to a file and rows are inserted
 * into the SDK database.
 */
package com.evvonor.util;

import com.evvonor.db.EvvoNorDatabase;
import com.evvonor.db.FastDbLog;
import com.evvonor.net.EvvoNor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 日志线程：日志行写入文件，FastDbLog 写入数据库，都在自己的线程上执行
 */
public class ThreadLog implements Runnable {

	private final File file;
	/**
	 * Unbounded, so offering never blocks or drops; items offered while no thread runs wait for
	 * the next start.
	 */
	private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();
	private Thread thread;

	public ThreadLog(String filePath) {
		file = new File(filePath);
		file.getParentFile().mkdirs();
	}

	public synchronized void start() {
		// A new thread is made only when none is alive, so repeated start calls never run two
		// consumers.
		if (thread == null || !thread.isAlive()) {
			thread = new Thread(this, "ThreadLog");
			thread.setDaemon(true);
			thread.start();
		}
	}

	public synchronized void stop() {
		if (thread != null) {
			// The interrupt ends a blocked take, and clearing the field lets start create a fresh
			// thread.
			thread.interrupt();
			thread = null;
		}
	}

	public void logContent(String content) {
		queue.offer(content);
	}

	public void logDb(FastDbLog log) {
		queue.offer(log);
	}

	/**
	 * 清空日志文件
	 */
	public synchronized void clear() {
		try {
			// Opening without append truncates the file; both methods are synchronized, so a
			// truncation never lands in the middle of a write.
			new FileOutputStream(file).close();
		} catch (IOException e) {
		}
	}

	@Override
	public void run() {
		try {
			while (!Thread.currentThread().isInterrupted()) {
				Object item = queue.take();
				if (item instanceof FastDbLog) {
					EvvoNorDatabase db = EvvoNor.getInstance().db;
					// Rows taken before the database is open are dropped.
					if (db != null) {
						db.insertLog((FastDbLog) item);
					}
				} else {
					// Only logContent and logDb offer items, so anything that is not a row is a
					// String.
					write((String) item);
				}
			}
		} catch (InterruptedException e) {
		}
	}

	private synchronized void write(String content) {
		// The file is reopened in append mode for each line, and write errors are ignored.
		try (FileOutputStream out = new FileOutputStream(file, true)) {
			out.write((content + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
		}
	}

	/**
	 * 读取文件内容，读取失败返回 null
	 */
	public static byte[] getBytesFromFile(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			return null;
		}
	}
}
