package com.jalrorel.game.robo3;

import java.io.IOException;
import java.net.ProtocolException;

/**
 * Request method and headers plus the response code. Closing comes from Closeable2.
 */
public interface Connection extends Closeable2 {
	void setMethod(String str) throws ProtocolException;

	void setHeader(String key, String val);

	int getResponseCode() throws IOException;
}
