/*
 * Defines one remote call whose outcome goes to the LicenseResultListener passed to it.
 */
package com.jalrorel.game.robo3;

import android.os.IInterface;
import android.os.RemoteException;

/** The licensing binder's interface. */
public interface LicensingService extends IInterface {
    /**
     * Being a binder call, it may throw RemoteException when the remote side cannot be reached.
     */
    void checkLicense(long nonce, String packageName, LicenseResultListener listener) throws RemoteException;
}
