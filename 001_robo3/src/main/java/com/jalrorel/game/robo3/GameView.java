package com.jalrorel.game.robo3;

import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Base SurfaceView for the game: it tracks whether the drawing surface exists, turns Android key
 * and touch events into calls on the current Screen, and passes size and focus changes on to that
 * screen. Each event goes to whatever AppCtrl.getScreen returns at that moment, and falls back to
 * normal view handling when it returns null. Subclasses supply drawGame; CanvasGameView draws only
 * while running is true.
 */
public abstract class GameView extends SurfaceView implements android.view.SurfaceHolder.Callback {

    public SurfaceHolder holder;

    public GameView(Context context)
    {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        holder = getHolder();
        // Registering this view as the callback is what lets surfaceCreated and surfaceDestroyed
        // set running.
        holder.addCallback(this);
    }

    public void surfaceCreated(SurfaceHolder holder)
    {
        running = true;
    }

    public void surfaceDestroyed(SurfaceHolder holder)
    {
        running = false;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    public abstract void drawGame(Screen screen);

    public boolean running;
    private static volatile int keyMapCache[][] = null;
    // Android key codes and the game actions GameMidlet takes for them: the d-pad's arrows and
    // centre, menu and back as the left and right soft keys
    private final int keyMap[][] = {
        {KeyEvent.KEYCODE_DPAD_RIGHT, 1}, {KeyEvent.KEYCODE_DPAD_LEFT, 2}, {KeyEvent.KEYCODE_DPAD_UP, 3},
        {KeyEvent.KEYCODE_DPAD_DOWN, 4}, {KeyEvent.KEYCODE_DPAD_CENTER, 5}, {KeyEvent.KEYCODE_MENU, 6},
        {KeyEvent.KEYCODE_BACK, 7}
    };
    private int pendingKey;
    private int mappedKey;
    private int keyCode;
    private int keyAction;
    private Screen keyTarget;
    private int touchX;
    private int touchY;
    private int moveX;
    private int moveY;
    private int touchAction;
    private boolean touchHandled;
    private Screen touchTarget;
    public int viewWidth;
    public int viewHeight;
    public int offsetX;
    public int offsetY;
    private int scrollX;
    private int scrollY;

    {
        pendingKey = 0;
        mappedKey = 0;
        keyCode = 0;
        keyAction = 0;
        keyTarget = null;
        touchX = 0;
        touchY = 0;
        moveX = 0;
        moveY = 0;
        touchAction = 0;
        touchHandled = false;
        touchTarget = null;
        viewWidth = 0;
        viewHeight = 0;
        offsetX = 0;
        offsetY = 0;
        scrollX = 0;
        scrollY = 0;
    }

    public final boolean dispatchKeyEvent(KeyEvent event)
    {
        // Volume keys are left to the system
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) return false;
        // Auto-repeat events are consumed without action, so holding a key produces one press and
        // one release.
        if (event.getRepeatCount() > 0) return true;
        keyCode = event.getKeyCode();
        keyAction = event.getAction();
        // Only down and up actions are mapped, and only while a screen is current; any other
        // action falls through to the superclass.
        if ((keyAction == KeyEvent.ACTION_DOWN || keyAction == KeyEvent.ACTION_UP) && (keyTarget = AppCtrl.getScreen()) != null)
        {
            mappedKey = 0;
            // Linear scan of keyMap; a key that is not listed, such as KEYCODE_A, leaves mappedKey
            // at 0 and is not consumed here.
            for (int i = 0; i < keyMap.length; i++)
                if (keyMap[i][0] == keyCode)
                {
                    mappedKey = keyMap[i][1];
                    break;
                }

            if (mappedKey != 0)
            {
                if (keyAction == KeyEvent.ACTION_DOWN)
                    keyTarget.keyPressed(mappedKey);
                else
                    keyTarget.keyReleased();
                // Short sleeps slow the event thread down: 10 ms after a handled key and 20 ms for
                // any other event.
                SystemClock.sleep(10L);
                return true;
            }
        }
        SystemClock.sleep(20L);
        return super.dispatchKeyEvent(event);
    }

    public final boolean dispatchTouchEvent(MotionEvent event)
    {
        touchAction = event.getAction();
        if ((touchTarget = AppCtrl.getScreen()) != null)
        {
            // Down, up and move are reported as handled; any other action returns false without
            // calling the screen.
            touchHandled = false;
            switch (touchAction)
            {
            case MotionEvent.ACTION_DOWN:
                touchX = (int)event.getX();
                touchY = (int)event.getY();
                touchTarget.pointerPressed(touchX, touchY);
                touchHandled = true;
                break;

            case MotionEvent.ACTION_UP:
                touchX = 0;
                touchY = 0;
                touchTarget.pointerReleased((int)event.getX(), (int)event.getY());
                touchHandled = true;
                break;

            case MotionEvent.ACTION_MOVE:
                moveX = (int)event.getX();
                moveY = (int)event.getY();
                // Only a real change of position sends pointerDragged: a move from (10,20) to
                // (10,21) sends it, but a repeat at (10,20) does not.
                if (Math.abs(moveX - touchX) > 0 || Math.abs(moveY - touchY) > 0)
                {
                    touchX = moveX;
                    touchY = moveY;
                    touchTarget.pointerDragged(touchX, touchY);
                }
                touchHandled = true;
                // A move sleeps 10 ms here and another 10 ms below, 20 ms in all, which limits how
                // often drag events reach the screen.
                SystemClock.sleep(10L);
                break;

            default:
                break;
            }
            SystemClock.sleep(10L);
            return touchHandled;
        } else
        {
            SystemClock.sleep(10L);
            return super.dispatchTouchEvent(event);
        }
    }

    public void stop()
    {
        running = false;
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        setViewSize(w, h);
    }

    public final void setViewSize(int width, int height)
    {
        // A negative size keeps the view's measured size for that axis; for example
        // setViewSize(-1, 480) keeps the current width.
        viewWidth = width >= 0 ? width : getWidth();
        viewHeight = height >= 0 ? height : getHeight();
        Screen screen = AppCtrl.getScreen();
        if (screen != null)
        {
            screen.width = viewWidth;
            screen.height = viewHeight;
            screen.setSize(viewWidth, viewHeight);
        }
        // The refresh runs even when no screen is current, because refreshScreen checks for null
        // itself.
        refreshScreen();
    }

    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        Screen screen = AppCtrl.getScreen();
        // Gaining or losing window focus becomes the screen's active state.
        if (screen != null)
            screen.setActive(hasFocus);
        refreshScreen();
    }

    /**
     * Exceptions from refresh are swallowed, so a size or focus change never propagates an error
     * thrown by the screen.
     */
    private static void refreshScreen()
    {
        try
        {
            Screen screen = AppCtrl.getScreen();
            if (screen != null)
                screen.refresh();
        }
        catch (Exception exception)
        {
        }
    }
}
