package com.jalrorel.game.robo3;

import android.widget.TextView;

/** A labelled text item; its statics hold the game and the entries TextMetrics.checkKey compares. */
public final class GameHolder extends BaseWidget2
{
    public static AppDescriptor app = null;
    public static Object entries = null;

    public GameHolder(String label, String text)
    {
        setText(label);
        TextView view = new TextView(AppCtrl.activity);
        view.setText(text);
        setContent(view);
    }
}
