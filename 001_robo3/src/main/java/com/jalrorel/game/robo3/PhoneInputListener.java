package com.jalrorel.game.robo3;

/** Hands the command chosen on the phone-number form to the game. */
public final class PhoneInputListener
{
    public void commandAction(MenuCommand command, Screen2 screen)
    {
        GameController.onCommand(command, screen);
    }
}
