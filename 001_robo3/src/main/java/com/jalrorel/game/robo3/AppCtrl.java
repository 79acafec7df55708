/*
 * Ties an Android activity to the game through static state that the constructor resets and
 * onCreate fills. onCreate sets window flags, picks a resource prefix and orientation from display
 * width, builds the game view and a hidden overlay, and starts a thread that enters run. run waits
 * for the view to report running, creates the game, checks one of its properties, stores and
 * starts it. Lifecycle callbacks forward state changes and pause or resume notices to listeners
 * only once running is set. Resource lookup tries the prefixed path before the bare one, and
 * startActivityAndWait blocks its caller until onActivityResult delivers a result.
 */
package com.jalrorel.game.robo3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class AppCtrl implements Runnable
{

  /**
   * Created in onCreate as a hidden layout that fills the window above the game view.
   */
  private static LinearLayout overlayLayout;

  /*
   * Host activity
   */
  public static Activity activity;

  /**
   * Instance of this class
   */
  public static AppCtrl instance;

  /**
   * Controlled game instance
   */
  public static AppDescriptor game;

  /**
   * Game view
   */
  public static GameView view;

  /**
   * Sound manager
   */
  public static BaseWidget soundManager;

  /**
   * Screen
   */
  public static Screen screen;

  /**
   * Currently paused or not
   */
  public static boolean paused;

  /**
   * Whether the game was started
   */
  private static boolean running;

  /**
   * Prefix for resource paths
   */
  private static String resourcePrefix = "";

  /**
   * Components notified on pause and resume
   */
  private static Vector listeners = new Vector();

  /**
   * Synchronizes startActivityAndWait
   */
  private static final Object lock = new Object();

  /**
   * Result of the started activity
   */
  private static volatile Intent activityResult = null;

  /**
   * A flag showing a new activity is waiting to return result
   */
  private static volatile boolean waitingForResult = false;

  /**
   * Platform helper
   */
  private static TextMetrics platform = null;

  /**
   * A global c'tor
   */
  public AppCtrl(final Activity realActivity)
  {
    // Every other member reaches the platform through this activity, so construction refuses null.
    if (realActivity == null)
      throw new RuntimeException("activity == null, sex impossible!");

    // The state is static and outlives instances, so it is cleared here; game, view, sound manager
    // and screen stay null until onCreate and run fill them in.
    AppCtrl.running = false;
    AppCtrl.paused = false;

    AppCtrl.instance = this;
    AppCtrl.activity = realActivity;

    AppCtrl.game = null;
    AppCtrl.view = null;
    AppCtrl.soundManager = null;
    AppCtrl.screen = null;
  }

  /*
   * Starts an activity and blocks until its result arrives.
   */
  public static Intent startActivityAndWait(final Intent intent)
  {
    // The lock allows one outstanding request at a time. The two flags are volatile because
    // onActivityResult writes them from another thread. The caller must not be the thread that
    // delivers onActivityResult, or the wait below never ends.
    synchronized (lock)
    {
      try
      {
        activityResult = null;
        waitingForResult = true;
        // Request code 113 is the only one onActivityResult accepts; a result with any other code
        // leaves this wait running.
        activity.startActivityForResult(intent, 113);
        while (waitingForResult)
        {
          // Polls every 50 ms with no timeout until onActivityResult clears the flag.
          SystemClock.sleep(50L);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        // Failing to start the activity returns null, the same value a non-OK result produces.
        return null;
      }
      return activityResult;
    }
  }

  public static final Screen getScreen()
  {
    return AppCtrl.screen;
  }

  /*
   * Trims a leading '/' and opens the resource.
   */
  public static InputStream openResource(final String name)
  {
    String trimmed = name;
    // name must be non-empty, since charAt(0) throws on an empty string; only one leading slash is
    // removed.
    if (name.charAt(0) == '/')
    {
      trimmed = name.substring(1);
    }

    // Try the prefixed path first
    String[] fullNames;
    // With no prefix only the bare name is tried; with prefix "p/", the name "/a.png" tries
    // "p/a.png" and then "a.png".
    if (resourcePrefix.length() == 0)
    {
      fullNames = new String[] { trimmed };
    }
    else
    {
      fullNames = new String[] { resourcePrefix + trimmed, trimmed };
    }

    // Checked with the untrimmed name
    final boolean drawNow = platform.drawLabel(name, null);

    InputStream is = null;
    // Candidates are tried in order. A null stream or an exception moves on to the next, and null
    // is returned when every candidate fails.
    for (int i = 0; i < fullNames.length; ++i)
    {
      try
      {
        is = ResourceLoader.open(fullNames[i], drawNow);
        if (is != null)
        {
          return is;
        }
      }
      catch (Exception ex)
      {
      }
    }

    return is;
  }

  /**
   * The Vector is guarded by its own monitor, so add, remove and notify may come from different
   * threads; adding a listener twice makes it notified twice.
   */
  public static void addListener(AudioControl l)
  {
    synchronized (listeners)
    {
      listeners.addElement(l);
    }
  }

  /**
   * Walks by index over a count taken under the lock and skips null entries. Each entry is cast to
   * AudioControl, which addListener guarantees, and gets onResume when activate is true, otherwise
   * onPause.
   */
  private static void notifyListeners(final boolean activate)
  {
    synchronized (listeners)
    {
      final int count = listeners.size();
      if (count > 0)
      {
        for (int l = 0; l < count; ++l)
        {
          final Object listener = listeners.get(l);
          if (listener != null)
          {
            if (activate)
            {
              ((AudioControl) listener).onResume();
            }
            else
            {
              ((AudioControl) listener).onPause();
            }
          }
        }
      }
    }
  }

  /**
   * Same lookup as openResource: it strips one leading slash and tries the prefixed name, then the
   * bare one. It opens through the activity's AssetManager and makes no platform check.
   */
  public static AssetFileDescriptor openAssetFd(String name)
  {
    if (name.charAt(0) == '/')
    {
      name = name.substring(1);
    }

    // Try the prefixed path first
    String[] fullNames;
    if (resourcePrefix.length() == 0)
    {
      fullNames = new String[] { name };
    }
    else
    {
      fullNames = new String[] { resourcePrefix + name, name };
    }

    AssetFileDescriptor fd = null;
    for (int i = 0; i < fullNames.length; ++i)
    {
      try
      {
        fd = activity.getAssets().openFd(fullNames[i]);
        if (fd != null)
        {
          return fd;
        }
      }
      catch (Exception ex)
      {
      }
    }

    return fd;
  }

  public static void removeListener(AudioControl l)
  {
    synchronized (listeners)
    {
      listeners.removeElement(l);
    }
  }

  /**
   * running is cleared first, so onPause and onStart stop forwarding to the game; the view is
   * stopped before it is dropped.
   */
  private static void resetState()
  {
    running = false;
    instance = null;
    game = null;
    if (view != null)
    {
      view.stop();
      view = null;
    }
    soundManager = null;
    screen = null;
  }

  /**
   * activity is null after this, so any later static call that uses it throws.
   */
  public final void finish()
  {
    resetState();

    activity.setResult(Activity.RESULT_OK);
    activity.finish();
    activity = null;
  }

  /**
   * Set once the first empty map has been compared
   */
  private boolean equalsChecked = false;

  /**
   * The first comparison with an empty map uses
   * <code>Object.equals</code>; every other comparison is
   * delegated to the game once it exists.
   */
  @Override
  public boolean equals(Object obj)
  {
    try
    {
      // A null or non-Hashtable argument throws here and falls to the catch. Only the first
      // empty-Hashtable comparison is answered by identity.
      if (!equalsChecked && ((Hashtable) obj).size() == 0)
      {
        equalsChecked = true;
        return super.equals(obj);
      }
    }
    catch (final Exception e)
    {
      // Not a map, delegate to the game
    }

    // Blocks the caller, polling every 40 ms, until run stores the game; if run returned early,
    // game stays null and polling continues.
    while (game == null)
    {
      // Wait until the game instance is created
      SystemClock.sleep(40L);
    }

    final boolean equal = game.equals(obj);
    return equal;
  }

  public void onActivityResult(final int requestCode, final int resultCode,
                               final Intent intent)
  {
    // A result counts only while a wait is pending and only for code 113, and any resultCode other
    // than RESULT_OK stores null. The flag is cleared after the intent is stored, so the waiting
    // thread sees the stored value.
    if (waitingForResult)
    {
      if (requestCode == 113)
      {
        if (resultCode == Activity.RESULT_OK)
        {
          activityResult = intent;
        }
        else
        {
          activityResult = null;
        }
        waitingForResult = false;
      }
    }
  }

  public void onCreate()
  {
    // requestWindowFeature has to precede setContentView, so window setup comes first.
    activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    activity.requestWindowFeature(Window.FEATURE_PROGRESS);
    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                                      | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                                  WindowManager.LayoutParams.FLAG_FULLSCREEN
                                      | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Set correct orientation and determine our res prefix
    if ((DeviceConfig.resourcePrefixes != null && DeviceConfig.resourcePrefixes.length != 0)
        || (DeviceConfig.orientations != null && DeviceConfig.orientations.length != 0))
    {
      final DisplayMetrics dm = new DisplayMetrics();
      activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

      // Width picks the table slot: under 320 pixels gives 0, exactly 320 gives 1, over 320 gives
      // 2. A 480-pixel-wide display therefore uses resourcePrefixes[2] and orientations[2].
      int px = dm.widthPixels;

      final int sizeType;
      if (px < 320) sizeType = 0;
      else if (px > 320) sizeType = 2;
      else sizeType = 1;

      if (sizeType >= 0)
      {
        if (DeviceConfig.resourcePrefixes != null
            && DeviceConfig.resourcePrefixes.length > 0)
        {
          // A table too short for the slot throws and is ignored, leaving the empty prefix or the
          // current orientation.
          try
          {
            resourcePrefix = DeviceConfig.resourcePrefixes[sizeType];
          }
          catch (final Exception e)
          {
          }
        }
        if (DeviceConfig.orientations != null
            && DeviceConfig.orientations.length > 0)
        {
          try
          {
            final int orientation = DeviceConfig.orientations[sizeType];
            activity.setRequestedOrientation(orientation);
          }
          catch (final Exception e)
          {
          }
        }
      }
    }

    // Must be set before any openResource call, which uses platform without a null check.
    platform = TextMetrics.getInstance();
    // The view must exist before the thread starts, because run reads view.running at once.
    view = new CanvasGameView(activity);

    activity.setContentView(view);

    // Hidden overlay layout
    overlayLayout = new LinearLayout(activity);
    overlayLayout.setVisibility(View.GONE);
    activity.addContentView(overlayLayout, new LinearLayout.LayoutParams(
                                                                         LinearLayout.LayoutParams.FILL_PARENT,
                                                                         LinearLayout.LayoutParams.FILL_PARENT));

    // Publish the network operator as a system property
    try
    {
      // Any failure here, including a missing telephony service, is ignored and startup continues.
      final TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager != null)
      {
        System.setProperty(TextMetrics.decodeUtf(encodedKey, true),
                           telephonyManager.getNetworkOperator());
      }
    }
    catch (final Exception e)
    {
    }

    // The game is created in its own thread
    final Thread thread = new Thread(this);
    // Game creation runs off the UI thread at the highest priority, through run.
    thread.setPriority(Thread.MAX_PRIORITY);
    thread.start();
  }

  /**
   * Encoded system property name
   */
  private static byte[] encodedKey = { 0, 27, 119, 105, 114, 101, 108, 101, 115, 115, 46, 109, 101, 115, 115, 97,
                                      103, 105, 110, 103, 46, 115, 109, 115, 46, 115, 109, 115, 99 };

  public void onDestroy()
  {
    // running is cleared before destroy, so pause and start callbacks no longer reach the game;
    // the process then exits outright.
    AppCtrl.running = false;
    if (game != null)
    {
      game.destroy();
    }

    resetState();

    System.exit(0);
  }

  public void onPause()
  {
    // Pause sends state 2 and start or resume sends state 1; both are ignored until run has set
    // running with a game in place.
    if (AppCtrl.running && AppCtrl.game != null)
    {
      AppCtrl.game.changeState(2);
      AppCtrl.paused = true;

      notifyListeners(false);
    }
  }

  public void onResume()
  {
    // Resume shares the start path, just as onStop shares onPause.
    onStart();
  }

  public void onStart()
  {
    if (AppCtrl.running && AppCtrl.game != null)
    {
      AppCtrl.game.changeState(1);
      AppCtrl.paused = false;

      notifyListeners(true);
    }
  }

  public void onStop()
  {
    onPause();
  }

  /*
   * Waits for the view, then creates and starts the game
   */
  public void run()
  {
    // Polls every 200 ms until the view reports it is running.
    while (!AppCtrl.view.running)
    {
      try
      {
        Thread.sleep(200);
      }
      catch (final Exception e)
      {
      }
    }
    System.gc();
    try
    {
      Thread.sleep(50);
    }
    catch (final Exception e)
    {
    }

    // The lock and the null check keep a second run call from creating another game; an existing
    // game is only restarted.
    synchronized (this)
    {
      if (game == null)
      {
        AppDescriptor memGame;
        try
        {
          // The game is published to GameHolder.app before the property check, so it remains there
          // even when the check throws. A failed check or any creation error logs, then returns
          // with game still null.
          memGame = new GameThread();

          GameHolder.app = memGame;
          if (!memGame.getAppProperty("MIDlet-Vendor").equals("Example Vendor"))
          {
            throw new Exception("mdl i n");
          }
        }
        catch (final Exception e)
        {
          Log.e("Strtr", "mdlt!");
          e.printStackTrace();
          return;
        }

        // Once equals has used its first empty-map comparison, the new game is compared with an
        // empty Hashtable once before being stored; the result only adds a 1 ms sleep.
        if (equalsChecked)
        {
          if (memGame.equals(new Hashtable()))
          {
            SystemClock.sleep(1);
          }
        }
        game = memGame;

      }

      // The game is started before running is set, so lifecycle callbacks begin forwarding only
      // after this start.
      AppCtrl.game.changeState(1);
      AppCtrl.running = true;
    }
  }
}
