// Stand-in for androidx.media3 (not served by the reachable registries): only the members the app calls.
package androidx.media3.common;

public final class MimeTypes {
    public static final String TEXT_VTT = "text/vtt";

    private MimeTypes() {}
}
