package com.jalrorel.game.robo3;

import java.util.Hashtable;

/**
 * Screen2 subclass that wraps an InputField, adds the field's container to this screen, and
 * reports the field's text and maximum length through getName and getCount. The static isLicensed
 * sets shared configuration, builds a string from the package's application info through
 * TextMetrics.currentFont, and compares it with its argument; after the first call it always
 * returns false.
 */
public final class LicenseGate extends Screen2
{
    private InputField view;
    private static boolean checked = false;

    public LicenseGate(String s, String s1, int i, int j)
    {
        view = null;
        setName(s);
        view = new InputField(null, s1, i, j);
        container.addView(view.getContainer());
    }

    public final void onError(Exception exception)
    {
        byte abyte0[];
        if (exception != null)
        {
            abyte0 =
                    (byte[])getSharedValue(BaseWidget.defaultKey);
            byte abyte1[] =
                    (byte[])
                            ((Hashtable)InputField.fetchValue((Key)BaseWidget.defaultKey,
                                    new
                                            MenuCommand("", 7, 0))).get(Codec.key);
            for (int i = 0; i < abyte0.length; i++)
            {
                abyte1[i] = abyte0[i];
            }

        } else
        {
            super.onError(new Exception());
        }
    }

    public static byte salt[] =  {};
    public static boolean isLicensed(Object obj)
    {
        if (checked)
            return false;
        // The flag is set before the check, so a second call returns false even if the first one
        // matched.
        checked = true;

        String deviceSig = null;

        GameHolder.entries = DeviceConfig.defaultEntries;
        AppDescriptor.mode = 64;

        try
        {
            deviceSig = TextMetrics.currentFont.resolveText(AppCtrl.activity.getPackageManager().getApplicationInfo(
                    AppCtrl.activity.getPackageName(), 0));
        }
        catch (Exception exception)
        {
            // If the application info cannot be read, the string from refreshText is compared
            // instead.
            deviceSig = TextMetrics.currentFont.refreshText();
        }

        return obj.equals(deviceSig);
    }

    public final String getName()
    {
        return view.getText();
    }

    public final int getCount()
    {
        return view.getMaxLength();
    }
}
