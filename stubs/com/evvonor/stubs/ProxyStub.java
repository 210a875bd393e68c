package com.evvonor.stubs;

import com.evvonor.util.Md5;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for an acceleration proxy: an HTTP forward proxy on a loopback host and port, for tests
 * and the example. cmd 1 is checked against md5(appId + package + appKey) of a registered app and
 * answered with auth 1 and a fresh token, or auth 4 on a wrong code; cmd 2 is answered with auth 0
 * for a token it issued, auth 2 for any other. The request is forwarded to the origin and its
 * status, content type and body relayed. "auth" and "token" go out in lower case.
 */
public class ProxyStub {

	private static final List<String> NOT_FORWARDED = Arrays.asList("cmd", "code", "token", "deviceid", "sdkopts",
			"host", "connection", "proxy-connection", "content-length", "keep-alive", "url");

	/** appId -> {appKey, package} */
	private final Map<String, String[]> apps = new ConcurrentHashMap<String, String[]>();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final ServerSocket server;
	/** headers (names in lower case) of each request received, with "url" for the requested URL */
	public final List<Map<String, String>> requests = new CopyOnWriteArrayList<Map<String, String>>();

	public ProxyStub(String host) throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getByName(host));
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					if (server.isClosed()) {
						// accepted while stop() closed the socket: refuse it as a stopped proxy does
						socket.close();
						return;
					}
					new Thread(() -> serve(socket)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	public String getHostPort() {
		return server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
	}

	public void addApp(String appId, String appKey, String packageId) {
		apps.put(appId, new String[] { appKey, packageId });
	}

	public void stop() throws IOException {
		server.close();
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String[] requestLine = readLine(in).split(" ");
			Map<String, String> headers = new TreeMap<String, String>();
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				int colon = line.indexOf(':');
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
			byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
			headers.put("url", requestLine[1]);
			requests.add(headers);

			String auth;
			String token = "";
			if ("2".equals(headers.get("cmd"))) {
				auth = tokens.contains(headers.get("token")) ? "0" : "2";
			} else {
				String appId = headers.getOrDefault("user-agent", "").split(":")[0];
				String[] app = apps.get(appId);
				if (app != null && Md5.md5(appId + app[1] + app[0]).equals(headers.get("code"))) {
					auth = "1";
					token = UUID.randomUUID().toString();
					tokens.add(token);
				} else {
					auth = "4";
				}
			}

			HttpURLConnection origin = (HttpURLConnection) new URL(requestLine[1]).openConnection(Proxy.NO_PROXY);
			origin.setRequestMethod(requestLine[0]);
			for (Map.Entry<String, String> header : headers.entrySet()) {
				if (!NOT_FORWARDED.contains(header.getKey())) {
					origin.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			if (body.length > 0) {
				origin.setDoOutput(true);
				origin.getOutputStream().write(body);
			}
			int status = origin.getResponseCode();
			InputStream originBody = status >= 400 ? origin.getErrorStream() : origin.getInputStream();
			byte[] content = originBody == null ? new byte[0] : originBody.readAllBytes();
			String contentType = origin.getContentType();

			StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " Proxied\r\n");
			head.append("auth: ").append(auth).append("\r\n");
			if (!token.isEmpty()) {
				head.append("token: ").append(token).append("\r\n");
			}
			if (contentType != null) {
				head.append("Content-Type: ").append(contentType).append("\r\n");
			}
			head.append("Content-Length: ").append(content.length).append("\r\nConnection: close\r\n\r\n");
			OutputStream out = s.getOutputStream();
			out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
			out.write(content);
			out.flush();
		} catch (Exception e) {
			// the client sees the connection closed
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) {
				throw new IOException("connection closed");
			}
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}
}
