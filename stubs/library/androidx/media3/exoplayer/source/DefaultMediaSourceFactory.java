// Stand-in for androidx.media3 (not served by the reachable registries): only the members the app calls.
package androidx.media3.exoplayer.source;

import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

/**
 * Only holds the data source factory and error policy that StandInPlayer reads directly; unlike
 * media3, it creates no media sources.
 */
public final class DefaultMediaSourceFactory {
    public final DataSource.Factory dataSourceFactory;
    public LoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy();

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    public DefaultMediaSourceFactory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) {
        loadErrorHandlingPolicy = policy;
        return this;
    }
}
