package com.welnerix.tv;

final class NativeSearchKeyboardPolicy {
    /**
     * These match the Android KeyEvent and InputMethodManager constants of the same names.
     */
    static final int KEYCODE_DPAD_CENTER = 23;
    static final int KEYCODE_ENTER = 66;
    static final int KEYCODE_BACK = 4;
    static final int SHOW_FORCED = 2;

    private NativeSearchKeyboardPolicy() {
    }

    static boolean shouldShowClearButton(CharSequence value) {
        return value != null && value.length() > 0;
    }

    /**
     * The keyboard opens only when the field has focus and center or enter is pressed.
     */
    static boolean shouldOpenKeyboard(boolean hasFocus, int keyCode) {
        return hasFocus && (keyCode == KEYCODE_DPAD_CENTER || keyCode == KEYCODE_ENTER);
    }

    static int softInputShowFlag() {
        return SHOW_FORCED;
    }
}
