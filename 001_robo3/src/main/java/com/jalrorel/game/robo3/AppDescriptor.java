package com.jalrorel.game.robo3;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/** The application object, like a MIDlet: reads the descriptor /app.jad and runs the states AppCtrl asks for. */
public abstract class AppDescriptor
{

    public static int mode = 0;

    /** Descriptor entries, read on first use */
    private Hashtable descriptor = null;
    /** 0 created, 1 started, 2 paused */
    private int state = 0;

    /** Starts the app, or restarts it after a pause */
    protected abstract void start();

    /** The pause hook: the only other lifecycle member GameThread has, and its body pauses a level in play */
    protected abstract void pause();

    /** Ends the app */
    public abstract void stop();

    /**
     * A "Key: value" line of /app.jad, or null when the key or the file is missing.
     */
    public final String getAppProperty(String name)
    {
        synchronized (this)
        {
            if (descriptor == null)
            {
                descriptor = new Hashtable();
                try
                {
                    InputStream in = AppCtrl.openResource("/app.jad");
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        int colon = line.indexOf(':');
                        if (colon > 0)
                            descriptor.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                    }
                    reader.close();
                }
                catch (Exception exception)
                {
                }
            }
        }
        return name == null ? null : (String)descriptor.get(name);
    }

    /**
     * 1 starts or restarts, 2 pauses a started app. A repeated state is ignored.
     */
    public final synchronized void changeState(int newState)
    {
        if (newState == 1 && state != 1)
        {
            state = 1;
            start();
        } else
        if (newState == 2 && state == 1)
        {
            state = 2;
            pause();
        }
    }

    public final void destroy()
    {
        stop();
    }

    /**
     * Ends the app through its controller.
     */
    public final void finish()
    {
        AppCtrl.instance.finish();
    }
}
