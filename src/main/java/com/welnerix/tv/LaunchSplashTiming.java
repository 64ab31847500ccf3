/*
 * Millisecond constants for the launch splash; the logo exit begins 350 ms before the total.
 */
package com.welnerix.tv;

final class LaunchSplashTiming {
    static final long TOTAL_MS = 1_800L;
    static final long LOGO_ENTER_MS = 520L;
    static final long LOGO_EXIT_START_MS = 1_450L;

    private LaunchSplashTiming() {}
}
