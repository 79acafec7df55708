package com.jalrorel.game.robo3;

import java.util.Hashtable;

/**
 * A text key. tableFor gives the table of values kept under a name, made on first use.
 */
public final class Key {
	private static final Hashtable tables = new Hashtable();

	private String text;

	public Key(String text, int type) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public static Hashtable tableFor(String name) {
		synchronized (tables) {
			Hashtable table = (Hashtable) tables.get(name);
			if (table == null) {
				table = new Hashtable();
				tables.put(name, table);
			}
			return table;
		}
	}
}
