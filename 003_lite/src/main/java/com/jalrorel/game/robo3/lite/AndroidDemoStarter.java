package com.jalrorel.game.robo3.lite;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.jalrorel.game.robo3.AppCtrl;

import java.util.Hashtable;

/**
 * The activity Android launches: it starts the trial, and once the trial's notice is acknowledged
 * the game (AppCtrl) with its view and thread. Its life cycle goes on to AppCtrl.
 */
public class AndroidDemoStarter extends Activity {

	/** Sent with the trial's web requests */
	String userAgent = "Android " + Build.VERSION.RELEASE;

	private AppCtrl appCtrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appCtrl = new AppCtrl(this);
		StartupLoader.start(this);
	}

	/**
	 * Called by the trial's loader thread once its notice is acknowledged.
	 */
	void onLoaderInitialized() {
		runOnUiThread(new Runnable() {
			public void run() {
				appCtrl.onCreate();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		appCtrl.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		appCtrl.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		appCtrl.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		appCtrl.onStop();
	}

	/**
	 * Also called by the trial when it ends unactivated; AppCtrl then ends the process.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		appCtrl.onDestroy();
	}

	/**
	 * The game's own exit (AppCtrl.finish) cuts the demo short: the trial shows its offer first,
	 * and ends an unactivated program itself. Off the UI thread, as the wait blocks.
	 */
	@Override
	public void finish() {
		new Thread(() -> {
			StartupLoader.waitForCompletion();
			super.finish();
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		appCtrl.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The trial's Hashtable signal goes on to AppCtrl.equals, which is written for it.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof Hashtable ? appCtrl.equals(obj) : super.equals(obj);
	}
}
