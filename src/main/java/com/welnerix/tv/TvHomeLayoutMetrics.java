/*
 * Fixed layout, typography, animation and color constants for the TV home screen; sizes are in dp,
 * and text size in sp.
 */
package com.welnerix.tv;

final class TvHomeLayoutMetrics {
    static final int NAV_COLLAPSED_WIDTH_DP = 58;
    static final int NAV_EXPANDED_WIDTH_DP = 220;
    static final int TOP_CHROME_HEIGHT_DP = 54;
    static final int HERO_HEIGHT_DP = 268;
    static final int CHANNEL_ROW_HEIGHT_DP = 188;
    static final int EVENT_ROW_HEIGHT_DP = 184;
    static final int CHANNEL_CARD_WIDTH_DP = 244;
    static final int CHANNEL_CARD_HEIGHT_DP = 172;
    static final int EVENT_CARD_WIDTH_DP = 280;
    static final int EVENT_CARD_HEIGHT_DP = 166;
    static final int HERO_LOGO_MAX_WIDTH_DP = 116;
    static final int HERO_LOGO_MAX_HEIGHT_DP = 40;
    static final int WEB_CARD_RADIUS_DP = 8;
    static final int WEB_FOCUS_RADIUS_DP = 18;
    static final int NAV_ITEM_RADIUS_DP = 16;
    static final int HERO_FRAME_STROKE_DP = 0;
    static final int CONTENT_TOP_PADDING_DP = 22;
    static final int CONTENT_HORIZONTAL_PADDING_DP = 26;
    static final int NAV_FOCUS_STROKE_DP = 1;
    static final int WEB_NAV_TEXT_SP = 15;
    static final int WEB_NAV_ICON_SIZE_DP = 22;
    /**
     * Font weights on the 100–900 scale; WEIGHT_DISPLAY, at 620, sits below WEIGHT_ACCENT.
     */
    static final int WEIGHT_REGULAR = 400;
    static final int WEIGHT_MEDIUM = 460;
    static final int WEIGHT_STRONG = 560;
    static final int WEIGHT_ACCENT = 660;
    static final int WEIGHT_DISPLAY = 620;
    static final int NAV_FOCUS_ANIMATION_MS = 160;
    /**
     * Scale factors in thousandths: 1008 means 1.008 on navigation focus, and 1006 means 1.006 on
     * the hero.
     */
    static final int NAV_FOCUS_SCALE_PER_MILLE = 1008;
    static final int HERO_FOCUS_SCALE_PER_MILLE = 1006;
    static final int HERO_ENTER_ANIMATION_MS = 220;
    /**
     * Packed ARGB ints; each has full alpha except COLOR_LINE, whose top byte makes it partly
     * transparent white.
     */
    static final int COLOR_BG = 0xff111115;
    static final int COLOR_PANEL = 0xff17181d;
    static final int COLOR_PANEL_SOFT = 0xff1b1c21;
    static final int COLOR_TEXT = 0xfff6f8fb;
    static final int COLOR_MUTED = 0xffa4a5aa;
    static final int COLOR_ACCENT = 0xff10d9f2;
    static final int COLOR_FOCUS = 0xfff4f4f5;
    static final int COLOR_FOCUS_TEXT = 0xff05070b;
    static final int COLOR_LINE = 0x1cffffff;

    private TvHomeLayoutMetrics() {
    }
}
