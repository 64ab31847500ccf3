/*
 * Restores the player only when one exists and it is neither being released nor in the background.
 */
package com.welnerix.tv;

final class NativePlaybackLifecyclePolicy {
    private NativePlaybackLifecyclePolicy() {
    }

    static boolean shouldRestorePlayer(
            boolean hasCurrentPlayer,
            boolean isReleasing,
            boolean isBackgrounded
    ) {
        return hasCurrentPlayer && !isReleasing && !isBackgrounded;
    }
}
