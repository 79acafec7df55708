package com.jalrorel.game.robo3;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Server side of the licensing Binder interface: it registers under the ILicensingService
 * descriptor and turns incoming transactions into calls to checkLicense, which subclasses
 * implement. Transaction 1 reads a long, a string and a listener binder in that order, then calls
 * checkLicense. The standard interface-query code answers with the descriptor, and any other code
 * goes to Binder.
 */
public abstract class LicensingStub
        extends Binder
        implements LicensingService {
    public LicensingStub() {
        attachInterface(this, "com.android.vending.licensing.ILicensingService");
    }

    public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2)
            throws RemoteException {
        LicenseResultListener listener = null;
        switch (paramInt1) {
            default:
                return super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
            case 1598968902:
                paramParcel2.writeString("com.android.vending.licensing.ILicensingService");
                return true;
            case 1:
        }
        paramParcel1.enforceInterface("com.android.vending.licensing.ILicensingService");
        long l = paramParcel1.readLong();
        String str = paramParcel1.readString();
        IBinder localIBinder = paramParcel1.readStrongBinder();
        if (localIBinder == null) {
        } else {
            IInterface localIInterface = localIBinder.queryLocalInterface("com.android.vending.licensing.ILicenseResultListener");
            // A listener in the same process is used directly and a remote one is wrapped in a
            // proxy; a null binder leaves listener null.
            if ((localIInterface != null) && ((localIInterface instanceof LicenseResultListener))) {
                listener = (LicenseResultListener) localIInterface;
            } else {
                listener = new LicenseResultListenerProxy(localIBinder);
            }
        }
        checkLicense(l, str, listener);
        return true;
    }
}
