package com.jalrorel.game.robo3;

import android.util.Log;

/**
 * Stand-in for sending an SMS, which here is the billing service (the trial's activation, the
 * game's credits and chapters): no message leaves, and every send answers unpaid (false) unless a
 * test sets paid.
 */
public final class SmsSender {

	/** Set only by a test */
	public static boolean paid = false;

	public static boolean send(String number, String text) {
		Log.i("SmsSender", "SMS to " + number + ": " + text + (paid ? " (paid)" : " (unpaid)"));
		return paid;
	}
}
