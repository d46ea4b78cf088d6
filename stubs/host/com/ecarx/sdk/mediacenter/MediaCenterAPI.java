// Stand-in for the ECARX SDK's legacy media centre API (car system SDK, absent here): binds the media centre service and registers the app's client with it.
package com.ecarx.sdk.mediacenter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.ecarx.sdk.openapi.ECarXApiClient;

import ecarx.xsf.mediacenter.IMediaCenterClientToken;
import ecarx.xsf.mediacenter.IMediaCenterSvc;

public class MediaCenterAPI {
    private final Context context;
    private volatile IMediaCenterSvc service;

    private MediaCenterAPI(Context context) {
        this.context = context;
    }

    public static MediaCenterAPI createMediaCenterAPI(Context context) {
        return new MediaCenterAPI(context);
    }

    public void connect(final ECarXApiClient.ConnectionCallbacks callbacks) {
        Intent intent = new Intent("ecarx.xsf.MEDIA_CENTER_SERVICE").setPackage("ecarx.xsf.mediacenter");
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IMediaCenterSvc.Stub.asInterface(binder);
                callbacks.onConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
                callbacks.onConnectionSuspended();
            }
        }, Context.BIND_AUTO_CREATE);
    }

    public IMediaCenterClientToken registerMusic(final IMusicClient client) throws RemoteException {
        return service.registerInMusic(context.getPackageName(), new ecarx.xsf.mediacenter.IMusicClient() {
            @Override
            public boolean onNext() {
                return client.onNext();
            }

            @Override
            public boolean onPrevious() {
                return client.onPrevious();
            }

            @Override
            public boolean onPlay() {
                return client.onPlay();
            }

            @Override
            public boolean onPause() {
                return client.onPause();
            }
        });
    }
}
