/*
 * Streamable source that can also be opened as a DataInputStream.
 */
package com.jalrorel.game.robo3;

import java.io.DataInputStream;
import java.io.IOException;

public interface DataSource extends Streamable {
	DataInputStream openInputStream() throws IOException;
}
