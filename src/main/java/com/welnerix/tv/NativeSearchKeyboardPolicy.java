/*
 * Rules for the search field. The clear button shows only when the text is non-empty. The keyboard
 * opens when the focused field receives D-pad center or enter. Soft input is always requested with
 * InputMethodManager's forced flag.
 */
package com.welnerix.tv;

import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

final class NativeSearchKeyboardPolicy {
    static final int KEYCODE_DPAD_CENTER = KeyEvent.KEYCODE_DPAD_CENTER;
    static final int KEYCODE_ENTER = KeyEvent.KEYCODE_ENTER;
    static final int KEYCODE_BACK = KeyEvent.KEYCODE_BACK;
    static final int SHOW_FORCED = InputMethodManager.SHOW_FORCED;

    private NativeSearchKeyboardPolicy() {
    }

    static boolean shouldShowClearButton(CharSequence value) {
        // Null and empty text both hide the button.
        return value != null && value.length() > 0;
    }

    static boolean shouldOpenKeyboard(boolean hasFocus, int keyCode) {
        return hasFocus && (keyCode == KEYCODE_DPAD_CENTER || keyCode == KEYCODE_ENTER);
    }

    static int softInputShowFlag() {
        return SHOW_FORCED;
    }
}
