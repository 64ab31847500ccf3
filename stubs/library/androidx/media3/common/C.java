// Stand-in for androidx.media3 (not served by the reachable registries): only the members the app calls.
package androidx.media3.common;

public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int TRACK_TYPE_TEXT = 3;
    public static final int DATA_TYPE_MEDIA = 1;

    private C() {}
}
