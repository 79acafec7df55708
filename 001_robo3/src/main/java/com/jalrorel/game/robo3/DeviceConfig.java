package com.jalrorel.game.robo3;

/**
 * Per-screen-size tables AppCtrl reads at start; empty here, so no prefix or orientation is set.
 */
public final class DeviceConfig
{
  /** Asset path prefix per width bucket (below 320, 320, above) */
  public static String[] resourcePrefixes = null;

  /** Requested orientation per width bucket */
  public static int[] orientations = null;

  /** Encoded entries for GameHolder.entries; none in this build */
  public static byte[][] defaultEntries = {};
}
