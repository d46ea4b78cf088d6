// Stand-in for the ECARX SDK's legacy playback info interface (car system SDK, absent here): what the app answers by Proxy.
package com.ecarx.sdk.mediacenter;

import android.app.PendingIntent;

public interface IMusicPlaybackInfo {
    String getTitle();

    String getArtist();

    String getAlbum();

    int getPlaybackStatus();

    long getDuration();

    PendingIntent getLaunchIntent();

    int getSourceType();

    int getPlayingItemPositionInQueue();
}
