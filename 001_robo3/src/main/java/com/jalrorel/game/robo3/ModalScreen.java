package com.jalrorel.game.robo3;

/** A modal form screen (an alert); its items' labels cannot be changed. */
public abstract class ModalScreen extends Screen2
{
}
