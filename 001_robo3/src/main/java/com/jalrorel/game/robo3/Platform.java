/*
 * Static helpers for assets, the network operator from TelephonyManager and the saved property
 * table. initStore loads the localized strings, loads GameThread.properties under one key built
 * from keyTable and stores it under another, both with limit 0x3F. It then reads one value into
 * checkValues[4]. Any failure along the way is silently dropped, which leaves the later steps
 * unrun.
 */
package com.jalrorel.game.robo3;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.InputStream;

public final class Platform {

	private static final byte[][] keyTable = {
		{ 83, 85, 67, 75 },
		{ 75, 67, 85, 83 },
		{ 65, 68, 95 },
	};

	private static int limit = 0X3F;
	
	public static final InputStream openAsset(String filename) {
		return AppCtrl.openResource(filename);
	}
	
	public static final String getNetworkOperator2() {
		return ((TelephonyManager) AppCtrl.activity.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
	}

	public static final void initStore() {
		try {
			GameController.loadLocalizedStrings("/translate", true, "_SO");
			Storage.load(GameThread.properties, new String(keyTable[1]), limit);
			Storage.store(GameThread.properties, new String(keyTable[0]), limit);
			GameController.checkValues[4] = Storage.read(GameThread.properties, new String(keyTable[0]), limit);
		} catch (Exception e) {
		}
	}

	/**
	 * Stores the property table again, with the key and limit initStore uses. Errors are swallowed
	 * as there.
	 */
	public static final void storeProperties() {
		try {
			Storage.store(GameThread.properties, new String(keyTable[0]), limit);
		} catch (Exception e) {
		}
	}

}
