/*
 * Keeps each store's records as byte arrays in memory and mirrors them to one private file. open
 * either loads that file, creates an empty one, or fails; every addRecord and setRecord then
 * rewrites the whole file through save. The file holds a short record count followed by each
 * record as an int length and its bytes. A record's id is its position plus one.
 */
package com.jalrorel.game.robo3;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * A named store of records, numbered from 1, kept as one file among the app's private files.
 */
public final class RecordStorage {

	/**
	 * Name of the private file, "rms-" plus the store's name; deleteStore builds the same name to
	 * remove it.
	 */
	private final String file;
	private final Vector records = new Vector();

	private RecordStorage(String name) {
		file = "rms-" + name;
	}

	/**
	 * Throws IOException when the store does not exist and create is false.
	 */
	public static RecordStorage open(String name, boolean create) throws IOException {
		RecordStorage store = new RecordStorage(name);
		if (new File(AppCtrl.activity.getFilesDir(), store.file).exists()) {
			DataInputStream in = new DataInputStream(AppCtrl.activity.openFileInput(store.file));
			// Reads back the layout save writes: the short count, then a length-prefixed byte
			// array for each record.
			for (int n = in.readShort(); n > 0; --n) {
				byte[] record = new byte[in.readInt()];
				in.readFully(record);
				store.records.addElement(record);
			}
			in.close();
		} else if (create) {
			// Writes a store with a count of 0, so a later open with create false finds it.
			store.save();
		} else {
			throw new IOException("no record store " + name);
		}
		return store;
	}

	public static void deleteStore(String name) {
		AppCtrl.activity.deleteFile(new RecordStorage(name).file);
	}

	public int getRecordCount() {
		return records.size();
	}

	/** Returns the new record's id */
	public int addRecord(byte[] data, int offset, int length) throws IOException {
		records.addElement(copy(data, offset, length));
		save();
		// Records are only appended here, so the new id is the new size: the third record added
		// gets id 3.
		return records.size();
	}

	public void setRecord(int id, byte[] data, int offset, int length) throws IOException {
		// Id 1 is element 0; an id outside 1 to getRecordCount makes the Vector throw.
		records.setElementAt(copy(data, offset, length), id - 1);
		save();
	}

	public byte[] getRecord(int id) {
		// Hands out a copy, so changing the returned array leaves the stored record alone.
		return ((byte[]) records.elementAt(id - 1)).clone();
	}

	private static byte[] copy(byte[] data, int offset, int length) {
		byte[] record = new byte[length];
		System.arraycopy(data, offset, record, 0, length);
		return record;
	}

	private void save() throws IOException {
		DataOutputStream out = new DataOutputStream(AppCtrl.activity.openFileOutput(file, Context.MODE_PRIVATE));
		out.writeShort(records.size());
		for (int i = 0; i < records.size(); ++i) {
			byte[] record = (byte[]) records.elementAt(i);
			out.writeInt(record.length);
			out.write(record);
		}
		out.close();
	}
}
