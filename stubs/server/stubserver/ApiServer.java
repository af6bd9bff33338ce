// Stand-in for the app's API server, for tests and local runs (JDK only). Serves the files in
// its data folder, read again on every request:
//   /api/1 config.json, /api/3 notice.json, /api/4 listconfig.json (POST form or GET),
//   /api/2?link_id=&event= counts a hit, GET /hits the counts as JSON,
//   /list.zip a zip made on the fly with the one entry list.json, /player.html,
//   /files/<name>; anything else 404. "{base}" in JSON text becomes "http://<Host>/".
// Run: java stubs/server/stubserver/ApiServer.java [dataDir] [port]
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ApiServer {
	static final String JSON = "application/json; charset=utf-8";
	static final Map<Integer, Integer> HITS = new ConcurrentHashMap<>();

	/** Hits counted for linkId since the server started. */
	public static int hits(int linkId) {
		return HITS.getOrDefault(linkId, 0);
	}

	/** Starts a server on port (0 = any free one) serving dataDir; counts start from zero. */
	public static HttpServer start(int port, Path dataDir) throws IOException {
		HITS.clear();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange, dataDir);
			} catch (Exception e) {
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	static void handle(HttpExchange ex, Path dataDir) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> params = params(ex);
		switch (path) {
			case "/api/1":
				sendJson(ex, dataDir.resolve("config.json"));
				return;
			case "/api/3":
				sendJson(ex, dataDir.resolve("notice.json"));
				return;
			case "/api/4":
				sendJson(ex, dataDir.resolve("listconfig.json"));
				return;
			case "/api/2":
				countHit(ex, params.get("link_id"));
				return;
			case "/hits":
				sendHits(ex);
				return;
			case "/list.zip":
				sendZip(ex, dataDir.resolve("list.json"));
				return;
			case "/player.html":
				sendFile(ex, dataDir.resolve("player.html"), "text/html; charset=utf-8");
				return;
		}
		if (path.startsWith("/files/")) {
			String name = path.substring("/files/".length());
			if (!name.isEmpty() && !name.contains("/") && !name.contains("..")) {
				Path file = dataDir.resolve("files").resolve(name);
				String type = Files.probeContentType(file);
				sendFile(ex, file, type == null ? "application/octet-stream" : type);
				return;
			}
		}
		notFound(ex);
	}

	/** Query string and form body parameters (UTF-8, form-urlencoded). */
	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> map = new HashMap<>();
		parseInto(map, ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		if (body.length > 0)
			parseInto(map, new String(body, StandardCharsets.UTF_8));
		return map;
	}

	static void parseInto(Map<String, String> map, String text) {
		if (text == null)
			return;
		for (String pair : text.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	static void countHit(HttpExchange ex, String linkId) throws IOException {
		int id;
		try {
			id = Integer.parseInt(linkId.trim());
		} catch (RuntimeException e) {	// missing or not a number
			send(ex, 400, JSON, "{\"res_code\":1,\"res_msg\":\"bad link_id\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		HITS.merge(id, 1, Integer::sum);
		send(ex, 200, JSON, "{\"res_code\":0,\"res_msg\":\"\"}".getBytes(StandardCharsets.UTF_8));
	}

	static void sendHits(HttpExchange ex) throws IOException {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<Integer, Integer> e : new TreeMap<>(HITS).entrySet()) {
			if (sb.length() > 1)
				sb.append(',');
			sb.append('"').append(e.getKey()).append("\":").append(e.getValue());
		}
		send(ex, 200, JSON, sb.append('}').toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The JSON file's text with {base} replaced; null when the file is absent. */
	static byte[] jsonText(HttpExchange ex, Path file) throws IOException {
		if (!Files.isRegularFile(file))
			return null;
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null) {
			InetSocketAddress local = ex.getLocalAddress();
			host = local.getHostString() + ":" + local.getPort();
		}
		String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		return text.replace("{base}", "http://" + host + "/").getBytes(StandardCharsets.UTF_8);
	}

	static void sendJson(HttpExchange ex, Path file) throws IOException {
		byte[] data = jsonText(ex, file);
		if (data == null)
			notFound(ex);
		else
			send(ex, 200, JSON, data);
	}

	static void sendZip(HttpExchange ex, Path listFile) throws IOException {
		byte[] data = jsonText(ex, listFile);
		if (data == null) {
			notFound(ex);
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("list.json"));
			zip.write(data);
			zip.closeEntry();
		}
		send(ex, 200, "application/zip", bytes.toByteArray());
	}

	static void sendFile(HttpExchange ex, Path file, String type) throws IOException {
		if (Files.isRegularFile(file))
			send(ex, 200, type, Files.readAllBytes(file));
		else
			notFound(ex);
	}

	static void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	public static void main(String[] args) throws IOException {
		Path dataDir = Paths.get(args.length > 0 ? args[0] : "stubs/server/data");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 18765;
		HttpServer server = start(port, dataDir);
		System.out.println("ApiServer on http://localhost:" + server.getAddress().getPort()
				+ "/ serving " + dataDir.toAbsolutePath());
	}
}
