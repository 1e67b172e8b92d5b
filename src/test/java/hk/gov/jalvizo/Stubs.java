package hk.gov.jalvizo;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Starts the stand-in servers of stubs/ once per test JVM, as separate processes, and keeps what
 * they print. Robolectric sandboxes each have their own statics, so the state lives in the JVM's
 * system properties.
 */
public class Stubs {

	/** The content server on the port config.xml names; returns its output lines. */
	public static List<String> contentServer() {
		return start("stubs/server/ContentServer.java", "ContentServer listening", "18080");
	}

	/** The Facebook service stand-in (https://graph.fbstub.test:18443). */
	public static List<String> facebookServer() {
		return start("stubs/facebook/FacebookServer.java", "FacebookServer listening", "18443", "target/fbstub.p12");
	}

	/** A server on a free port that answers every request with the same body (an odd reply from the content server); returns its address. */
	public static String replying(String body) {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			server.createContext("/", ex -> {
				ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
				ex.getResponseBody().write(bytes);
				ex.close();
			});
			server.start();
			return "http://127.0.0.1:" + server.getAddress().getPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static synchronized List<String> start(String source, String ready, String... args) {
		Object started = System.getProperties().get(source);
		if (started != null) {
			return (List<String>) started;
		}
		List<String> output = Collections.synchronizedList(new ArrayList<String>());
		try {
			List<String> command = new ArrayList<String>();
			command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
			command.add(source);
			Collections.addAll(command, args);
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = out.readLine()) != null && !line.startsWith(ready)) {
				System.out.println(line);
			}
			if (line == null) {
				throw new IllegalStateException(source + " did not start");
			}
			Thread reader = new Thread(() -> out.lines().forEach(output::add));
			reader.setDaemon(true);
			reader.start();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		System.getProperties().put(source, output);
		return output;
	}
}
