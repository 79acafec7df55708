package com.jalrorel.game.robo3;

import android.util.Log;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Stand-in for the licence server that the trial's activation posts to. It runs on this machine
 * as the HTTP proxy that the settings http(s).proxyHost/proxyPort point the program at, and it
 * refuses every request (403) and logs it.
 */
public final class ActivationServer {

	public static HttpServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			Log.i("ActivationServer", "refused " + exchange.getRequestMethod());
			exchange.sendResponseHeaders(403, -1);
			exchange.close();
		});
		server.start();
		for (String scheme : new String[] { "http", "https" }) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", "" + server.getAddress().getPort());
		}
		return server;
	}
}
