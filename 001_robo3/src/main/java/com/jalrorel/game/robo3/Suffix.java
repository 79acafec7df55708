package com.jalrorel.game.robo3;

/** A suffix put after a command's description; none has any text in this build. */
public final class Suffix {
    public static String format(int from, int to) {
        return "";
    }
}
