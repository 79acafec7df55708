package com.jalrorel.game.robo3;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class GameController
{
	public static SoundPlayer display;
	private static String cachedKey;
	private static int[] codeTable;
	public static boolean debugMode;

	// --- Key system ---
	private static byte[] keyName;
	private static byte[] altKeyName;
	private static byte[] midletCldcKey;
	private static byte[] keyThree;

	// Compare a descriptor attribute with the stored value and record the result in props
	private static int resolveVersion(AppDescriptor ad, Hashtable props,
			String str, int offset)
	{
		// The sign of the stored value records the outcome: ret when the attribute matches, -ret
		// when only the alternate attribute matches.
		int ret = randomOffset();
		String key = null;
		try {
			String v = new String(keyName);
			String name = ad.getAttribute(v);
			key = (String) GameThread.properties.get(str);
			v = new String(hexToBytes(key, offset, false));
			if (!name.equals(v)) {
				String alt = new String(altKeyName);
				alt = ad.getAttribute(alt);
				if (alt.equals(v))
					props.put(new String(keyName), "" + -ret);
			} else {
				props.put(new String(keyName), "" + ret);
				v = new String(midletCldcKey);
				v = ad.getAttribute(v);
				if (v.equals("1.1"))
					props.put(new String(keyName), "1.1");
				else
					props.put(new String(keyName), "1.0");
				v = new String(keyThree);
				v = ad.getAttribute(v);
				if (v.equals("1.0"))
					props.put(new String(keyName), "1.0");
				else
					props.put(new String(keyName), "2.0");
			}
		} catch (Exception e) {
			// Only a failure while key is still null records -ret. Later failures leave props as
			// they are.
			if (key == null) {
				ret = -ret;
				props.put(new String(keyName), "" + ret);
			}
		}
		return ret;
	}

	// Format milliseconds as MM:SS, or as MM:SS.hh when the flag is set
	private static String formatTime(int ms, boolean showMinutes)
	{
		// Non-positive times show as "?" only with the flag set. Without it, a negative ms gives
		// negative fields.
		if (ms <= 0 && showMinutes) {
			return "?";
		}
		int min = ms / 60000;
		ms -= min * 60000;
		int sec = ms / 1000;
		ms -= sec * 1000;
		StringBuffer sb = new StringBuffer();
		if (min < 10) {
			sb.append('0');
		}
		sb.append(min);
		sb.append(':');
		if (sec < 10) {
			sb.append('0');
		}
		sb.append(sec);
		if (showMinutes) {
			// 83456 ms gives min 1, sec 23, sub 45, so "01:23.45".
			int sub = ms / 10;
			sb.append('.');
			if (sub < 10) {
				sb.append('0');
			}
			sb.append(sub);
		}
		return sb.toString();
	}

	// Read a UTF string, or a line of bytes ending in '\r'
	private static String readString(DataInputStream dis, boolean mode)
			throws IOException
	{
		if (mode) {
			return dis.readUTF();
		}
		StringBuffer sb = new StringBuffer();
		// End of stream also ends the line, because the exception is swallowed.
		try {
			while (true) {
				int b = dis.readByte();
				if (b == '\r')
					break;
				sb.append((char) b);
			}
			// Skip trailing byte after '\r'
			dis.readByte();
		} catch (Exception e) {
		}
		if (sb.length() > 0) {
			return sb.toString();
		}
		// An empty line or an immediate end of stream gives null, not "".
		return null;
	}

	// Replace "!N!" placeholder in str with number derived from code
	public static String expandCountToken(String str, int code)
	{
		int idx = str.indexOf("!N!");
		if (idx == -1) {
			return str;
		}
		// Codes not listed leave n at 0.
		int n = 0;
		switch (code) {
		case 8:
			n = 3;
			break;
		case 9:
			n = 8;
			break;
		case 10:
			n = 15;
			break;
		case 12:
			n = 100;
			break;
		case 13:
			n = 350;
			break;
		case 14:
			n = 450;
			break;
		case 15:
			n = 50;
			break;
		case 16:
			n = 75;
			break;
		case 17:
			n = 100;
			break;
		case 18:
			n = 1000;
			break;
		case 21:
			n = 60;
			break;
		case 22:
			n = 90;
			break;
		}
		// Only the first "!N!" is replaced, so "Get !N!" with code 12 gives "Get 100".
		return str.substring(0, idx) + n +
				str.substring(idx + "!N!".length());
	}

}
