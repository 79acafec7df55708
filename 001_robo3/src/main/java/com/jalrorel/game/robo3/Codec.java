package com.jalrorel.game.robo3;

import android.view.View;
import android.view.ViewGroup;

/** The display: shows one BaseWidget at a time, a Screen drawn on the game view or a Screen2 form in its place. */
public class Codec implements Runnable
{

    public static Codec getInstance()
    {
        synchronized (Codec.class)
        {
            if (instance == null)
                instance = new Codec();
            return instance;
        }
    }

    public static BaseWidget getCurrent()
    {
        return current;
    }

    /**
     * Null changes nothing. The view work runs on the UI thread.
     */
    public void setCurrent(BaseWidget widget)
    {
        if (widget == null || AppCtrl.activity == null)
            return;
        current = widget;
        // Only a Screen gets keys and pointer events from the game view.
        AppCtrl.screen = widget instanceof Screen ? (Screen)widget : null;
        AppCtrl.activity.runOnUiThread(this);
    }

    public Object convert(Object value)
    {
        return value;
    }

    public void run()
    {
        BaseWidget widget = current;
        GameView view = AppCtrl.view;
        if (widget == null || view == null)
            return;
        View form = widget instanceof Screen2 ? ((Screen2)widget).container : null;
        if (form != shownForm)
        {
            if (shownForm != null && shownForm.getParent() != null)
                ((ViewGroup)shownForm.getParent()).removeView(shownForm);
            if (form != null)
                AppCtrl.activity.addContentView(form, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            // The game view is hidden under a form, which also stops its drawing.
            view.setVisibility(form == null ? View.VISIBLE : View.INVISIBLE);
            shownForm = form;
        }
        if (widget != active)
        {
            // As J2ME's Display, a Screen is sized when it is shown, not each time it is set again
            if (widget instanceof Screen)
                view.setViewSize(-1, -1);
            if (active != null)
                active.setActive(false);
            active = widget;
            widget.setActive(true);
        }
    }

    public static Object key = new byte[0];
    public static Object cached = null;
    public static BaseWidget2 table = BaseWidget2.defaultField;
    public static Codec converter = new Codec();
    private static Codec instance = null;
    private static volatile BaseWidget current = null;
    private View shownForm = null;
    private BaseWidget active = null;
}
