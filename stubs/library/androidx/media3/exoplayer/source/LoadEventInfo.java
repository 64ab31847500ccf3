// Stand-in for androidx.media3 (not served by the reachable registries): only the members the app calls.
package androidx.media3.exoplayer.source;

import android.net.Uri;

public final class LoadEventInfo {
    public final Uri uri;
    public final long bytesLoaded;

    public LoadEventInfo(Uri uri, long bytesLoaded) {
        this.uri = uri;
        this.bytesLoaded = bytesLoaded;
    }
}
