package com.jalrorel.game.robo3;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Static helpers the game shares: arrays, number parsing, text, times and the record scrambling.
 */
public final class MathUtil {

	/** Milliseconds a frame of the game loop */
	private static final int FRAME_MS = 40;

	public static void collectGarbage() {
		System.gc();
	}

	public static int clamp(int value, int min, int max) {
		return value < min ? min : value > max ? max : value;
	}

	public static int sum(int[] values) {
		int total = 0;
		for (int i = 0; i < values.length; ++i) {
			total += values[i];
		}
		return total;
	}

	/** Index of value in the array, or -1; a null array holds nothing */
	public static int indexOf(int[] values, int value) {
		for (int i = 0; values != null && i < values.length; ++i) {
			if (values[i] == value) {
				return i;
			}
		}
		return -1;
	}

	/** A copy of the array (null counts as empty) with value added at the end */
	public static int[] appendInt(int[] values, int value) {
		int n = values == null ? 0 : values.length;
		int[] result = new int[n + 1];
		if (n > 0) {
			System.arraycopy(values, 0, result, 0, n);
		}
		result[n] = value;
		return result;
	}

	public static String[] appendString(String[] values, String value) {
		return concat(values, new String[] { value });
	}

	/** Both arrays in one; null counts as empty */
	public static String[] concat(String[] a, String[] b) {
		a = copyArray(a);
		b = copyArray(b);
		String[] result = new String[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/** A copy of the array; null gives an empty one */
	public static String[] copyArray(String[] values) {
		return values == null ? new String[0] : values.clone();
	}

	/** The parts between separators: "a||b" gives "a", "", "b"; null or "" gives none */
	public static String[] split(String text, char separator) {
		if (text == null || text.length() == 0) {
			return new String[0];
		}
		int count = 1;
		for (int i = text.indexOf(separator); i >= 0; i = text.indexOf(separator, i + 1)) {
			++count;
		}
		String[] parts = new String[count];
		int start = 0;
		for (int p = 0; p < count; ++p) {
			int end = text.indexOf(separator, start);
			parts[p] = end < 0 ? text.substring(start) : text.substring(start, end);
			start = end + 1;
		}
		return parts;
	}

	/** "1,2,3" gives {1, 2, 3}; null gives none */
	public static int[] parseIntArray(String text) {
		String[] parts = split(text, ',');
		int[] values = new int[parts.length];
		for (int i = 0; i < parts.length; ++i) {
			values[i] = parseInt(parts[i].trim(), 0, 0);
		}
		return values;
	}

	/**
	 * The decimal number (with an optional '-') that starts at index start, or def when there is
	 * none: parseInt("a12b", 1, 0) gives 12.
	 */
	public static int parseInt(String text, int start, int def) {
		int i = start;
		boolean negative = i < text.length() && text.charAt(i) == '-';
		if (negative) {
			++i;
		}
		if (i >= text.length() || text.charAt(i) < '0' || text.charAt(i) > '9') {
			return def;
		}
		int value = 0;
		while (i < text.length() && text.charAt(i) >= '0' && text.charAt(i) <= '9') {
			value = value * 10 + text.charAt(i++) - '0';
		}
		return negative ? -value : value;
	}

	/** Replaces the first mark in text: substitute("% of %", '%', "1") gives "1 of %" */
	public static String substitute(String text, char mark, String value) {
		int i = text.indexOf(mark);
		return i < 0 ? text : text.substring(0, i) + value + text.substring(i + 1);
	}

	/** The character at index, or a space past the end */
	public static char charAt(StringBuffer buffer, int index) {
		return index < buffer.length() ? buffer.charAt(index) : ' ';
	}

	/** Sets the character at index, padding the buffer with spaces up to it */
	public static void setCharAt(StringBuffer buffer, int index, char c) {
		while (buffer.length() <= index) {
			buffer.append(' ');
		}
		buffer.setCharAt(index, c);
	}

	/** A count of frames in milliseconds */
	public static int toTime(int frames) {
		return frames * FRAME_MS;
	}

	/** Writes a short count (-1 for null), then the values */
	public static void writeInts(DataOutputStream out, int[] values) throws IOException {
		out.writeShort(values == null ? -1 : values.length);
		for (int i = 0; values != null && i < values.length; ++i) {
			out.writeInt(values[i]);
		}
	}

	public static int[] readIntArray(DataInputStream in) throws IOException {
		int n = in.readShort();
		int[] values = n < 0 ? null : new int[n];
		for (int i = 0; i < n; ++i) {
			values[i] = in.readInt();
		}
		return values;
	}

	public static void writeArray(DataOutputStream out, boolean[] values) throws IOException {
		out.writeShort(values == null ? -1 : values.length);
		for (int i = 0; values != null && i < values.length; ++i) {
			out.writeBoolean(values[i]);
		}
	}

	public static boolean[] readBooleans(DataInputStream in) throws IOException {
		int n = in.readShort();
		boolean[] values = n < 0 ? null : new boolean[n];
		for (int i = 0; i < n; ++i) {
			values[i] = in.readBoolean();
		}
		return values;
	}

	/** Writes a short count (0 for null, as readStringArray reads it), then the strings */
	public static void writeArray(DataOutputStream out, String[] values) throws IOException {
		out.writeShort(values == null ? 0 : values.length);
		for (int i = 0; values != null && i < values.length; ++i) {
			out.writeUTF(values[i]);
		}
	}

	/**
	 * XORs the range with the bytes of key in turn; scrambling twice gives the data back.
	 */
	public static void scramble(byte[] data, int offset, int length, int key) {
		for (int i = 0; i < length; ++i) {
			data[offset + i] ^= (byte) (key >>> ((i & 3) << 3));
		}
	}
}
