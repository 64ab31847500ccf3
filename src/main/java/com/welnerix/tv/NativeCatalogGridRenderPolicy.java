/*
 * Sizes incremental grid rendering in batches of at most 30 items, treating negative counts as
 * zero.
 */
package com.welnerix.tv;

final class NativeCatalogGridRenderPolicy {
    static final int GRID_COLUMNS = 6;
    static final int GRID_BATCH_SIZE = 30;

    private NativeCatalogGridRenderPolicy() {
    }

    static int nextBatchSize(int totalItems, int renderedItems) {
        int safeTotal = Math.max(0, totalItems);
        int safeRendered = Math.max(0, renderedItems);
        // For example, 65 total with 60 rendered gives min(30, 5) = 5, and rendering past the
        // total gives 0.
        return Math.min(GRID_BATCH_SIZE, Math.max(0, safeTotal - safeRendered));
    }

    static boolean hasMoreItems(int totalItems, int renderedItems) {
        return Math.max(0, renderedItems) < Math.max(0, totalItems);
    }
}
