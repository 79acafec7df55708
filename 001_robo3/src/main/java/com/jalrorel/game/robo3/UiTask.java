package com.jalrorel.game.robo3;

import android.widget.EditText;

/**
 * Creates an InputField's EditText on the UI thread.
 */
final class UiTask implements Runnable {
	private final InputField field;

	UiTask(InputField field) {
		this.field = field;
	}

	public void run() {
		field.editText = new EditText(AppCtrl.activity);
	}
}
