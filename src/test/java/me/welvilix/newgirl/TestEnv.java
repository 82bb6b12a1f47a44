package me.welvilix.newgirl;

import java.io.File;

import me.welvilix.server.LocalServer;

/** Starts the local server once per JVM and points the app's server URLs at it. */
public final class TestEnv {
	private static String root;

	public static synchronized String server() throws Exception {
		if (root == null) {
			int port = LocalServer.start(0);
			LocalServer.setResDir(new File("src/main/assets/Android"));
			root = "http://127.0.0.1:" + port + "/";
			System.setProperty("serverroot", root);
		}
		return root;
	}
}
