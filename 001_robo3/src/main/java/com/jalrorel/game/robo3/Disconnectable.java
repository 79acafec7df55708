package com.jalrorel.game.robo3;

/**
 * A connection that can be closed.
 */
public interface Disconnectable {
	void disconnect();
}
