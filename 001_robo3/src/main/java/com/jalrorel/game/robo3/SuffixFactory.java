package com.jalrorel.game.robo3;

/** Picks the suffix for a command's message; no message has one in this build. */
public final class SuffixFactory {
    public static Suffix create(String message, Object context) {
        return null;
    }
}
