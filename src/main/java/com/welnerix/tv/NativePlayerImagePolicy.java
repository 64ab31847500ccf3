/*
 * Fixed limits for player image loading: cache entries, logo pixel cap, preload count set to zero,
 * and decoder thread count.
 */
package com.welnerix.tv;

final class NativePlayerImagePolicy {
    static final int MEMORY_CACHE_ENTRIES = 12;
    static final int LOGO_MAX_PIXELS = 160;
    static final int PRELOAD_LOGO_LIMIT = 0;
    static final int DECODE_THREADS = 1;

    private NativePlayerImagePolicy() {
    }
}
