// Stand-in for the gkui SDK's music client class (car system SDK, absent here): the members the ecarx bridge overrides, for its javac.
package com.ecarx.sdk.mediacenter;

public abstract class MusicClient {
    public abstract MusicPlaybackInfo getMusicPlaybackInfo();

    public abstract long getCurrentProgress();

    public abstract int[] getMediaSourceTypeList();

    public abstract boolean onNext();

    public abstract boolean onPrevious();

    public abstract boolean onPlay();

    public abstract boolean onPause();

    public abstract void onMediaCenterFocusChanged(String focusedPackage);

    public abstract int getCurrentSourceType();
}
