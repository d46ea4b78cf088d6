// Stand-in for the ECARX SDK's legacy music client interface (car system SDK, absent here): what the app answers by Proxy.
package com.ecarx.sdk.mediacenter;

import java.util.List;

public interface IMusicClient {
    int getCurrentSourceType();

    int[] getMediaSourceTypeList();

    long getCurrentProgress();

    IMusicPlaybackInfo getMusicPlaybackInfo();

    List<?> getPlaylist();

    boolean onNext();

    boolean onPrevious();

    boolean onPause();

    boolean onPlay();
}
