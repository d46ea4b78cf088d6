// Stand-in for the car's media centre service (ecarx.xsf.mediacenter/.MediaCenterService, absent here): registers music clients, gives the source to the one that asks, keeps the playback info and progress it is sent, and passes the car's media requests to that client.
package ecarx.xsf.mediacenter;

import java.util.HashMap;
import java.util.Map;

public class MediaCenterService extends IMediaCenterSvc.Stub {
    private final Map<IMediaCenterClientToken, IMusicClient> clients = new HashMap<>();
    private final Map<IMediaCenterClientToken, String> packages = new HashMap<>();
    private IMediaCenterClientToken holder;
    private int sourceType;
    private String title;
    private String artist;
    private String album;
    private int playbackStatus;
    private long duration;
    private long progress;

    @Override
    public synchronized IMediaCenterClientToken registerInMusic(String packageName, IMusicClient client) {
        IMediaCenterClientToken token = new IMediaCenterClientToken() {
        };
        clients.put(token, client);
        packages.put(token, packageName);
        return token;
    }

    @Override
    public synchronized boolean requestPlay(IMediaCenterClientToken token) {
        if (!clients.containsKey(token)) return false;
        holder = token;
        return true;
    }

    @Override
    public synchronized void updateCurrentSourceType(IMediaCenterClientToken token, int sourceType) {
        if (token == holder) this.sourceType = sourceType;
    }

    @Override
    public synchronized boolean updateMusicPlaybackState(IMediaCenterClientToken token, IMusicPlaybackInfo info) {
        if (token != holder) return false;
        title = info.getTitle();
        artist = info.getArtist();
        album = info.getAlbum();
        playbackStatus = info.getPlaybackStatus();
        duration = info.getDuration();
        return true;
    }

    @Override
    public synchronized void updateCurrentProgress(IMediaCenterClientToken token, long progress) {
        if (token == holder) this.progress = progress;
    }

    @Override
    public synchronized boolean unregister(IMediaCenterClientToken token) {
        if (token == holder) holder = null;
        packages.remove(token);
        return clients.remove(token) != null;
    }

    // The car's media keys and screen: each request goes to the client holding the source.
    public boolean next() {
        IMusicClient client = holderClient();
        return client != null && client.onNext();
    }

    public boolean previous() {
        IMusicClient client = holderClient();
        return client != null && client.onPrevious();
    }

    public boolean play() {
        IMusicClient client = holderClient();
        return client != null && client.onPlay();
    }

    public boolean pause() {
        IMusicClient client = holderClient();
        return client != null && client.onPause();
    }

    private synchronized IMusicClient holderClient() {
        return holder == null ? null : clients.get(holder);
    }

    public synchronized String getHolderPackage() {
        return holder == null ? null : packages.get(holder);
    }

    public synchronized int getSourceType() {
        return sourceType;
    }

    public synchronized String getTitle() {
        return title;
    }

    public synchronized String getArtist() {
        return artist;
    }

    public synchronized String getAlbum() {
        return album;
    }

    public synchronized int getPlaybackStatus() {
        return playbackStatus;
    }

    public synchronized long getDuration() {
        return duration;
    }

    public synchronized long getProgress() {
        return progress;
    }
}
