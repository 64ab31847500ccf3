// Stand-in for androidx.media3 (not served by the reachable registries): only the members the app calls.
package androidx.media3.exoplayer.upstream;

/** Retries after a delay that grows a second per error, up to 5 s, three times. */
public class DefaultLoadErrorHandlingPolicy implements LoadErrorHandlingPolicy {
    @Override public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
        return Math.min((loadErrorInfo.errorCount - 1) * 1_000L, 5_000L);
    }

    @Override public int getMinimumLoadableRetryCount(int dataType) {
        return 3;
    }
}
