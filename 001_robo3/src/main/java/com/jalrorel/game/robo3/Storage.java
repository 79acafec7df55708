package com.jalrorel.game.robo3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keeps a table's text entries in a private file, each byte XORed with a key.
 */
public final class Storage {

	/** Adds the entries of file name to the table; a missing file adds none */
	public static void load(Hashtable table, String name, int key) {
		try {
			DataInputStream in = new DataInputStream(AppCtrl.activity.openFileInput(name));
			byte[] data = new byte[in.available()];
			in.readFully(data);
			in.close();
			in = new DataInputStream(new ByteArrayInputStream(xor(data, key)));
			for (int n = in.readShort(); n > 0; --n) {
				table.put(in.readUTF(), in.readUTF());
			}
		} catch (Exception e) {
		}
	}

	/** Writes the table's text entries to file name */
	public static void store(Hashtable table, String name, int key) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			Hashtable texts = new Hashtable();
			for (Enumeration e = table.keys(); e.hasMoreElements();) {
				Object k = e.nextElement();
				if (k instanceof String && table.get(k) instanceof String) {
					texts.put(k, table.get(k));
				}
			}
			out.writeShort(texts.size());
			for (Enumeration e = texts.keys(); e.hasMoreElements();) {
				String k = (String) e.nextElement();
				out.writeUTF(k);
				out.writeUTF((String) texts.get(k));
			}
			OutputStream file = AppCtrl.activity.openFileOutput(name, 0);
			file.write(xor(bytes.toByteArray(), key));
			file.close();
		} catch (Exception e) {
		}
	}

	/** The number of entries file name holds, or -1 when it can't be read */
	public static int read(Hashtable table, String name, int key) {
		Hashtable stored = new Hashtable();
		load(stored, name, key);
		return AppCtrl.activity.getFileStreamPath(name).exists() ? stored.size() : -1;
	}

	private static byte[] xor(byte[] data, int key) {
		for (int i = 0; i < data.length; ++i) {
			data[i] ^= key;
		}
		return data;
	}
}
