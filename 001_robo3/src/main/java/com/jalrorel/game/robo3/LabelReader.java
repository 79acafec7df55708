package com.jalrorel.game.robo3;

/**
 * Reads a value for the given labels into result. Nothing is read in this build, so result stays
 * null.
 */
final class LabelReader {
	static Object[] source = null;

	Object result = null;
	private String[] labels;

	LabelReader(String[] labels) {
		this.labels = labels;
	}

	void read() {
	}
}
