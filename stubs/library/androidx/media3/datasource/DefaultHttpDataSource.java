// Stand-in for androidx.media3 (not served by the reachable registries): only the members the app calls.
package androidx.media3.datasource;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class DefaultHttpDataSource implements HttpDataSource {
    private final Factory factory;

    private DefaultHttpDataSource(Factory factory) {
        this.factory = factory;
    }

    /**
     * Reads the whole response body into memory in one call, where media3's data source is opened
     * and then read in pieces.
     */
    @Override public byte[] load(Uri uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setConnectTimeout(factory.connectTimeoutMs);
        connection.setReadTimeout(factory.readTimeoutMs);
        connection.setInstanceFollowRedirects(true);
        if (factory.userAgent != null) connection.setRequestProperty("User-Agent", factory.userAgent);
        for (Map.Entry<String, String> header : factory.requestProperties.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new InvalidResponseCodeException(status, connection.getResponseMessage());
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                input.transferTo(out);
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    public static final class Factory implements HttpDataSource.Factory {
        private final Map<String, String> requestProperties = new HashMap<>();
        private String userAgent;
        private int connectTimeoutMs = 8_000;
        private int readTimeoutMs = 8_000;

        /**
         * The flag is ignored in this stub, so HttpURLConnection never follows a redirect between
         * http and https; media3 follows such redirects when this is set to true.
         */
        public Factory setAllowCrossProtocolRedirects(boolean allow) {
            return this;
        }

        public Factory setConnectTimeoutMs(int value) {
            connectTimeoutMs = value;
            return this;
        }

        public Factory setReadTimeoutMs(int value) {
            readTimeoutMs = value;
            return this;
        }

        public Factory setUserAgent(String value) {
            userAgent = value;
            return this;
        }

        public Factory setDefaultRequestProperties(Map<String, String> properties) {
            requestProperties.clear();
            requestProperties.putAll(properties);
            return this;
        }

        @Override public HttpDataSource createDataSource() {
            return new DefaultHttpDataSource(this);
        }
    }
}
