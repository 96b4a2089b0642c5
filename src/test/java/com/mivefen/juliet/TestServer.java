package com.mivefen.juliet;

import java.net.URI;

import stubserver.StubServer;

/** Test helper: starts the replacement backend once per JVM on the port of the juliet.server setting. */
public final class TestServer {
	public static StubServer server;

	private TestServer() {
	}

	public static synchronized String url() throws Exception {
		String url = System.getProperty("juliet.server");
		if (System.getProperty("juliet.server.started") == null) {
			server = StubServer.start(URI.create(url).getPort());
			System.setProperty("juliet.server.started", "true");
		}
		return url;
	}
}
