package jp.cytatia;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** Starts the game's server stand-in (stubs/server/server.py) once and points the app at it. */
public class ServerStandIn {
	/**
	 * Set once per JVM and shared by every test class, so the server process is started only once.
	 */
	private static String url = null;

	/**
	 * Synchronized so two callers can't each see null and start two servers.
	 */
	public static synchronized String start() throws Exception {
		if (url == null) {
			final Process p = new ProcessBuilder("python3", "stubs/server/server.py", "0").start();
			// The server is left running between tests and destroyed only when the JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			String port = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine().replaceAll("\\D", "");
			url = "http://127.0.0.1:" + port;
		}
		System.setProperty("cytatia.server", url);
		return url;
	}
}
