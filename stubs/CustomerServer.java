/*
 * Stand-in for the activation server, which can't be had here. JDK only. From the project's root:
 *   java stubs/CustomerServer.java [settings, default stubs/server.properties]
 * Listens on port 8080 of this machine, serves stubs/images/ under /images/ and answers the app's
 * activation checks at /servlet/CustomerServlet. The settings (key, codes, black, busy) are read at
 * each request; activated devices and taken codes are kept while it runs.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CustomerServer {
	static final Map<String, String> activated = new HashMap<>(); // pcbsn -> code
	static final Map<String, String> taken = new HashMap<>(); // code -> pcbsn

	public static void main(String[] args) throws IOException {
		Path settings = Path.of(args.length > 0 ? args[0] : "stubs/server.properties");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
		server.createContext("/images/", ex -> {
			Path file = Path.of("stubs/images", Path.of(ex.getRequestURI().getPath()).getFileName().toString());
			if (Files.isRegularFile(file))
				send(ex, 200, Files.readAllBytes(file));
			else
				send(ex, 404, "not found".getBytes(UTF_8));
		});
		server.createContext("/servlet/CustomerServlet", ex -> {
			String answer = answer(new String(ex.getRequestBody().readAllBytes(), UTF_8), settings);
			if (answer == null)
				send(ex, 400, "bad request".getBytes(UTF_8));
			else
				send(ex, 200, answer.getBytes(UTF_8));
		});
		server.start();
		System.out.println("CustomerServer listening on port 8080");
	}

	/** Returns the JSON answer to a form body, or null when the request can't be decoded. */
	static String answer(String body, Path settingsFile) throws IOException {
		Properties settings = new Properties();
		try (Reader reader = Files.newBufferedReader(settingsFile)) {
			settings.load(reader);
		}
		byte[] key = settings.getProperty("key", "").getBytes(UTF_8);
		String json = null;
		for (String pair : body.split("&"))
			if (pair.startsWith("json=") && key.length > 0) {
				try {
					byte[] data = Base64.getMimeDecoder().decode(URLDecoder.decode(pair.substring(5), UTF_8));
					json = new String(cipher(data, key), UTF_8);
				} catch (IllegalArgumentException e) {
					return null;
				}
			}
		String pcbsn = field(json, "pcbsn"), ext0 = field(json, "ext0");
		if (pcbsn == null || ext0 == null)
			return null;
		pcbsn = URLDecoder.decode(pcbsn, UTF_8);
		String code = URLDecoder.decode(ext0, UTF_8).replace(" ", "");
		boolean black = list(settings, "black").contains(pcbsn);
		String flag;
		synchronized (activated) {
			if (Boolean.parseBoolean(settings.getProperty("busy")))
				flag = "BUSY";
			else if (black)
				flag = "DENY";
			else if (activated.containsKey(pcbsn))
				flag = "PASS";
			else if (code.isEmpty() || !list(settings, "codes").contains(code))
				flag = "FAIL";
			else if (taken.containsKey(code))
				flag = "USED";
			else {
				activated.put(pcbsn, code);
				taken.put(code, pcbsn);
				flag = "SUCC" + code;
			}
		}
		String ret = "{\"flag\":\"" + flag + "\",\"pcbsn\":\"" + pcbsn + "\",\"test\":\"" + (black ? "BLACK" : "WHITE") + "\"}";
		String enc = "{\"pcbsn\":\"" + pcbsn + "\",\"code\":\"" + activated.get(pcbsn) + "\"}";
		return "{\"ret\":\"" + seal(ret, key) + "\",\"enc\":\"" + seal(enc, key) + "\"}";
	}

	/** The cipher shared with the device (stubs/jnidemo.c): each byte XOR the key, repeated. */
	static byte[] cipher(byte[] data, byte[] key) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			out[i] = (byte) (data[i] ^ key[i % key.length]);
		return out;
	}

	static String seal(String text, byte[] key) {
		return Base64.getEncoder().encodeToString(cipher(text.getBytes(UTF_8), key));
	}

	/** Reads "name":"value" from the app's JSON, whose values are URL-encoded or Base64. */
	static String field(String json, String name) {
		if (json == null)
			return null;
		Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	static List<String> list(Properties settings, String name) {
		return Arrays.asList(settings.getProperty(name, "").trim().split("\\s*,\\s*"));
	}

	static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
