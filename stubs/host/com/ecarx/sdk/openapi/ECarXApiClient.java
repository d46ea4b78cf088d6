// Stand-in for the ECARX SDK's API client type (car system SDK, absent here): only the connection callbacks the media centre's legacy path implements.
package com.ecarx.sdk.openapi;

public interface ECarXApiClient {
    interface ConnectionCallbacks {
        void onConnected();

        void onConnectionSuspended();
    }
}
