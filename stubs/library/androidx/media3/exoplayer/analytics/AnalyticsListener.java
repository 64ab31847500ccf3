// Stand-in for androidx.media3 (not served by the reachable registries): only the members the app calls.
package androidx.media3.exoplayer.analytics;

import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

public interface AnalyticsListener {
    final class EventTime {
        public final long realtimeMs;

        public EventTime(long realtimeMs) {
            this.realtimeMs = realtimeMs;
        }
    }

    default void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {}

    /** The stand-in renders no frames, so it never drops any and never calls this. */
    default void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {}
}
