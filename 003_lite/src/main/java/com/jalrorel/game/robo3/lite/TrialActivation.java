package com.jalrorel.game.robo3.lite;

import com.jalrorel.game.robo3.SmsSender;

/**
 * The activation offer that runs when the demo time is over. ConfigScreen fetches the activation
 * data; this base keeps the state, offers activation, and pays by SMS where the operator has a
 * number. Nothing here verifies a code: only a paid activation SMS sets value slot 0.
 */
abstract class TrialActivation extends StartupLoader {

	int state;
	String baseChallenge;
	String challengeA;
	/** Text of the activation SMS */
	String sessionToken;
	/** Activation text shown when there is no SMS number */
	String fallbackCode;
	/** Number the activation SMS goes to, or null */
	String smsAddress;
	String expiredMessage;
	String promptMessage;
	String waitMessage;

	boolean usesSms() {
		return smsAddress != null;
	}

	@Override
	void init() throws Exception {
		promptMessage = "The demo time is over. Activate the full game?";
		waitMessage = "Please wait...";
		expiredMessage = "Activation is not available now.";
		smsAddress = getReplacement(0);
	}

	/**
	 * Offers activation with the data in hand; ConfigScreen's next key shows it (state 3).
	 */
	@Override
	void cancel() {
		state = 3;
		setCommandEnabled(-1, true);
		setCommandEnabled(-2, true);
		showMessage(promptMessage);
	}

	/** State 5: the user declined, the handler is done */
	@Override
	boolean isFinished() {
		return state == 5;
	}

	/**
	 * Key -1 sends the activation SMS in states 1 and 6; an unpaid one goes to state 4, whose next
	 * key offers it again. Any other key declines.
	 */
	@Override
	void keyPressed(int keyCode) {
		if (keyCode == -1 && usesSms() && (state == 1 || state == 6)) {
			if (SmsSender.send(smsAddress, sessionToken)) {
				storeValue(0, 1L);
				state = 5;
			} else {
				state = 4;
				showMessage(expiredMessage);
			}
		} else {
			state = 5;
		}
	}
}
