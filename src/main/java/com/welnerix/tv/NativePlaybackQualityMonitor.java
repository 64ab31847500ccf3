/*
 * Accumulates playback-quality statistics from periodic samples of wall-clock time, position and
 * player state, and turns them into a pass/fail verdict. Callers feed sample on each tick, and
 * call addDroppedFrames and markPlayerError as those events arrive. Calling report then returns a
 * snapshot whose reasons list names every failed check. The recovery checks read the current
 * freeze run that sample maintains, so they reflect only the most recent sample. All state lives
 * in instance fields, and reset returns them to the never-sampled sentinels and zero counters for
 * a new session.
 */
package com.welnerix.tv;

import androidx.media3.common.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class NativePlaybackQualityMonitor {
    static final long SAMPLE_MS = 1_000L;
    static final long FREEZE_EVENT_MS = 2_000L;
    /**
     * Freeze-run lengths at which soft and hard recovery are advised; both are compared against
     * currentFreezeMs, not the lifetime total.
     */
    static final long SOFT_RECOVERY_FREEZE_MS = 8_000L;
    static final long HARD_RECOVERY_FREEZE_MS = 20_000L;
    /**
     * A position step backwards larger than this counts as a jump; smaller backward steps are
     * treated as no progress.
     */
    static final long BACKWARD_JUMP_MS = 750L;
    /**
     * A forward step must exceed this to count as progress, so a position that moves only 200 ms
     * during a 1 000 ms sample is counted as frozen time.
     */
    static final long PROGRESS_EPSILON_MS = 250L;
    static final long MAX_BUFFERING_MS = 1_500L;
    static final int MAX_BUFFERING_COUNT = 1;
    static final int MAX_DROPPED_FRAMES = 30;
    static final double MAX_DROPPED_FRAMES_PER_MINUTE = 75.0d;
    static final double MIN_PROGRESS_RATIO = 0.90d;
    static final int STATE_BUFFERING = Player.STATE_BUFFERING;
    static final int STATE_READY = Player.STATE_READY;

    /**
     * Long.MIN_VALUE marks that no sample has been taken yet; sample uses it to give the first
     * call zero elapsed time.
     */
    private long lastWallMs = Long.MIN_VALUE;
    private long lastPositionMs = Long.MIN_VALUE;
    private long progressMs = 0L;
    private long playbackWallMs = 0L;
    private long frozenMs = 0L;
    /**
     * Length of the ongoing freeze run, zeroed by closeFreezeRun whenever progress, a jump or a
     * non-playing state ends it; frozenMs keeps the total across all runs.
     */
    private long currentFreezeMs = 0L;
    private long bufferingMs = 0L;
    private int freezeCount = 0;
    private int bufferingCount = 0;
    private int backwardJumps = 0;
    private int droppedFrames = 0;
    /**
     * Makes each freeze run add to freezeCount once, however long it lasts.
     */
    private boolean freezeCounted = false;
    private boolean bufferingActive = false;
    /**
     * Buffering is only counted after the first ready-and-playing sample, so the initial load
     * never counts as rebuffering.
     */
    private boolean playbackStarted = false;
    private boolean hadError = false;

    void reset() {
        lastWallMs = Long.MIN_VALUE;
        lastPositionMs = Long.MIN_VALUE;
        progressMs = 0L;
        playbackWallMs = 0L;
        frozenMs = 0L;
        currentFreezeMs = 0L;
        bufferingMs = 0L;
        freezeCount = 0;
        bufferingCount = 0;
        backwardJumps = 0;
        droppedFrames = 0;
        freezeCounted = false;
        bufferingActive = false;
        playbackStarted = false;
        hadError = false;
    }

    void sample(
            long nowMs,
            long positionMs,
            boolean playWhenReady,
            int playbackState
    ) {
        // The first sample and any backward clock step add no time; for example, last 5 000 and
        // now 6 000 give 1 000 ms.
        long elapsedMs = lastWallMs == Long.MIN_VALUE
                ? 0L
                : Math.max(0L, nowMs - lastWallMs);
        // Only ready-and-playing time adds to playbackWallMs, which is the denominator of the
        // progress ratio.
        if (playbackState == STATE_READY && playWhenReady) {
            playbackStarted = true;
            playbackWallMs += elapsedMs;
            bufferingActive = false;
            sampleReadyPlayback(elapsedMs, positionMs);
        } else {
            // Pausing, buffering or idling ends the freeze run, so non-playing time never counts
            // as frozen.
            closeFreezeRun();
            if (playbackState == STATE_BUFFERING && playbackStarted) {
                // A continuous buffering stretch bumps bufferingCount once on entry; later
                // buffering samples only add time.
                if (!bufferingActive) {
                    bufferingActive = true;
                    bufferingCount += 1;
                }
                bufferingMs += elapsedMs;
            } else {
                bufferingActive = false;
            }
        }
        // Updated in every branch, so the next elapsed time and position delta are measured from
        // this sample even across pauses.
        lastWallMs = nowMs;
        lastPositionMs = positionMs;
    }

    void addDroppedFrames(int count) {
        if (count > 0) {
            droppedFrames += count;
        }
    }

    void markPlayerError() {
        hadError = true;
    }

    /**
     * Each failed check appends a reason, and qualityOk is true only when none fired. For example,
     * 45 dropped frames over 30 000 ms is 90 per minute, which is over 75, so frames-dropped is
     * added.
     */
    Report report(
            long durationMs,
            boolean hasVideo
    ) {
        List<String> reasons = new ArrayList<>();
        if (!hasVideo) {
            reasons.add("video-missing");
        }
        if (hadError) {
            reasons.add("player-error");
        }
        // The frozenMs test catches scattered stalls: two separate 1 000 ms frozen samples total 2
        // 000 ms even though no single run reached FREEZE_EVENT_MS.
        if (freezeCount > 0 || frozenMs >= FREEZE_EVENT_MS) {
            reasons.add("micro-freezes");
        }
        // Fails on more than one buffering stretch or more than 1.5 s in total, so a single short
        // rebuffer passes.
        if (bufferingCount > MAX_BUFFERING_COUNT || bufferingMs > MAX_BUFFERING_MS) {
            reasons.add("buffering");
        }
        if (backwardJumps > 0) {
            reasons.add("backward-jumps");
        }
        if (droppedFrames > MAX_DROPPED_FRAMES
                || droppedFramesPerMinute(durationMs) > MAX_DROPPED_FRAMES_PER_MINUTE) {
            reasons.add("frames-dropped");
        }
        // Judged only after 5 s of playing time. For example, 9 000 ms of progress over 10 000 ms
        // is 0.90 and passes, while 8 500 ms gives 0.85 and fails.
        if (playbackWallMs >= 5_000L && progressRatio() < MIN_PROGRESS_RATIO) {
            reasons.add("low-progress-ratio");
        }
        return new Report(
                reasons.isEmpty(),
                durationMs,
                progressMs,
                playbackWallMs,
                frozenMs,
                freezeCount,
                bufferingMs,
                bufferingCount,
                backwardJumps,
                droppedFrames,
                droppedFramesPerMinute(durationMs),
                progressRatio(),
                reasons
        );
    }

    /**
     * Requires the current run to reach 8 s and at least 8 s since the last recovery; the hard
     * check below uses the same gap with a 20 s run.
     */
    boolean shouldAttemptSoftRecovery(long nowMs, long lastRecoveryMs) {
        return currentFreezeMs >= SOFT_RECOVERY_FREEZE_MS
                && nowMs - lastRecoveryMs >= SOFT_RECOVERY_FREEZE_MS;
    }

    boolean shouldAttemptHardRecovery(long nowMs, long lastRecoveryMs) {
        return currentFreezeMs >= HARD_RECOVERY_FREEZE_MS
                && nowMs - lastRecoveryMs >= SOFT_RECOVERY_FREEZE_MS;
    }

    private void sampleReadyPlayback(long elapsedMs, long positionMs) {
        // Without a previous position or any elapsed time there is nothing to compare, so the run
        // is closed.
        if (lastPositionMs == Long.MIN_VALUE || elapsedMs <= 0L) {
            closeFreezeRun();
            return;
        }
        long delta = positionMs - lastPositionMs;
        // A negative position on either side cannot be compared, so the elapsed wall time is
        // credited as progress rather than counted as frozen.
        if (positionMs < 0L || lastPositionMs < 0L) {
            progressMs += elapsedMs;
            closeFreezeRun();
            return;
        }
        // Checked before progress, so a large backward step never falls through to the freeze
        // accounting.
        if (delta < -BACKWARD_JUMP_MS) {
            backwardJumps += 1;
            closeFreezeRun();
            return;
        }
        // For example, a delta of 980 ms in a 1 000 ms sample adds 980 ms of progress.
        if (delta > PROGRESS_EPSILON_MS) {
            progressMs += delta;
            closeFreezeRun();
            return;
        }
        // Reached only when the delta lies between -750 and +250 ms, and the whole elapsed time
        // counts as frozen. Two consecutive 1 000 ms samples reach 2 000 ms and count one freeze.
        currentFreezeMs += elapsedMs;
        frozenMs += elapsedMs;
        if (currentFreezeMs >= FREEZE_EVENT_MS && !freezeCounted) {
            freezeCount += 1;
            freezeCounted = true;
        }
    }

    private void closeFreezeRun() {
        currentFreezeMs = 0L;
        freezeCounted = false;
    }

    /**
     * Returns 0 when the duration is zero or negative, so the rate check cannot divide by zero.
     */
    private double droppedFramesPerMinute(long durationMs) {
        if (durationMs <= 0L) {
            return 0d;
        }
        return (droppedFrames * 60_000d) / durationMs;
    }

    /**
     * Returns 1, a pass, when there has been no playing time. The ratio is capped at 1 because
     * forward jumps count as progress; for example, 12 000 ms over 10 000 ms gives 1.0.
     */
    private double progressRatio() {
        return playbackWallMs <= 0L
                ? 1d
                : Math.min(1d, (double) progressMs / playbackWallMs);
    }

    /**
     * Snapshot of the monitor's counters; reasons is copied into an unmodifiable list, so later
     * changes to the caller's list do not show here.
     */
    static final class Report {
        final boolean qualityOk;
        final long durationMs;
        final long progressMs;
        final long playbackWallMs;
        final long frozenMs;
        final int freezeCount;
        final long bufferingMs;
        final int bufferingCount;
        final int backwardJumps;
        final int droppedFrames;
        final double droppedFramesPerMinute;
        final double progressRatio;
        final List<String> reasons;

        Report(
                boolean qualityOk,
                long durationMs,
                long progressMs,
                long playbackWallMs,
                long frozenMs,
                int freezeCount,
                long bufferingMs,
                int bufferingCount,
                int backwardJumps,
                int droppedFrames,
                double droppedFramesPerMinute,
                double progressRatio,
                List<String> reasons
        ) {
            this.qualityOk = qualityOk;
            this.durationMs = durationMs;
            this.progressMs = progressMs;
            this.playbackWallMs = playbackWallMs;
            this.frozenMs = frozenMs;
            this.freezeCount = freezeCount;
            this.bufferingMs = bufferingMs;
            this.bufferingCount = bufferingCount;
            this.backwardJumps = backwardJumps;
            this.droppedFrames = droppedFrames;
            this.droppedFramesPerMinute = droppedFramesPerMinute;
            this.progressRatio = progressRatio;
            this.reasons = Collections.unmodifiableList(new ArrayList<>(reasons));
        }

        /**
         * Locale.US keeps the decimal separator a period whatever the device locale, so log lines
         * stay uniform.
         */
        String summary() {
            return "qualityOk=" + qualityOk
                    + " reasons=" + reasons
                    + " durationMs=" + durationMs
                    + " progressMs=" + progressMs
                    + " playbackWallMs=" + playbackWallMs
                    + " progressRatio=" + String.format(Locale.US, "%.3f", progressRatio)
                    + " frozenMs=" + frozenMs
                    + " freezeCount=" + freezeCount
                    + " bufferingMs=" + bufferingMs
                    + " bufferingCount=" + bufferingCount
                    + " backwardJumps=" + backwardJumps
                    + " droppedFrames=" + droppedFrames
                    + " droppedPerMinute=" + String.format(
                    Locale.US,
                    "%.1f",
                    droppedFramesPerMinute
            );
        }
    }
}
