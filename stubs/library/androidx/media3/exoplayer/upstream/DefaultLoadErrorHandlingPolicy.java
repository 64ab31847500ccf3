// Stand-in for androidx.media3 (not served by the reachable registries): only the members the app calls.
package androidx.media3.exoplayer.upstream;

import androidx.media3.common.C;
import androidx.media3.datasource.HttpDataSource;

/**
 * A missing resource (HTTP 404 or 410) is not retried, as a file that is not found isn't; other
 * errors are retried after a delay that grows a second per error, up to 5 s, three times.
 */
public class DefaultLoadErrorHandlingPolicy implements LoadErrorHandlingPolicy {
    @Override public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
        if (loadErrorInfo.exception instanceof HttpDataSource.InvalidResponseCodeException) {
            int code = ((HttpDataSource.InvalidResponseCodeException) loadErrorInfo.exception).responseCode;
            if (code == 404 || code == 410) return C.TIME_UNSET;
        }
        return Math.min((loadErrorInfo.errorCount - 1) * 1_000L, 5_000L);
    }

    @Override public int getMinimumLoadableRetryCount(int dataType) {
        return 3;
    }
}
