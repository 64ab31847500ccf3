/*
 * Decides startup recovery for playback that has not begun. It allows a retry once 3 s have passed
 * and fewer than 2 restarts have been made. Once restarts reach 2, it switches to the transcoded
 * stream, but only in a mode containing automatic and only when a fallback exists.
 */
package com.welnerix.tv;

import java.util.Locale;

final class NativePlaybackStartupPolicy {
    static final long PLAYBACK_STARTUP_RECOVERY_MS = 3_000L;
    static final int PLAYBACK_STARTUP_MAX_RESTARTS = 2;

    private NativePlaybackStartupPolicy() {
    }

    static boolean shouldUseTranscodedFallback(
            String mode,
            int startupRestarts,
            boolean hasTranscodedFallback
    ) {
        // A null mode becomes empty and never matches; matching is a case-insensitive substring
        // test, so any mode containing automatic qualifies.
        String safeMode = mode == null ? "" : mode.toLowerCase(Locale.ROOT);
        return hasTranscodedFallback
                && safeMode.contains("automatic")
                && startupRestarts >= PLAYBACK_STARTUP_MAX_RESTARTS;
    }

    static boolean shouldRetryStartup(
            boolean playbackStarted,
            long elapsedMs,
            int startupRestarts
    ) {
        return !playbackStarted
                && elapsedMs >= PLAYBACK_STARTUP_RECOVERY_MS
                && startupRestarts < PLAYBACK_STARTUP_MAX_RESTARTS;
    }
}
