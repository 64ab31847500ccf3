// Stand-in for androidx.media3's player (not served by the reachable registries). A renderer is not
// rebuilt: it loads the media URL over HTTP, reads an HLS playlist's segments and duration (live when
// it has no end tag), loads the segments ahead of the position, reports loads and states to its
// listeners on the main looper and advances the position with the clock while playing.
package androidx.media3.exoplayer;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StandInPlayer implements ExoPlayer {
    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");
    /**
     * Listener callbacks are always posted to the main looper here, where media3 uses the
     * application looper, which is the thread that built the player unless another is set.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<AnalyticsListener> analyticsListeners = new CopyOnWriteArrayList<>();
    private final DataSource dataSource;
    private final LoadErrorHandlingPolicy errorPolicy;
    private final DefaultLoadControl loadControl;
    private TrackSelectionParameters trackSelectionParameters = TrackSelectionParameters.getDefaults();
    private MediaItem mediaItem;
    private Thread loader;
    private volatile boolean released;
    private volatile int state = STATE_IDLE;
    private volatile boolean playWhenReady;
    private volatile boolean live;
    private volatile long durationMs = C.TIME_UNSET;
    // Position at anchorMs; while playing and ready it moves on with the clock.
    private volatile long positionMs;
    private volatile long anchorMs;
    // Live edge at edgeAnchorMs; it moves on with the clock whether playing or not.
    private volatile long edgeMs;
    private volatile long edgeAnchorMs;

    StandInPlayer(DefaultMediaSourceFactory factory, DefaultLoadControl loadControl) {
        this.dataSource = factory.dataSourceFactory.createDataSource();
        this.errorPolicy = factory.loadErrorHandlingPolicy;
        this.loadControl = loadControl;
    }

    @Override public void addListener(Listener listener) { listeners.add(listener); }

    @Override public void addAnalyticsListener(AnalyticsListener listener) { analyticsListeners.add(listener); }

    @Override public void setMediaItem(MediaItem mediaItem) { this.mediaItem = mediaItem; }

    @Override public synchronized void prepare() {
        if (released || mediaItem == null || (loader != null && loader.isAlive())) return;
        setState(STATE_BUFFERING);
        loader = new Thread(this::load, "stand-in-player");
        loader.setDaemon(true);
        loader.start();
    }

    @Override public synchronized void setPlayWhenReady(boolean value) {
        positionMs = getCurrentPosition();
        anchorMs = now();
        playWhenReady = value;
    }

    @Override public boolean getPlayWhenReady() { return playWhenReady; }

    @Override public int getPlaybackState() { return state; }

    @Override public synchronized long getCurrentPosition() {
        long position = positionMs;
        if (state == STATE_READY && playWhenReady) position += now() - anchorMs;
        if (!live && durationMs != C.TIME_UNSET) position = Math.min(position, durationMs);
        return Math.max(0, position);
    }

    @Override public long getDuration() { return live ? C.TIME_UNSET : durationMs; }

    @Override public long getCurrentLiveOffset() {
        return live ? liveEdge() - getCurrentPosition() : C.TIME_UNSET;
    }

    /**
     * A seek here only moves the position and its clock anchor. No buffering state is entered, and
     * a loader that stopped at STATE_ENDED is not restarted. Media3 instead rebuffers after a seek
     * and leaves STATE_ENDED.
     */
    @Override public synchronized void seekTo(long position) {
        positionMs = Math.max(0, position);
        anchorMs = now();
    }

    @Override public void seekToDefaultPosition() {
        seekTo(live ? liveEdge() - targetOffsetMs() : 0);
    }

    @Override public TrackSelectionParameters getTrackSelectionParameters() { return trackSelectionParameters; }

    /**
     * The parameters are stored and returned by the getter but never applied to loading, so
     * disabled track types and the text language change nothing, unlike media3.
     */
    @Override public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        trackSelectionParameters = parameters;
    }

    @Override public void release() {
        released = true;
        listeners.clear();
        analyticsListeners.clear();
        if (loader != null) loader.interrupt();
    }

    private void load() {
        String url = mediaItem.uri.toString();
        Set<String> loaded = new HashSet<>();
        int errors = 0;
        while (!released) {
            try {
                String playlist = new String(fetch(url), StandardCharsets.UTF_8);
                if (playlist.contains("#EXT-X-STREAM-INF")) {
                    // Media3 picks among the variants by bandwidth and switches between them
                    // during playback; here the first variant is kept for the whole run.
                    url = variant(url, playlist);
                    continue;
                }
                loadSegments(url, playlist, loaded);
                errors = 0;
                if (!live && getCurrentPosition() >= durationMs) {
                    setState(STATE_ENDED);
                    return;
                }
                Thread.sleep(live ? 1_000 : 500);
            } catch (InterruptedException stopped) {
                return;
            } catch (IOException error) {
                errors++;
                long delay = errorPolicy.getRetryDelayMsFor(new LoadErrorHandlingPolicy.LoadErrorInfo(error, errors));
                if (delay == C.TIME_UNSET || errors > errorPolicy.getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA)) {
                    int code = error instanceof HttpDataSource.InvalidResponseCodeException
                            ? PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS : PlaybackException.ERROR_CODE_IO_UNSPECIFIED;
                    PlaybackException exception = new PlaybackException(error.getMessage(), error, code);
                    main.post(() -> {
                        if (released) return;
                        // On a fatal error only onPlayerError is called. Media3 also reports the
                        // move to STATE_IDLE through onPlaybackStateChanged.
                        state = STATE_IDLE;
                        for (Listener listener : listeners) listener.onPlayerError(exception);
                    });
                    return;
                }
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException stopped) {
                    return;
                }
            }
        }
    }

    /** Follows the first variant of a master playlist and reports the resolution it declares. */
    private String variant(String url, String playlist) {
        String[] lines = playlist.split("\n");
        for (int i = 0; i < lines.length - 1; i++) {
            if (!lines[i].startsWith("#EXT-X-STREAM-INF")) continue;
            Matcher matcher = RESOLUTION.matcher(lines[i]);
            if (matcher.find()) {
                VideoSize size = new VideoSize(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)));
                main.post(() -> {
                    if (!released) for (Listener listener : listeners) listener.onVideoSizeChanged(size);
                });
            }
            return resolve(url, lines[i + 1].trim());
        }
        return url;
    }

    private void loadSegments(String url, String playlist, Set<String> loaded) throws IOException, InterruptedException {
        List<String> uris = new ArrayList<>();
        List<Long> durations = new ArrayList<>();
        long total = 0;
        for (String line : playlist.split("\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                long duration = Math.round(Double.parseDouble(line.substring(8).split(",")[0]) * 1000);
                durations.add(duration);
                total += duration;
            } else if (!line.isEmpty() && !line.startsWith("#") && uris.size() < durations.size()) {
                uris.add(resolve(url, line));
            }
        }
        boolean first = state != STATE_READY;
        if (first) {
            live = !playlist.contains("#EXT-X-ENDLIST");
            durationMs = total;
            synchronized (this) {
                edgeMs = total;
                edgeAnchorMs = now();
                if (live) positionMs = Math.max(0, total - targetOffsetMs());
                anchorMs = now();
            }
        }
        // Segments from the position up to maxBufferMs ahead are loaded once each. A live window
        // ends at the live edge.
        long windowStart = live ? liveEdge() - total : 0;
        long position = getCurrentPosition();
        for (int i = 0; i < uris.size() && !released; i++) {
            long segmentStart = windowStart + sum(durations, i);
            boolean wanted = segmentStart + durations.get(i) > position && segmentStart <= position + loadControl.maxBufferMs;
            if (!wanted || !loaded.add(uris.get(i))) continue;
            byte[] bytes = fetch(uris.get(i));
            LoadEventInfo info = new LoadEventInfo(Uri.parse(uris.get(i)), bytes.length);
            main.post(() -> {
                if (released) return;
                for (AnalyticsListener listener : analyticsListeners) {
                    listener.onLoadCompleted(new AnalyticsListener.EventTime(now()), info, new MediaLoadData(C.DATA_TYPE_MEDIA));
                }
            });
        }
        if (first) setState(STATE_READY);
    }

    private byte[] fetch(String url) throws IOException {
        if (Thread.interrupted()) throw new IOException("released");
        return dataSource.load(Uri.parse(url));
    }

    private void setState(int newState) {
        synchronized (this) {
            positionMs = getCurrentPosition();
            anchorMs = now();
            state = newState;
        }
        main.post(() -> {
            if (!released) for (Listener listener : listeners) listener.onPlaybackStateChanged(newState);
        });
    }

    private long liveEdge() {
        return edgeMs + (now() - edgeAnchorMs);
    }

    private long targetOffsetMs() {
        long target = mediaItem.liveConfiguration.targetOffsetMs;
        return target == C.TIME_UNSET ? 10_000 : target;
    }

    private static long sum(List<Long> values, int count) {
        long total = 0;
        for (int i = 0; i < count; i++) total += values.get(i);
        return total;
    }

    private static String resolve(String base, String reference) {
        return java.net.URI.create(base).resolve(reference).toString();
    }

    private static long now() {
        return SystemClock.elapsedRealtime();
    }
}
