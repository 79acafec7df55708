package com.jalrorel.game.robo3;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Wraps an Android Paint to measure text and report the font size, keeping instances in a static
 * table; getInstance always uses the key "0", so only one instance is created through it. The
 * first construction also initialises shared state: it sets currentFont, decodes Codec.key from
 * bytes, and builds the dictionary used by drawLabel and checkKey. decodeUtf reads a
 * length-prefixed modified-UTF-8 string, the format written by DataOutputStream.writeUTF.
 */
public final class TextMetrics
{

    public final int measureWidth(String s)
    {
        return (int)paint.measureText(s);
    }

    public final int measureSubstring(String s, int i, int j)
    {
        // j is a length, not an end index: measureSubstring("hello", 1, 3) measures "ell".
        return measureWidth(s.substring(i, i + j));
    }

    public final boolean drawLabel(String s, String s1)
    {
        try
        {
            lastValue =  dictionary.lookup(s);
        }
        catch(Exception exception) { 	lastValue =  Codec.table.lookup(BaseWidget.defaultKey);	}
        // Returns false when neither lookup gives a value or s is null; otherwise the helper is
        // created on the first call that gets this far.
        if(lastValue == null || s == null) return false;
        if(labelHelper == null)
            labelHelper = new LabelHelper(s, null, 1, null);
        // The looked-up value must be a String array, which matchesAny tests s against.
        return BaseWidget2.matchesAny(0, s,(String[])lastValue);
    }

    public final int getFontSize()
    {
        return (int)paint.getTextSize();
    }

    public static TextMetrics getInstance()
    {
        currentKey = defaultKeyName;
        TextMetrics textmetrics = (TextMetrics)fontCache.get(currentKey);
        if(textmetrics == null)
        {
            // This instance uses the default typeface, normal style and the base text size.
            textmetrics = new TextMetrics(0, 0, 0);
            fontCache.put(currentKey, textmetrics);
        }
        return textmetrics;
    }

    private TextMetrics(int i, int j, int k)
    {
        // An i of 32 selects monospace, and any other value selects the default typeface.
        final Typeface typeface = i != 32 ? Typeface.DEFAULT : Typeface.MONOSPACE;

        int style = Typeface.NORMAL;
        if ((j & 1 & 2) != 0)
            style = Typeface.BOLD_ITALIC;
        else if ((j & 1) != 0)
            style = Typeface.BOLD;
        else if ((j & 2) != 0)
            style = Typeface.ITALIC;

        // Shared setup runs only on the first construction, while currentFont is still null;
        // Codec.key must hold a byte array at that point because it is replaced by its decoded
        // string.
        if(currentFont == null)
        {
            currentFont = (BaseWidget2) placeholder;
            Codec.cached = null;
            Codec.key = decodeUtf((byte[])Codec.key, true);
            title = currentFont.getLabelText();
            dictionary = new GameHolder("", (String)title);
            MenuCommand.dataSlots = new Object[3];
        }

        paint.setTypeface(Typeface.create(typeface, style));
        if ((j & 4) != 0) {
            paint.setUnderlineText(true);
        }

        // A k of 8 gives a size 2 below baseSize and 16 gives one 2 above; for example, with a
        // default text size of 12 the sizes are 16, 18 and 20.
        int textSize = baseSize;
        if (k == 8) {
            textSize = smallSize;
        } else if (k == 16) {
            textSize = largeSize;
        }
        paint.setTextSize(textSize);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG.
     */
    protected Paint paint = new Paint(1);
    private LabelHelper labelHelper = null;  
    private Object lastValue;
    private static final String defaultKeyName = "0";
    private static String currentKey;
    private static final Hashtable fontCache;
    /**
     * Computed once from a fresh Paint's default text size plus 6, truncated to an int.
     */
    private static final int baseSize = (int)(new Paint(1).getTextSize() + 6F);
    private static final int smallSize = baseSize - 2;
    private static final int largeSize = baseSize + 2;
    private static BaseWidget2 dictionary = null; 
    protected static Object sharedObject = null;
    static 
    {
        fontCache = new Hashtable();
        
        currentKey = null;
    }

    public static final String decodeUtf(byte abyte0[], boolean flag)
    {
        // A null array gives an empty string, while bytes that cannot be read give null, so the
        // two cases return different results.
        if(abyte0 == null)
            return "";
        String s = null;
        try
        {
            // readUTF expects a two-byte length followed by that many modified-UTF-8 bytes; an
            // array shorter than two bytes throws and gives null.
            s = (new DataInputStream(new ByteArrayInputStream(abyte0))).readUTF();
            return s;
        }
        catch(IOException ioexception)
        {
            return null;
        }
    }


 
    public static boolean checkKey(Object obj)
    {
        try
        {
            // entries is expected to hold byte arrays here; each one is decoded, and the resulting
            // String array is stored back, or null if it is empty.
            if(GameHolder.entries != null)
            {
                String as[] = new String[((byte[][])GameHolder.entries).length];
                for(int i = 0; i < as.length; i++)
                {
                    as[i] = decodeUtf(((byte[][])GameHolder.entries)[i], true);
                }

                GameHolder.entries = as.length <= 0 ? null : as;
            }
            // A match needs non-null entries and a dictionary lookup result equal to obj.
            return GameHolder.entries != null && dictionary.lookup(GameHolder.entries).equals(obj);
        }
        catch(Exception exception)
        {
            // An error during the check counts as a mismatch
            return false;
        }
    }
    
    public static BaseWidget2 currentFont = null;
    public static BaseWidget2 fallbackFont = null;

    private static final Object placeholder = new InputField(decodeUtf(new byte[] {}, true), null, 1, 0);

    public static String labels[] = new String[] {
        "", ""
    };


    public static byte[] data = new byte[0];
    public static Object title = "MIDlet-XSection";

}
