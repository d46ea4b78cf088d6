// Stand-in for the ECARX SDK's playback info wrapper (car system SDK, absent here): hands the app's info to the media centre service's wire type.
package com.ecarx.sdk.mediacenter;

public class PlaybackInfoWrapper implements ecarx.xsf.mediacenter.IMusicPlaybackInfo {
    private final IMusicPlaybackInfo info;

    public PlaybackInfoWrapper(IMusicPlaybackInfo info) {
        this.info = info;
    }

    @Override
    public String getTitle() {
        return info.getTitle();
    }

    @Override
    public String getArtist() {
        return info.getArtist();
    }

    @Override
    public String getAlbum() {
        return info.getAlbum();
    }

    @Override
    public int getPlaybackStatus() {
        return info.getPlaybackStatus();
    }

    @Override
    public long getDuration() {
        return info.getDuration();
    }
}
