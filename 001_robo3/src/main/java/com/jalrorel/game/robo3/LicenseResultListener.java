package com.jalrorel.game.robo3;

import android.os.IInterface;

/** Receives a licence check's result over a binder. */
public interface LicenseResultListener extends IInterface {
}
