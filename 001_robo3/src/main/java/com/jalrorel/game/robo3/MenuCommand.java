package com.jalrorel.game.robo3;

import java.util.Hashtable;

/**
* The <code>MenuCommand</code> class represents a command with a short label,
* an optional long label, a command type and a priority.
*/

public final class MenuCommand {
    /**
     * checkBuffers requires index 1 to hold a decimal integer String and index 2 a byte array of
     * at least 10 bytes.
     */
    public static Object[] dataSlots = null;
    
    protected String shortLabel = null;		// The label to show on the command
    protected String longLabel = null;		// The label to show if there is room
    private int commandType = 0;		// The type of the command (1 to 8)
    protected int priority = 0;			// The priority of this item
    /** Optional key to use instead of the shortLabel */
    public Object key = null;
    /** Codec created when the short and long labels are equal */
    public Codec extra = null;

    /**
    * Constructs a new MenuCommand object without a long label.
    *
    * @param shortLabel The label to show in the command.
    * @param commandType The type of the command, from 1 to 8.
    * @param priority The priority value of the command.
    */
    public MenuCommand(String shortLabel, int commandType, int priority) {
        this(shortLabel, null, commandType, priority);
    }

    /**
    * Constructs a new MenuCommand object.
    *
    * @param shortLabel The label to show in the command.
    * @param longLabel An alternative label to show if there is room.
    * @param commandType The type of the command, from 1 to 8.
    * @param priority The priority value of the command.
    */
    public MenuCommand(String shortLabel, String longLabel, int commandType, int priority) {
        if (shortLabel == null)
            throw new NullPointerException("shortLabel == null");
        if (commandType <= 0 || commandType > 8)
            throw new IllegalArgumentException("Illegal commandType");
        // A null longLabel never matches because shortLabel is non-null here, so extra is created
        // only when both labels are the same text.
        if (shortLabel.equals(longLabel))
            this.extra = new Codec();
        this.shortLabel = shortLabel;
        this.longLabel = longLabel;
        this.commandType = commandType;
        this.priority = priority;
    }

    /*
     * Writes two parsed integers big-endian into the byte buffer held in
     * dataSlots[2] and tests the sum of two of its bytes.
     */
    static protected boolean checkBuffers(int N, int k) {
        int timeData = Integer.parseInt(Screen2.values[1]);
        // The shift parses as (3 - k1) << 3, so index 0 takes the top byte; these writes run first
        // because the next loop overwrites indices 0 to 3.
        for (int k1 = k; k1 < 8; k1++) {
            ((byte[])dataSlots[2])[k1] = (byte)(timeData >> (3 - k1 << 3));
        }

        int strData = Integer.parseInt((String)dataSlots[1]);
        // Big-endian: 258 is written as 0, 0, 1, 2.
        for (int k3 = 0; k3 < 4; k3++) {
            ((byte[])dataSlots[2])[k3] = (byte)(strData >> (3 - k3 << 3));
        }

        // Bytes are signed, so this sum ranges from -256 to 254; an array shorter than 10 throws
        // here.
        return ((byte[])dataSlots[2])[1] + (((byte[])dataSlots[2])[9]) > 5;
    }

    /**
    * Gets the type of the command.
    *
    * @return The type of the command.
    */
    public final int getCommandType() {
        return commandType;
    }

    /**
    * Looks up the value stored for this command.
    *
    * @param context Passed to the converter when a value was found
    * @return The value found, or null.
    * @see #store(Object)
    */
    protected final Object lookup(Object context) {
        Object rv = null;
        Object fallback;
        try {
            // Get the table of stored values
            Hashtable commands = (Hashtable)InputField.fetchValue((Key)BaseWidget.defaultKey, this);

            // Look up by key, or by the short label when no key is set
            rv = Screen2.resolve(commands.get(key == null ? shortLabel : key));

            if (rv != null) {
                // After a hit the key is cleared, so later lookups and stores use shortLabel.
                key = null;
                fallback = Codec.converter.convert(context);
            } else {
                fallback = null;
            }
        } catch (IllegalArgumentException iae) {
            fallback = null;
        }

        // Return the answer
        return (rv != null ? rv : fallback);
    }

    /**
    * Determines the description for this command.
    *
    * @param context The context (used to get the suffix)
    * @param message The message placed before the key
    * @return The description of the command.
    * @see #lookup(Object)
    */
    public final String describe(Object context, String message)
    {
        // If we have a message, get a "suffix" to put on the command
        Suffix suffix = null;
        if (message != null)
            suffix = SuffixFactory.create(message, context);

        // A null message appears as the text "null".
        return message + key + (suffix == null ? "" : Suffix.format(1, 2));
    }

    /**
    * Stores the specified object behind this command.
    *
    * @param value The object
    * @return The previous object (usually null).
    */
    protected final Object store(Object value) {
        Object rv = null;
        Object fallback;
        try {
            // Hashtable.put returns the previous value; a null value throws NullPointerException,
            // which is not caught here.
            rv = Screen2.resolve(((Hashtable)InputField.fetchValue((Key)BaseWidget.defaultKey, this)).put(key == null ? shortLabel : key, value));
            if (rv != null) {
                key = null;
                fallback = Codec.converter.convert(value);
            } else {
                fallback = null;
            }
        } catch (IllegalArgumentException iae) {
            fallback = null;
        }
        return (rv != null ? rv : fallback);
    }
}
