package com.jalrorel.game.robo3;

/**
 * Abstract base for on-screen widgets that holds an owner, a name, a size and an active flag, plus
 * hook methods for subclasses to override. setActive calls onActivate or onDeactivate only when
 * the flag changes. The static defaultKey and sharedLock slots are read and written through
 * swapShared, which getSharedValue calls before returning the stored object.
 */
public abstract class BaseWidget
{
    protected WidgetOwner owner = null;
    protected String name = null;
    protected int width = 0;
    protected int height = 0;
    private boolean active = false;

    public BaseWidget()
    {
    }

    /**
     * Repeated calls with the same value do nothing, so each hook fires once per change of state.
     */
    protected final void setActive(boolean flag)
    {
        if (flag != active)
        {
            active = flag;
            if (flag)
                onActivate();
            else
                onDeactivate();
        }
    }

    protected void onActivate()
    {
    }

    protected void onDeactivate()
    {
    }

    protected void setSize(int newWidth, int newHeight)
    {
        width = newWidth;
        height = newHeight;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public void setOwner(WidgetOwner widgetOwner)
    {
        owner = widgetOwner;
    }

    public void handleCommand(MenuCommand command)
    {
        // Only a null command is rejected; any other command is ignored at this level.
        if (command == null)
            throw new NullPointerException();
        else
            return;
    }

    public void onError(Exception exception)
    {
        exception.printStackTrace();
    }

    public void setName(String newName)
    {
        name = newName;
    }

    public final Object getSharedValue(Object obj)
    {
        swapShared(obj);
        return sharedLock;
    }

    public static Object defaultKey = null;
    private static Object sharedLock = null;

    /**
     * When obj is the same reference as defaultKey the slot is left as it is; otherwise obj is
     * stored, and the result is defaultKey or, when that is null, the value just stored.
     */
    public static Object swapShared(Object obj)
    {
        if (obj == defaultKey)
            return sharedLock;
        sharedLock = obj;
        return defaultKey == null ? sharedLock : defaultKey;
    }

}
