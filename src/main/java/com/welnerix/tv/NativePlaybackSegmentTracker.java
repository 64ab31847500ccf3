/*
 * Extracts numeric segment ids from loaded segment URIs and tracks the order in which they arrive,
 * counting repeats, backward steps and forward skips. record is called for each loaded URI, and
 * URIs with no recognized segment name are ignored entirely, so they do not add to segmentLoads.
 * report snapshots the counters, and reset clears them for a new session.
 */
package com.welnerix.tv;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NativePlaybackSegmentTracker {
    /**
     * Two file-name shapes are matched case-insensitively; segmentId tries this one first and uses
     * the second only if it yields nothing.
     */
    private static final Pattern ORIGIN_SEGMENT = Pattern.compile("dsports-(\\d+)\\.ts", Pattern.CASE_INSENSITIVE);
    private static final Pattern GENERATED_SEGMENT = Pattern.compile("segment-(\\d+)\\.ts", Pattern.CASE_INSENSITIVE);

    /**
     * Holds every distinct id recorded since reset, for repeat detection.
     */
    private final Set<Long> seenSegments = new HashSet<>();
    private int segmentLoads = 0;
    private int repeatedSegments = 0;
    private int backwardSegmentJumps = 0;
    private int forwardSegmentGaps = 0;
    /**
     * A value of -1 means nothing has been recorded; real ids are never negative because the
     * patterns capture only digits.
     */
    private long firstSegmentId = -1L;
    private long lastSegmentId = -1L;

    void reset() {
        seenSegments.clear();
        segmentLoads = 0;
        repeatedSegments = 0;
        backwardSegmentJumps = 0;
        forwardSegmentGaps = 0;
        firstSegmentId = -1L;
        lastSegmentId = -1L;
    }

    /**
     * For example, the sequence 5, 6, 8, 7, 8 gives 5 loads, a forward gap at 8 (greater than
     * 6+1), a backward jump at 7, and a repeat at the second 8. That second 8 is not a gap, since
     * it equals 7+1.
     */
    void record(String uri) {
        long segmentId = segmentId(uri);
        if (segmentId < 0L) {
            return;
        }
        segmentLoads += 1;
        if (firstSegmentId < 0L) {
            firstSegmentId = segmentId;
        }
        // Checked before the add below, so the first load of an id is never a repeat.
        if (seenSegments.contains(segmentId)) {
            repeatedSegments += 1;
        }
        // The first recorded segment has no predecessor, so order checks are skipped.
        if (lastSegmentId >= 0L) {
            if (segmentId < lastSegmentId) {
                backwardSegmentJumps += 1;
            }
            if (segmentId > lastSegmentId + 1L) {
                forwardSegmentGaps += 1;
            }
        }
        seenSegments.add(segmentId);
        lastSegmentId = segmentId;
    }

    Report report() {
        return new Report(
                segmentLoads,
                repeatedSegments,
                backwardSegmentJumps,
                forwardSegmentGaps,
                firstSegmentId,
                lastSegmentId
        );
    }

    /**
     * Decoding first lets percent-encoded names match. For example, a path ending in dsports-42.ts
     * with a query string still yields 42. Returns -1 when neither pattern gives a parsable id.
     */
    private static long segmentId(String uri) {
        if (uri == null || uri.isEmpty()) {
            return -1L;
        }
        String value = decode(uri);
        Long matched = matchSegmentId(ORIGIN_SEGMENT, value);
        if (matched != null) {
            return matched;
        }
        matched = matchSegmentId(GENERATED_SEGMENT, value);
        return matched == null ? -1L : matched;
    }

    // Returns the id of the last match; an unparsable id discards earlier matches.
    private static Long matchSegmentId(Pattern pattern, String value) {
        Long last = null;
        Matcher matcher = pattern.matcher(value);
        while (matcher.find()) {
            try {
                last = Long.parseLong(matcher.group(1));
            } catch (NumberFormatException ignored) {
                last = null;
            }
        }
        return last;
    }

    /**
     * If decoding throws, for instance on a malformed percent escape, the raw string is matched
     * instead. Note that URLDecoder also turns '+' into a space.
     */
    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * Immutable counters; both segment ids are -1 when no segment has been recorded.
     */
    static final class Report {
        final int segmentLoads;
        final int repeatedSegments;
        final int backwardSegmentJumps;
        final int forwardSegmentGaps;
        final long firstSegmentId;
        final long lastSegmentId;

        Report(
                int segmentLoads,
                int repeatedSegments,
                int backwardSegmentJumps,
                int forwardSegmentGaps,
                long firstSegmentId,
                long lastSegmentId
        ) {
            this.segmentLoads = segmentLoads;
            this.repeatedSegments = repeatedSegments;
            this.backwardSegmentJumps = backwardSegmentJumps;
            this.forwardSegmentGaps = forwardSegmentGaps;
            this.firstSegmentId = firstSegmentId;
            this.lastSegmentId = lastSegmentId;
        }

        String summary() {
            return String.format(
                    Locale.US,
                    "segmentLoads=%d repeatedSegments=%d backwardSegmentJumps=%d forwardSegmentGaps=%d firstSegment=%d lastSegment=%d",
                    segmentLoads,
                    repeatedSegments,
                    backwardSegmentJumps,
                    forwardSegmentGaps,
                    firstSegmentId,
                    lastSegmentId
            );
        }
    }
}
