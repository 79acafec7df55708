package com.jalrorel.game.robo3;

/**
 * Class StringUtil - string helpers
 */
public final class StringUtil
{
  /**
   * Joins the parts into one String, a null part as "null"
   */
  public static Object evaluate(final Object[] parts)
  {
    final StringBuffer sb = new StringBuffer();
    for (int i = 0; i < parts.length; ++i)
    {
      sb.append(parts[i]);
    }
    return sb.toString();
  }
}
