// Stand-in for androidx.media3 (not served by the reachable registries): only the members the app calls.
package androidx.media3.datasource;

import java.io.IOException;

public interface HttpDataSource extends DataSource {
    interface Factory extends DataSource.Factory {
        @Override HttpDataSource createDataSource();
    }

    class InvalidResponseCodeException extends IOException {
        public final int responseCode;

        public InvalidResponseCodeException(int responseCode, String message) {
            super("Response code: " + responseCode + " " + message);
            this.responseCode = responseCode;
        }
    }
}
