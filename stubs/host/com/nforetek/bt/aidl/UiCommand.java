// Stand-in for the vendor Bluetooth service's AIDL interface (car system service, absent here): the A2DP and HFP calls the app makes, on a local binder.
package com.nforetek.bt.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface UiCommand extends IInterface {
    boolean isA2dpConnected() throws RemoteException;

    String getA2dpConnectedAddress() throws RemoteException;

    boolean reqA2dpDisconnect(String address) throws RemoteException;

    boolean isHfpConnected() throws RemoteException;

    String getHfpConnectedAddress() throws RemoteException;

    boolean reqHfpDisconnect(String address) throws RemoteException;

    abstract class Stub extends Binder implements UiCommand {
        public static final String DESCRIPTOR = "com.nforetek.bt.aidl.UiCommand";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static UiCommand asInterface(IBinder binder) {
            return binder == null ? null : (UiCommand) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
