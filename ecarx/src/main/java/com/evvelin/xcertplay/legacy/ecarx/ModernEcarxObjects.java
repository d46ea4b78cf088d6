/*
 * Builds adapter objects for the mediacenter SDK: a MusicClient whose queries and controls are
 * forwarded to callbacks looked up by string key, and a MusicPlaybackInfo snapshot built from a
 * map of values. Both factories validate the package name before building anything. Missing or
 * failing callbacks become null, which the client turns into false, zero or a null info. The
 * info's values are read once at creation, so later map changes are not seen by it.
 */
package com.evvelin.xcertplay.legacy.ecarx;

import android.app.PendingIntent;

import com.ecarx.sdk.mediacenter.MusicClient;
import com.ecarx.sdk.mediacenter.MusicPlaybackInfo;

import java.util.Map;
import java.util.concurrent.Callable;

public final class ModernEcarxObjects {
    private ModernEcarxObjects() {
    }

    /**
     * The client keeps the callbacks map itself and looks up each key at call time, so entries
     * added to the map later are still used.
     */
    public static MusicClient createClient(String packageName, Map<String, Callable<?>> callbacks) {
        requirePackage(packageName);
        return new MusicClient() {
            @Override
            public MusicPlaybackInfo getMusicPlaybackInfo() {
                // An absent "info" key or a throwing callback yields null, while a callback
                // returning some other type throws ClassCastException here, because only call()
                // catches exceptions.
                return (MusicPlaybackInfo) call(callbacks, "info");
            }

            @Override
            public long getCurrentProgress() {
                Object progress = call(callbacks, "progress");
                // Any Number is accepted, e.g. an Integer 1500 becomes 1500L, while null or a
                // non-number gives 0.
                return progress instanceof Number ? ((Number) progress).longValue() : 0L;
            }

            @Override
            public int[] getMediaSourceTypeList() {
                return new int[] { 6 };
            }

            @Override
            public boolean onNext() {
                // Only a Boolean TRUE result counts as success; null, false or any other type
                // gives false, and the same holds for previous, play and pause.
                return Boolean.TRUE.equals(call(callbacks, "next"));
            }

            @Override
            public boolean onPrevious() {
                return Boolean.TRUE.equals(call(callbacks, "previous"));
            }

            @Override
            public boolean onPlay() {
                return Boolean.TRUE.equals(call(callbacks, "play"));
            }

            @Override
            public boolean onPause() {
                return Boolean.TRUE.equals(call(callbacks, "pause"));
            }

            @Override
            public void onMediaCenterFocusChanged(String focusedPackage) {
                // Fires "focusLost" only when a different, non-empty package gains focus, and its
                // result is discarded.
                if (focusedPackage != null && !focusedPackage.isEmpty() && !packageName.equals(focusedPackage)) {
                    call(callbacks, "focusLost");
                }
            }

            @Override
            public int getCurrentSourceType() {
                return 6;
            }
        };
    }

    public static MusicPlaybackInfo createInfo(String packageName, String appName, PendingIntent launchIntent,
                                        Map<String, Object> values) {
        requirePackage(packageName);
        // Non-string or missing values become empty strings, so these three getters never return
        // null.
        String title = text(values.get("title"));
        String artist = text(values.get("artist"));
        String album = text(values.get("album"));
        Object rawDuration = values.get("duration");
        // Negative durations clamp to zero, e.g. -5 becomes 0.
        long duration = rawDuration instanceof Number ? Math.max(0L, ((Number) rawDuration).longValue()) : 0L;
        boolean playing = Boolean.TRUE.equals(values.get("playing"));
        return new MusicPlaybackInfo() {
            @Override
            public String getAppName() {
                return appName;
            }

            @Override
            public String getPackageName() {
                return packageName;
            }

            @Override
            public String getTitle() {
                return title;
            }

            @Override
            public String getArtist() {
                return artist;
            }

            @Override
            public String getAlbum() {
                return album;
            }

            @Override
            public long getDuration() {
                return duration;
            }

            @Override
            public int getPlaybackStatus() {
                // Returns 1 only when "playing" was exactly Boolean.TRUE.
                return playing ? 1 : 0;
            }

            @Override
            public PendingIntent getLaunchIntent() {
                return launchIntent;
            }

            @Override
            public int getPlayingItemPositionInQueue() {
                return -1;
            }

            @Override
            public int getSourceType() {
                return 6;
            }
        };
    }

    /**
     * Returns null for an absent key, for a callback that throws any Exception, and for a callback
     * that returns null, so callers cannot tell these apart.
     */
    private static Object call(Map<String, Callable<?>> callbacks, String key) {
        Callable<?> callback = callbacks.get(key);
        if (callback == null) {
            return null;
        }
        try {
            return callback.call();
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String text(Object value) {
        return value instanceof String ? (String) value : "";
    }

    /**
     * Runs first in both factories, so a null or empty package name fails before any object is
     * created.
     */
    private static void requirePackage(String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            throw new IllegalArgumentException("Missing application package");
        }
    }
}
