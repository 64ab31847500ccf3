/*
 * Stall-timing thresholds for the player. A stall start of zero or less means no stall is active.
 * Example: stall at 10 000, now 13 500 and last recovery at 7 000 allows silent recovery. The
 * visible status appears only from 18 500.
 */
package com.welnerix.tv;

final class NativePlaybackWatchdog {
    static final long WATCHDOG_INTERVAL_MS = 1_000L;
    static final long SILENT_RECOVERY_AFTER_MS = 3_500L;
    static final long VISIBLE_RECOVERY_AFTER_MS = 8_500L;
    static final long MIN_RECOVERY_GAP_MS = 6_500L;
    static final int MAX_SOFT_RECOVERY_ATTEMPTS = 3;

    private NativePlaybackWatchdog() {
    }

    static boolean shouldAttemptSilentRecovery(
            long nowMs,
            long stallStartedAtMs,
            long lastRecoveryAtMs
    ) {
        return stallStartedAtMs > 0L
                && nowMs - stallStartedAtMs >= SILENT_RECOVERY_AFTER_MS
                && nowMs - lastRecoveryAtMs >= MIN_RECOVERY_GAP_MS;
    }

    static boolean shouldShowRecoveryStatus(long nowMs, long stallStartedAtMs) {
        return stallStartedAtMs > 0L
                && nowMs - stallStartedAtMs >= VISIBLE_RECOVERY_AFTER_MS;
    }
}
