package com.jalrorel.game.robo3;

/** A canvas screen: GameView hands it keys, pointer events and its size, and it paints through the view. */
public abstract class Screen extends BaseWidget
{

    public void keyPressed(int keyCode)
    {
    }

    public void keyReleased()
    {
    }

    public void pointerPressed(int x, int y)
    {
    }

    public void pointerReleased(int x, int y)
    {
    }

    public void pointerDragged(int x, int y)
    {
    }

    public abstract void paint(AbstractGraphics g);

    /**
     * Draws at once on the game view, and only while this is the screen shown.
     */
    public final void repaint()
    {
        GameView view = AppCtrl.view;
        if (view != null && AppCtrl.getScreen() == this)
            view.drawGame(this);
    }

    /**
     * Called after the size or the window focus changed.
     */
    public void refresh()
    {
        repaint();
    }
}
