package com.jalrorel.game.robo3;

/** Listens to the widgets it owns. */
public interface WidgetOwner
{
    public abstract void itemStateChanged(BaseWidget2 item);
}
