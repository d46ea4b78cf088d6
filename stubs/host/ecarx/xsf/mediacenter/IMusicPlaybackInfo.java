// Stand-in for the media centre service's wire playback info (car system service, absent here): what the service reads from an update.
package ecarx.xsf.mediacenter;

public interface IMusicPlaybackInfo {
    String getTitle();

    String getArtist();

    String getAlbum();

    int getPlaybackStatus();

    long getDuration();
}
