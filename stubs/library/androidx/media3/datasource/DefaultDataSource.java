// Stand-in for androidx.media3 (not served by the reachable registries): only the members the app calls.
package androidx.media3.datasource;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

/** Sends http(s) URIs through the given HTTP factory; the stand-in plays nothing else. */
public final class DefaultDataSource implements DataSource {
    private final HttpDataSource http;

    private DefaultDataSource(HttpDataSource http) {
        this.http = http;
    }

    @Override public byte[] load(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme)) throw new IOException("Unsupported URI: " + uri);
        return http.load(uri);
    }

    public static final class Factory implements DataSource.Factory {
        private final HttpDataSource.Factory httpFactory;

        public Factory(Context context, HttpDataSource.Factory httpFactory) {
            this.httpFactory = httpFactory;
        }

        @Override public DataSource createDataSource() {
            return new DefaultDataSource(httpFactory.createDataSource());
        }
    }
}
