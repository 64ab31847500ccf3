// Stand-in for androidx.media3 (not served by the reachable registries): only the members the app calls.
package androidx.media3.common;

/**
 * Declares only a small subset of the androidx Player methods and listener callbacks.
 */
public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {}

        default void onPlayerError(PlaybackException error) {}

        default void onVideoSizeChanged(VideoSize videoSize) {}
    }

    void addListener(Listener listener);

    void setMediaItem(MediaItem mediaItem);

    void prepare();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    int getPlaybackState();

    long getCurrentPosition();

    long getDuration();

    long getCurrentLiveOffset();

    void seekTo(long positionMs);

    void seekToDefaultPosition();

    TrackSelectionParameters getTrackSelectionParameters();

    void setTrackSelectionParameters(TrackSelectionParameters parameters);

    void release();
}
