package com.jalrorel.game.robo3;

import java.net.HttpURLConnection;

/**
 * Base of the connections over an HttpURLConnection.
 */
abstract class ConnectionBase {
	private HttpURLConnection connection;

	protected ConnectionBase(HttpURLConnection connection) {
		this.connection = connection;
	}
}
