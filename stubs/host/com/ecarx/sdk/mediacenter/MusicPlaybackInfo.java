// Stand-in for the gkui SDK's playback info class (car system SDK, absent here): the members the ecarx bridge overrides, for its javac.
package com.ecarx.sdk.mediacenter;

import android.app.PendingIntent;

public abstract class MusicPlaybackInfo {
    public abstract String getAppName();

    public abstract String getPackageName();

    public abstract String getTitle();

    public abstract String getArtist();

    public abstract String getAlbum();

    public abstract long getDuration();

    public abstract int getPlaybackStatus();

    public abstract PendingIntent getLaunchIntent();

    public abstract int getPlayingItemPositionInQueue();

    public abstract int getSourceType();
}
