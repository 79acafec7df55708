package com.jalrorel.game.robo3;

/**
 * Class LocalizedText - holds a name and a value and turns them into text
 */
public final class LocalizedText
{
  /**
   * Source object
   */
  private Object source = null;
  /**
   * Name of localized field
   */
  private String name = null;
  /**
   * Value of localized field
   */
  private Object value;

  /**
   * Constructor LocalizedText
   * @param source - source object
   * @param value - value of the field
   * @param name - name of the field
   */
  LocalizedText(final InputField unused, final Object source, final Object value, final String name)
  {
    this.source = source;
    this.value = value;
    this.name = name;
  }

  /**
   * Method toText<br>
   * @return the text built from <code>name</code> and <code>value</code>
   */
  public final String toText()
  {

    // Passes an empty string, then name, then value. evaluate must return a String, or the cast
    // throws ClassCastException.
    return (String) StringUtil.evaluate(new Object[] { "", name, value });
  }
}
