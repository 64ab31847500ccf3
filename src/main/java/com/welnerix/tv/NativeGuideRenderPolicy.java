/*
 * Sizes guide rendering in batches of up to 40 rows, treating negative counts as zero. For
 * example, 100 rows with 80 rendered gives 20.
 */
package com.welnerix.tv;

final class NativeGuideRenderPolicy {
    static final int GUIDE_ROW_BATCH_SIZE = 40;

    private NativeGuideRenderPolicy() {
    }

    static int nextBatchSize(int totalRows, int renderedRows) {
        int safeTotal = Math.max(0, totalRows);
        int safeRendered = Math.max(0, renderedRows);
        return Math.min(GUIDE_ROW_BATCH_SIZE, Math.max(0, safeTotal - safeRendered));
    }

    static boolean hasMoreRows(int totalRows, int renderedRows) {
        return Math.max(0, renderedRows) < Math.max(0, totalRows);
    }

    /**
     * Takes no inputs and returns false in every case.
     */
    static boolean shouldRequestFullGuide() {
        return false;
    }
}
