package com.brivavio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the factory results server, which is not to be had. The JDK's HTTP server on
 * 127.0.0.1, at the port and path of the app's upload_url setting (src/main/res/values/upload.xml).
 * It takes a POST of the JSON array ResultStore sends, keeps each accepted body, and answers
 * 200 {"result":"ok","saved":N}; an empty or malformed body, an empty array or another method is
 * answered 400/405 {"result":"refused","reason":"..."}.
 *
 * By hand: mvn -q -Dbuild.dir=/tmp/build-server test-compile exec:java
 *   -Dexec.mainClass=com.brivavio.stubs.ResultServer -Dexec.classpathScope=test
 * (an upload address may be given as the one argument: -Dexec.args=http://127.0.0.1:9000/results).
 */
public class ResultServer {
	private static final String SETTING = "src/main/res/values/upload.xml";

	private final HttpServer server;
	private final List<String> received = new ArrayList<String>();

	public ResultServer(String uploadUrl) throws IOException {
		URI uri = URI.create(uploadUrl);
		server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), uri.getPort()), 0);
		server.createContext(uri.getPath(), this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The bodies accepted so far, oldest first. */
	public synchronized List<String> received() {
		return new ArrayList<String>(received);
	}

	private void handle(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			answer(exchange, 405, refusal("only POST is taken"));
			return;
		}
		String body = readBody(exchange.getRequestBody()).trim();
		if (body.isEmpty()) {
			answer(exchange, 400, refusal("empty body"));
			return;
		}
		JSONArray items;
		try {
			items = new JSONArray(body);
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				item.getString("name");
				item.getInt("status");
			}
		} catch (JSONException e) {
			answer(exchange, 400, refusal("malformed body"));
			return;
		}
		if (items.length() == 0) {
			answer(exchange, 400, refusal("no results"));
			return;
		}
		synchronized (this) {
			received.add(body);
		}
		System.out.println("results: " + body);
		answer(exchange, 200, "{\"result\":\"ok\",\"saved\":" + items.length() + "}");
	}

	private static String refusal(String reason) {
		return "{\"result\":\"refused\",\"reason\":" + JSONObject.quote(reason) + "}";
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toString(StandardCharsets.UTF_8.name());
	}

	private static void answer(HttpExchange exchange, int code, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** The upload_url string of the app's setting file. */
	private static String uploadUrlSetting() throws Exception {
		NodeList strings = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(SETTING)).getElementsByTagName("string");
		for (int i = 0; i < strings.getLength(); i++) {
			Element string = (Element) strings.item(i);
			if ("upload_url".equals(string.getAttribute("name"))) {
				return string.getTextContent().trim();
			}
		}
		throw new IllegalStateException("no upload_url in " + SETTING);
	}

	public static void main(String[] args) throws Exception {
		String url = args.length > 0 ? args[0] : uploadUrlSetting();
		ResultServer server = new ResultServer(url);
		server.start();
		System.out.println("Results server stand-in listening at " + url + " (Ctrl-C stops it)");
		Thread.currentThread().join();
	}
}
