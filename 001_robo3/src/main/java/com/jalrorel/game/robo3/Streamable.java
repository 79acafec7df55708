package com.jalrorel.game.robo3;

/**
 * Base of the stream connections (DataSource, StreamWritable).
 */
public interface Streamable {
}
