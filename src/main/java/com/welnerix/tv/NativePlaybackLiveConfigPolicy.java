/*
 * Gives live playback tuning per profile. Profiles containing "transcod", in any case, get a
 * closer target offset, a wider maximum offset, a lower top speed and a larger rejoin threshold.
 */
package com.welnerix.tv;

import java.util.Locale;

final class NativePlaybackLiveConfigPolicy {
    private NativePlaybackLiveConfigPolicy() {}

    static long targetOffsetMs(String profile) {
        return isTranscoded(profile) ? 8_000L : 10_000L;
    }

    static long minOffsetMs(String profile) {
        // Both branches give 6000, so the profile never changes the minimum.
        return isTranscoded(profile) ? 6_000L : 6_000L;
    }

    static long maxOffsetMs(String profile) {
        return isTranscoded(profile) ? 24_000L : 18_000L;
    }

    static float minPlaybackSpeed(String profile) {
        return 1.00f;
    }

    static float maxPlaybackSpeed(String profile) {
        return isTranscoded(profile) ? 1.02f : 1.04f;
    }

    static long liveRejoinOffsetMs(String profile) {
        return isTranscoded(profile) ? 35_000L : 28_000L;
    }

    static boolean shouldRejoinLiveEdge(String profile, long currentOffsetMs, long livePositionMs, long currentPositionMs) {
        if (currentOffsetMs <= 0L) return false;
        // Rejoining needs an offset at or above the threshold and a position at least 10 s behind
        // live. For example, a normal profile at offset 30000 with live 50000 and position 45000
        // stays put, since the gap is only 5000.
        return currentOffsetMs >= liveRejoinOffsetMs(profile) && livePositionMs - currentPositionMs >= 10_000L;
    }

    private static boolean isTranscoded(String profile) {
        return (profile == null ? "" : profile).toLowerCase(Locale.ROOT).contains("transcod");
    }
}
