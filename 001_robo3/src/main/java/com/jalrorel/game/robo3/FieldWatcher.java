package com.jalrorel.game.robo3;

import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Tells an InputField's owner about edits, and fills a phone field from a picked contact when its
 * picker button is clicked.
 */
final class FieldWatcher implements TextWatcher, View.OnClickListener, Runnable {
	private final InputField field;

	FieldWatcher(InputField field) {
		this.field = field;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable s) {
		field.notifyListener();
	}

	/**
	 * The picker waits for its result, so it runs off the UI thread.
	 */
	public void onClick(View v) {
		new Thread(this).start();
	}

	public void run() {
		Intent result = AppCtrl.startActivityAndWait(new Intent(Intent.ACTION_PICK,
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI));
		if (result == null || result.getData() == null) {
			return;
		}
		String number = null;
		Cursor cursor = null;
		try {
			cursor = AppCtrl.activity.getContentResolver().query(result.getData(),
					new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				number = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (number != null) {
			final String text = number;
			field.editText.post(new Runnable() {
				public void run() {
					field.editText.setText(text);
				}
			});
		}
	}
}
