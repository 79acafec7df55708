package com.jalrorel.game.robo3;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/** A form screen: the views of its BaseWidget2 items stack in a vertical container that Codec shows. */
public abstract class Screen2 extends BaseWidget
{
    public static String values[] = null;

    protected LinearLayout container = new LinearLayout(AppCtrl.activity);

    /** Told when an item's value changes */
    public WidgetOwner itemListener = null;

    protected Screen2()
    {
        container.setOrientation(LinearLayout.VERTICAL);
    }

    /** Told when a command is chosen */
    private PhoneInputListener listener = null;

    public void setListener(PhoneInputListener listener)
    {
        this.listener = listener;
    }

    /**
     * Adds the command as a button below the items.
     */
    public void addCommand(final MenuCommand command)
    {
        Button button = new Button(AppCtrl.activity);
        button.setText(command.shortLabel);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                if (listener != null)
                    listener.commandAction(command, Screen2.this);
            }
        });
        container.addView(button);
    }

    public static Object resolve(Object value)
    {
        return value;
    }
}
