// Stand-in for androidx.media3 (not served by the reachable registries): only the members the app calls.
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;

/** The stand-in reads a whole resource at once: the player only needs playlists and segment loads. */
public interface DataSource {
    byte[] load(Uri uri) throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
