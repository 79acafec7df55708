package com.jalrorel.game.robo3;

import java.util.zip.CRC32;

/**
 * Checksums the game puts into its web requests.
 */
public final class Checksum {

	/** Key material: none in this build */
	public static final byte[][] table = { {} };

	/** The CRC-32 of the text's bytes, in hex */
	public static String digest(String text) {
		CRC32 crc = new CRC32();
		crc.update(text.getBytes());
		return Long.toHexString(crc.getValue());
	}
}
