/*
 * Plain unit tests, without Robolectric, that pin the thresholds of the live playback policies.
 * They call their static methods and two stateful monitors just either side of each limit. They
 * cover startup retries and the transcoded fallback, profile ordering, the watchdog's stall
 * timers, rejoining the live edge, the quality report's fault names and the segment tracker's
 * counts.
 */
package com.welnerix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The rules the live player rests on, at the edges where a fault would hide. */
public class PlaybackRulesTest {
    @Test
    public void startupRestartsTwiceThenOnlyAutomaticFallsBackToTranscoded() {
        // A retry needs 3000 ms and fewer than two retries so far: 2999 ms is refused, and so is a
        // third attempt. A true first argument refuses even at 9000 ms.
        assertFalse(NativePlaybackStartupPolicy.shouldRetryStartup(false, 2_999, 0));
        assertTrue(NativePlaybackStartupPolicy.shouldRetryStartup(false, 3_000, 1));
        assertFalse(NativePlaybackStartupPolicy.shouldRetryStartup(false, 3_000, 2));
        assertFalse(NativePlaybackStartupPolicy.shouldRetryStartup(true, 9_000, 0));
        // The fallback accepts the mode in any case, needs a count of at least 2 (1 is refused),
        // and turns down another mode or null.
        assertTrue(NativePlaybackStartupPolicy.shouldUseTranscodedFallback("Automatic", 2, true));
        assertFalse(NativePlaybackStartupPolicy.shouldUseTranscodedFallback("automatic", 1, true));
        assertFalse(NativePlaybackStartupPolicy.shouldUseTranscodedFallback("normal", 2, true));
        assertFalse(NativePlaybackStartupPolicy.shouldUseTranscodedFallback(null, 2, true));
    }

    @Test
    public void profilesAreTriedInTheOrderTheRequestedOneImplies() {
        // The requested profile goes first and the others follow. "direct-transcoded" leads with
        // mpegts, case is ignored, and null gives the normal order.
        assertEquals(Arrays.asList("mpegts", "normal", "transcoded"), NativePlaybackProfileSelector.candidates("direct-transcoded", ""));
        assertEquals(Arrays.asList("transcoded", "normal", "mpegts"), NativePlaybackProfileSelector.candidates("TRANSCODED", ""));
        assertEquals(Arrays.asList("normal", "mpegts", "transcoded"), NativePlaybackProfileSelector.candidates(null, ""));
        // Swapping 1080 and 1920 changes the answer, and a profile already transcoded is not
        // switched even at 3840 by 2160.
        assertTrue(NativePlaybackVideoFallbackPolicy.shouldUseTranscodedForSize("normal", 1080, 1920, true));
        assertFalse(NativePlaybackVideoFallbackPolicy.shouldUseTranscodedForSize("normal", 1920, 1080, true));
        assertFalse(NativePlaybackVideoFallbackPolicy.shouldUseTranscodedForSize("transcoded", 3840, 2160, true));
    }

    @Test
    public void theWatchdogWaitsForTheStallAndKeepsItsRecoveriesApart() {
        long stall = 10_000;
        // Silent recovery waits 3500 ms after the stall. An earlier recovery 1000 ms before the
        // stall blocks another at 6000 ms after it (5000 after the stall) but not at 6500 ms.
        assertFalse(NativePlaybackWatchdog.shouldAttemptSilentRecovery(stall + 3_499, stall, 0));
        assertTrue(NativePlaybackWatchdog.shouldAttemptSilentRecovery(stall + 3_500, stall, 0));
        assertFalse(NativePlaybackWatchdog.shouldAttemptSilentRecovery(stall + 5_000, stall, stall - 1_000));
        assertTrue(NativePlaybackWatchdog.shouldAttemptSilentRecovery(stall + 5_500, stall, stall - 1_000));
        // A stall time of 0 gives no recovery however late the clock is.
        assertFalse(NativePlaybackWatchdog.shouldAttemptSilentRecovery(99_000, 0, 0));
        // The visible status starts later, at 8500 ms after the stall.
        assertFalse(NativePlaybackWatchdog.shouldShowRecoveryStatus(stall + 8_499, stall));
        assertTrue(NativePlaybackWatchdog.shouldShowRecoveryStatus(stall + 8_500, stall));
        // Rejoining applies on the normal profile but not on transcoded, and lowering the third
        // argument from 60000 to 39999 stops it.
        assertTrue(NativePlaybackLiveConfigPolicy.shouldRejoinLiveEdge("normal", 30_000, 60_000, 30_000));
        assertFalse(NativePlaybackLiveConfigPolicy.shouldRejoinLiveEdge("transcoded", 30_000, 60_000, 30_000));
        assertFalse(NativePlaybackLiveConfigPolicy.shouldRejoinLiveEdge("normal", 30_000, 39_999, 30_000));
    }

    @Test
    public void theQualityReportNamesEachFault() {
        NativePlaybackQualityMonitor monitor = new NativePlaybackQualityMonitor();
        long now = 0;
        long position = 0;
        // Six samples one second apart, each advancing position by 1000 ms while ready, give a
        // report with no faults.
        for (int i = 0; i < 6; i++, now += 1_000, position += 1_000) monitor.sample(now, position, true, NativePlaybackQualityMonitor.STATE_READY);
        assertTrue(monitor.report(6_000, true).qualityOk);
        // Three seconds frozen, two seconds rebuffering and a jump back.
        for (int i = 0; i < 3; i++, now += 1_000) monitor.sample(now, position, true, NativePlaybackQualityMonitor.STATE_READY);
        monitor.sample(now += 1_000, position, true, NativePlaybackQualityMonitor.STATE_BUFFERING);
        monitor.sample(now += 1_000, position -= 2_000, true, NativePlaybackQualityMonitor.STATE_READY);
        // Dropped frames and the player error add the last two causes. The reasons come out in a
        // fixed order, so the error marked last is named first.
        monitor.addDroppedFrames(31);
        monitor.markPlayerError();
        assertEquals(Arrays.asList("player-error", "micro-freezes", "buffering", "backward-jumps", "frames-dropped", "low-progress-ratio"),
                monitor.report(60_000, true).reasons);
        // Soft recovery is refused at this point even though faults were found.
        assertFalse(monitor.shouldAttemptSoftRecovery(now, 0));
        monitor.reset();
        // After reset, with false for the video argument, the only reason named is the missing
        // video.
        assertTrue(monitor.report(0, false).reasons.contains("video-missing"));
        assertEquals(1, monitor.report(0, false).reasons.size());
    }

    @Test
    public void theSegmentTrackerCountsRepeatsJumpsAndGaps() {
        NativePlaybackSegmentTracker tracker = new NativePlaybackSegmentTracker();
        // Six loads count, since the playlist is not a segment and query strings are ignored. The
        // percent-encoded 12 counts as a repeat of 12. 14 then 12 is one backward jump, while 11
        // to 14 and 12 to 20 are two gaps. The last number, 20, comes from the path, not from
        // segment-3 in the query.
        for (String uri : new String[] {"/live/segment-10.ts", "/live/segment-11.ts?x=1", "/live/segment-14.ts",
                "/live/segment-12.ts", "/live/segment%2D12.ts", "/live/playlist.m3u8", "/o/dsports-20.ts?alt=segment-3.ts"}) {
            tracker.record(uri);
        }
        assertEquals("segmentLoads=6 repeatedSegments=1 backwardSegmentJumps=1 forwardSegmentGaps=2 firstSegment=10 lastSegment=20",
                tracker.report().summary());
    }
}
