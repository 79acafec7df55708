/*
 * Every change to the window's widgets is posted through ui to the activity's UI thread, and build
 * creates the dialog lazily inside whichever posted task runs first. Key labels and enabled flags
 * are static, so they can be set before any window is built; refresh copies them onto the current
 * window's buttons. Clicks go into a shared queue, and processEvents drains them oldest first on
 * the thread that calls it.
 */
package com.jalrorel.game.robo3.lite;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

/**
 * The trial's own window over the game: a message, an optional banner with text, and two soft
 * keys, -1 and -2. Called from the loader's threads; presses wait in a queue until processEvents
 * hands them to StartupLoader.handleEvent on the loader's thread.
 */
final class StartupView implements View.OnClickListener {

	/**
	 * Set to the most recently constructed window, so refresh and key presses reach that one.
	 */
	static StartupView current;
	/**
	 * Slot 0 holds command -1 and slot 1 holds command -2.
	 */
	private static final String[] labels = new String[2];
	/**
	 * Starts all false, so both keys stay hidden until they are enabled.
	 */
	private static final boolean[] enabled = new boolean[2];
	/**
	 * A Vector, because onClick adds to it on the UI thread while processEvents removes from it on
	 * the loader's thread.
	 */
	private static final Vector pressed = new Vector();

	private final String title;
	Dialog dialog;
	private TextView message;
	private ImageView banner;
	private TextView bannerText;
	final Button[] keys = new Button[2];

	StartupView(String title) {
		this.title = title;
		current = this;
	}

	static void setCommandEnabled(int command, boolean on) {
		// -1 - command turns -1 into 0 and -2 into 1.
		enabled[-1 - command] = on;
		refresh();
	}

	/**
	 * A null label shows the key's own word.
	 */
	static void setCommandLabel(int command, String label) {
		labels[-1 - command] = label;
		refresh();
	}

	static void processEvents() {
		while (!pressed.isEmpty()) {
			int command = ((Integer) pressed.remove(0)).intValue();
			StartupLoader.handleEvent(command);
		}
	}

	void showMessage(final String text) {
		ui(new Runnable() {
			public void run() {
				build();
				message.setText(text);
				// Hides any banner shown before, so the message appears alone.
				banner.setVisibility(View.GONE);
				bannerText.setVisibility(View.GONE);
			}
		});
	}

	void showBanner(final Drawable image, final String text) {
		ui(new Runnable() {
			public void run() {
				build();
				banner.setImageDrawable(image);
				banner.setVisibility(View.VISIBLE);
				bannerText.setText(text);
				bannerText.setVisibility(View.VISIBLE);
			}
		});
	}

	void show() {
		ui(new Runnable() {
			public void run() {
				build();
				dialog.show();
			}
		});
	}

	void close() {
		ui(new Runnable() {
			public void run() {
				// Nothing to dismiss if the window was never built.
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
	}

	public void onClick(View view) {
		// A click on any view other than keys[0] counts as -2.
		pressed.addElement(Integer.valueOf(view == keys[0] ? -1 : -2));
	}

	private static void refresh() {
		final StartupView view = current;
		if (view != null) {
			view.ui(new Runnable() {
				public void run() {
					view.build();
					for (int i = 0; i < 2; ++i) {
						view.keys[i].setText(labels[i] != null ? labels[i] : i == 0 ? "OK" : "Back");
						view.keys[i].setVisibility(enabled[i] ? View.VISIBLE : View.GONE);
					}
				}
			});
		}
	}

	private void ui(Runnable task) {
		((Activity) StartupLoader.activity).runOnUiThread(task);
	}

	/** Builds the window on the UI thread the first time it is needed */
	private void build() {
		// Also ends the loop in which build calls refresh, and refresh posts a task that calls
		// build again.
		if (dialog != null) {
			return;
		}
		Activity activity = (Activity) StartupLoader.activity;
		dialog = new Dialog(activity);
		dialog.setTitle(title);
		dialog.setCancelable(false);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		message = new TextView(activity);
		banner = new ImageView(activity);
		bannerText = new TextView(activity);
		layout.addView(message);
		layout.addView(banner);
		layout.addView(bannerText);
		LinearLayout row = new LinearLayout(activity);
		for (int i = 0; i < 2; ++i) {
			keys[i] = new Button(activity);
			keys[i].setOnClickListener(this);
			row.addView(keys[i]);
		}
		layout.addView(row);
		dialog.setContentView(layout);
		refresh();
	}
}
