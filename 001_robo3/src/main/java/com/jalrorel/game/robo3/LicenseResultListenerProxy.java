package com.jalrorel.game.robo3;

import android.os.IBinder;

/** A LicenseResultListener in another process, reached through its binder. */
public class LicenseResultListenerProxy implements LicenseResultListener {
    private IBinder remote;

    public LicenseResultListenerProxy(IBinder remote) {
        this.remote = remote;
    }

    public IBinder asBinder() {
        return remote;
    }
}
