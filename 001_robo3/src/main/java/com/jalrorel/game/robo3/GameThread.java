package com.jalrorel.game.robo3;

import java.util.Hashtable;

/**
 * Drives the application life cycle and runs the game loop on a background thread, holding global
 * game state in static fields. The first call to start does one-time setup (version, store,
 * timers, screen and loop thread), and later calls resume the controller instead. run waits until
 * the display shows the game screen, initialises the game, then ticks and repaints at a target of
 * about 40 ms per frame until stop clears running. Static helpers read typed values from the
 * shared properties table.
 */
public final class GameThread extends AppDescriptor
        implements Runnable
{

    public GameThread()
    {
    }

    protected final void start()
    {
        if(firstRun)
        {
            // A missing version property falls back to "1.0".
            version = getAppProperty("MIDlet-Version");
            if(version == null)
            {
                version = "1.0";
            }
            instance = this;
            GameController.text = (new String((byte[])GameController.text));
            Platform.initStore();
            GameController.initTimers();
            screen = new GameMidlet();
            // run repaints every 15 ms until this screen is the current one, so starting the
            // thread before setCurrent does not break the startup.
            gameThread = new Thread(this);
            gameThread.start();
            Codec.getInstance().setCurrent(screen);
            // Cleared last, so every later call to start takes the resume branch.
            firstRun = false;
        } else
        {
            GameController.resume();
        }
        running = true;
    }

    public final boolean equals(Object obj)
    {
        try
        {
            if (obj == null) {
                return false;
            }
            // A null argument gives false; otherwise the result comes from
            // GameController.putWithSequence, and Object.equals is used only if that call throws.
            return GameController.putWithSequence(obj);
        }
        catch (Exception localException) {}
        return super.equals(obj);
    }

    public final void stop()
    {
        // The guard makes the release steps run once even if stop is called again, while finish is
        // still attempted on every call.
        if(!GameController.stopped)
        {
            running = false;
            GameController.stopped = true;
            GameController.releaseSound();
            gameThread = null;
            if(GameController.hintEnabled)
            {
                Recorder.release();
            }
            System.gc();
        }
        try
        {
            finish();
            return;
        }
        catch(Exception exception)
        {
        }
    }

    protected final void pause()
    {
        if(!GameController.stopped && !GameController.suspended)
        {
            GameController.openPlayMenuIfPlaying();
        }
    }

    public final void run()
    {
        while(true)
        {
            if(running)
            {
                Codec.getInstance();
                // Nothing happens until some display is current; the outer loop checks again every
                // 100 ms.
                if(Codec.getCurrent() != null)
                {
                    Thread.yield();
                    do
                    {
                        screen.repaint();
                        sleepMillis(15L);
                        Codec.getInstance();
                    } while(Codec.getCurrent() != screen);
                    try
                    {
                        Thread.sleep(100L);
                    }
                    catch(Exception exception) { }
                    // The screen size is read only after the game screen is current and a further
                    // 100 ms has passed, and it must be set before initGame runs.
                    GameMidlet.screenWidth = screen.getWidth();
                    GameMidlet.screenHeight = screen.getHeight();
                    GameController.initGame();
                    gameLoopTime = System.currentTimeMillis();
                    while(running) 
                    {
                        try
                        {
                            GameController.roboTick();
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                        // A tick may clear running, so the repaint is skipped once the game has
                        // stopped.
                        if(!running)
                        {
                            break;
                        }
                        screen.repaint();
                        long frameTime = System.currentTimeMillis() - gameLoopTime;
                        // Sleeps for the rest of a 40 ms frame but never less than 5 ms: a 12 ms
                        // frame sleeps 28 ms, while a 37 ms or a 60 ms frame sleeps 5 ms.
                        long sleepTime = frameTime < 40L && 40L - frameTime > 5L ? 40L - frameTime : 5L;
                        try
                        {
                            Thread.sleep(sleepTime);
                        }
                        catch(Exception e) { }
                        // A frame that took over 3 seconds means the game was held up
                        if(System.currentTimeMillis() - gameLoopTime > 3000L && getIntProp("DOPAUSE", 0) == 0)
                        {
                            // With CORBY set to 1 and wasSoundOn still false, the earlier sound
                            // state is saved, all sound is paused and then disabled before the
                            // game pauses.
                            if(getIntProp("CORBY", 0) == 1 && !GameController.wasSoundOn)
                            {
                                GameController.wasSoundOn = SoundPlayer.enabled;
                                GameController.soundPlayer.pauseAll();
                                sleepMillis(50L);
                                SoundPlayer.enabled = false;
                            }
                            GameController.pauseGame();
                        }
                        // The timer restarts after the sleep, so the next frameTime counts only
                        // the tick and repaint, while the 3 second check also includes the sleep.
                        gameLoopTime = System.currentTimeMillis();
                    }
                    // Leaving the game loop ends the thread rather than going back to the outer
                    // wait loop.
                    return;
                }
            }
            try
            {
                Thread.sleep(100L);
            }
            catch(InterruptedException e) { }
        }
    }

    public static int getIntProp(String key, int defaultValue)
    {
        return parseIntProp(properties, key, defaultValue);
    }

    /**
     * A missing key and a value that is not a decimal integer both give defaultValue; for example
     * "12" gives 12 and "12px" gives the default.
     */
    public static int parseIntProp(Hashtable table, String key, int defaultValue)
    {
        String value = (String)table.get(key);
        if(value != null)
            try
            {
                return Integer.parseInt(value);
            }
            catch(NumberFormatException e) { }
        return defaultValue;
    }

    public static String getStringProp(String key, String defaultValue)
    {
        return lookupStringOrDefault(properties, key, defaultValue);
    }

    public static String lookupStringProp(Hashtable table, String key)
    {
        return lookupStringOrDefault(table, key, null);
    }

    private static String lookupStringOrDefault(Hashtable table, String key, String defaultValue)
    {
        String value = (String)table.get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * A zero or negative wait returns at once, and an interrupt simply ends the wait early.
     */
    public static void sleepMillis(long ms)
    {
        if(ms <= 0L)
            return;
        try
        {
            Thread.sleep(ms);
        }
        catch(InterruptedException e) { }
    }

    public static void setScreen(BaseWidget widget)
    {
        Codec.getInstance().setCurrent(widget);
    }

    public static boolean getBoolProp(String key, boolean defaultValue)
    {
        String value = (String)properties.get(key);
        if(value == null)
            return defaultValue;
        // Only "true", "TRUE" and "1" count as true; any other value that is present, such as
        // "True" or "yes", gives false rather than the default.
        return "true".equals(value) || "TRUE".equals(value) || "1".equals(value);
    }

    public static final void setProperty(String key, String value)
    {
       properties.put(key, value);
    }

    public static String getProperty(String key)
    {
        return lookupStringOrDefault(properties, key, null);
    }

    
    public static void refreshScreen()
    {
        Codec.getInstance().setCurrent(screen);
    }


    /**
     * Clears queued and held keys and the touch flags, and sets both pointer coordinates to
     * Integer.MIN_VALUE rather than 0.
     */
    public static void resetState()
    {
        GameMidlet.queuedKey = 0;
        GameMidlet.heldKey = 0;
        currentKey = 0;
        pendingKey = 0;
        GameMidlet.dragging = false;
        GameMidlet.tapped = false;
        GameMidlet.pointerPressed = false;
        pointerY = Integer.MIN_VALUE;
        pointerX = Integer.MIN_VALUE;
    }

    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int quarterWidth;
    public static int quarterHeight;
    public static int eighthWidth;
    public static int eighthHeight;
    public static int offsetX;
    public static int offsetY;
    public static int tileSize;
    public static int tileCount;
    public static int lastState;
    public static int elapsed;
    public static BitmapFont font;
    public static BitmapFont smallFont;
    public static BitmapFont largeFont;
    public static BitmapFont titleFont;
    public static BitmapFont hudFont;
    public static int currentKey;
    public static int pendingKey;
    public static int pointerX;
    public static int pointerY;
    public static int pointerTicks;
    public static int topMargin;
    public static int marginX;
    public static int buttonInset;
    public static int headerY;
    public static int bottomMargin;
    public static int dragState;
    public static GameThread instance;
    /**
     * Values are cast to String by every getter here, so anything stored through setProperty or
     * directly must be a String.
     */
    public static Hashtable properties = new Hashtable();
    public static GameMidlet screen;
    public static String version;
    /**
     * True until the first call to start has finished its setup.
     */
    private static boolean firstRun = true;
    /**
     * Gates both the outer wait loop and the game loop in run; start sets it and stop clears it.
     */
    private static boolean running;
    private static Thread gameThread;
    private static long gameLoopTime;
}
