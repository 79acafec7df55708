package com.jalrorel.game.robo3;

import java.io.IOException;
import java.net.ProtocolException;

/**
 * Request method and headers plus the response code. Closing comes from Disconnectable.
 */
public interface Connection extends Disconnectable {
	void setMethod(String str) throws ProtocolException;

	void setHeader(String key, String val);

	int getResponseCode() throws IOException;
}
