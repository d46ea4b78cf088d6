// Stand-in for the media centre service's AIDL interface (car system service, absent here): the calls the app makes, on a local binder.
package ecarx.xsf.mediacenter;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMediaCenterSvc extends IInterface {
    IMediaCenterClientToken registerInMusic(String packageName, IMusicClient client) throws RemoteException;

    boolean requestPlay(IMediaCenterClientToken token) throws RemoteException;

    void updateCurrentSourceType(IMediaCenterClientToken token, int sourceType) throws RemoteException;

    boolean updateMusicPlaybackState(IMediaCenterClientToken token, IMusicPlaybackInfo info) throws RemoteException;

    void updateCurrentProgress(IMediaCenterClientToken token, long progress) throws RemoteException;

    boolean unregister(IMediaCenterClientToken token) throws RemoteException;

    abstract class Stub extends Binder implements IMediaCenterSvc {
        public static final String DESCRIPTOR = "ecarx.xsf.mediacenter.IMediaCenterSvc";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Unlike an AIDL-generated Stub, which wraps a remote binder in a proxy, this gives null
         * for a binder that lacks this local interface.
         */
        public static IMediaCenterSvc asInterface(IBinder binder) {
            return binder == null ? null : (IMediaCenterSvc) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
