package com.jalrorel.game.robo3;

/** Helper TextMetrics makes for the first label it checks; it keeps nothing in this build. */
final class LabelHelper
{
    LabelHelper(String label, String text, int count, String patterns[])
    {
    }
}
