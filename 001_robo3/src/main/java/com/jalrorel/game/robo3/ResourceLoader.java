package com.jalrorel.game.robo3;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the app's assets.
 */
public final class ResourceLoader
{
  /**
   * Throws IOException when the asset is missing. The flag is what TextMetrics.drawLabel found
   * for the name; it changes nothing here.
   */
  public static InputStream open(final String name, final boolean drawNow) throws IOException
  {
    return AppCtrl.activity.getAssets().open(name);
  }
}
