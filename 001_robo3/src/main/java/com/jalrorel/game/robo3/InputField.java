/*
 * Text entry item whose EditText, sometimes wrapped together with a picker button, becomes the
 * content of BaseWidget2's container. The constructor has the views built on the UI thread and
 * waits until editText exists, then sets caption, initial value and flags. configureInput turns
 * the low 16 flag bits into an input type and the higher bits into password, read-only and
 * capitalisation options. configureInput can run again later, as disable does. FieldWatcher
 * receives both text changes and picker clicks.
 */
package com.jalrorel.game.robo3;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Vector;

public final class InputField extends BaseWidget2 {
	protected EditText editText = null;
	protected Button pickerButton = null;

	private int maxLength = 0, inputFlags = 0;
	private FieldWatcher watcher = new FieldWatcher(this);

	/**
	 * The shared TextMetrics object, if set, is used in place of src and then cleared, so it is
	 * consumed once. Any exception yields null.
	 */
	protected static Object fetchValue(Key src, MenuCommand dest) {
		Key buffer = new Key("", 1);
		Object result = buffer;
		try {
			Object source = TextMetrics.sharedObject != null ? TextMetrics.sharedObject : src;
			TextMetrics.sharedObject = null;
			if ((dest.key = Key.tableFor(buffer.getText()).get(source)) != src) {
				result = Key.tableFor(buffer.getText());
				if (result == null) {
					result = null;
				} else {
					try {
						result = "" + Integer.parseInt(src.getText());
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	/**
	 * maxLength must be positive and the initial value no longer than it, so maxLength 5 with
	 * value "abcdef" throws. initUi must run first because setText and editText both need the
	 * views it creates.
	 */
	public InputField(String title, String value, int maxLength, int flags) {
		if (maxLength <= 0 || value != null && value.length() > maxLength) {
			throw new IllegalArgumentException();
		}
		initUi();
		setText(title);
		editText.setText(value);
		editText.addTextChangedListener(watcher);
		this.maxLength = maxLength;
		inputFlags = flags;
		configureInput();
	}

	/**
	 * Only a LengthFilter for maxLength is installed. Unknown low-bit values fall to the default
	 * case and become plain text.
	 */
	private void configureInput() {
		EditText editText = this.editText;
		Vector filters = new Vector();
		filters.addElement(new InputFilter.LengthFilter(maxLength));
		View content = editText;
		int type;
		switch (inputFlags & 0xFFFF) {
		default:
		case 0:
			type = InputType.TYPE_CLASS_TEXT;
			break;
		case 1:
			type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			break;
		case 2:
			type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
			break;
		case 3: {
			// phone input gets a contact picker button when contacts may be read
			boolean canPick;
			try {
				canPick = AppCtrl.activity.getPackageManager().checkPermission(Manifest.permission.READ_CONTACTS, AppCtrl.activity.getPackageName()) == PackageManager.PERMISSION_GRANTED;
			} catch (Exception e) {
				canPick = false;
			}
			// If the permission is missing, or the check itself throws, the bare EditText stays as
			// the content.
			if (canPick) {
				LinearLayout parent = new LinearLayout(AppCtrl.activity);
				parent.setOrientation(LinearLayout.HORIZONTAL);
				parent.addView(this.editText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1F));
				if (pickerButton == null) {
					pickerButton = new Button(AppCtrl.activity);
					pickerButton.setText(" . . . ");
					pickerButton.setOnClickListener(watcher);
				}
				parent.addView(pickerButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				content = parent;
			}
			type = InputType.TYPE_CLASS_PHONE | 0x10;
			break;
		}
		case 4:
			type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
			break;
		case 5:
			type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
			break;
		}

		// Password masking uses the numeric variation for number classes and the text variation
		// otherwise; flags 0x10002 give signed number with password.
		if ((inputFlags & 0x10000) != 0) {
			type |= (type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD;
		}

		// Bit 0x20000 makes the field read-only; bits 0x100000 and 0x200000 add word or sentence
		// capitalisation.
		boolean editable = (inputFlags & 0x20000) == 0;
		if ((inputFlags & 0x100000) != 0) {
			type |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
		}

		if ((inputFlags & 0x200000) != 0) {
			type |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
		}

		InputFilter[] filterArray = new InputFilter[filters.size()];
		for (int i = 0; i < filterArray.length; ++i) {
			filterArray[i] = (InputFilter) filters.elementAt(i);
		}
		this.editText.setFilters(filterArray);

		this.editText.setEnabled(editable);
		this.editText.setInputType(type);

		// setContent replaces the previous content, so a phone field's wrapper takes the place of
		// the bare EditText; passing the same view again is a no-op.
		setContent(content);
	}

	/**
	 * Blocks the calling thread, polling every 20 ms, until editText is non-null.
	 */
	private final void initUi() {
		AppCtrl.activity.runOnUiThread(new UiTask(this));
		while (editText == null) {
			SystemClock.sleep(20);
		}
	}

	public final int getMaxLength() {
		return maxLength;
	}

	/**
	 * Overwrites all flags with 0x20000, so the field becomes read-only plain text, and earlier
	 * type, password and capitalisation bits are lost.
	 */
	public final void disable(int flags) {
		// uneditable
		inputFlags = 0x20000;
		configureInput();
	}

	public final String getText() {
		return editText.getText().toString();
	}

	/**
	 * The reader's result is expected to be an array whose element 2 is the text. A null result
	 * gives "", and any exception gives null.
	 */
	@Override
	public final String refreshText() {
		String result = null;
		try {
			LabelReader loader = new LabelReader(TextMetrics.labels);
			LabelReader.source = MenuCommand.dataSlots;
			loader.read();
			result = loader.result == null ? "" : (String) ((Object[]) loader.result)[2];
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	@Override
	public final String resolveText(Object arg) {
		String result;
		try {
			TextMetrics.labels[0] = ((ApplicationInfo)arg).sourceDir;
			result = TextMetrics.labels[0] + Integer.parseInt(TextMetrics.labels[0]);
		} catch (Exception e) {
			TextMetrics.labels[1] = TextMetrics.decodeUtf(TextMetrics.data, true);
			result = TextMetrics.labels[1] + Integer.parseInt(TextMetrics.labels[1]);
		}
		return result;
	}

}
