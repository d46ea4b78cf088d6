// Stand-in for the cluster navigation service's AIDL interface (car system service, absent here): the one call the app makes, on a local binder.
package com.ecarx.dim_interaction.bussiness.bean;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface INavigationDI extends IInterface {
    void turnByTurn(Turn turn) throws RemoteException;

    abstract class Stub extends Binder implements INavigationDI {
        public static final String DESCRIPTOR = "com.ecarx.dim_interaction.bussiness.bean.INavigationDI";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static INavigationDI asInterface(IBinder binder) {
            return binder == null ? null : (INavigationDI) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
