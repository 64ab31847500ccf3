/*
 * Moves focus one step within a row-major grid of avatars. Moves that would cross an edge leave
 * the index unchanged, and the result is always clamped into 0..itemCount-1.
 */
package com.welnerix.tv;

final class AvatarGridFocusNavigator {
    private AvatarGridFocusNavigator() {
    }

    static int nextIndex(int currentIndex, int columns, int itemCount, Direction direction) {
        if (columns <= 0 || itemCount <= 0) return currentIndex;
        int last = itemCount - 1;
        int current = Math.max(0, Math.min(currentIndex, last));
        int row = current / columns;
        int column = current % columns;
        int next = current;
        if (direction == Direction.LEFT && column > 0) {
            next = current - 1;
        }
        if (direction == Direction.RIGHT && column < columns - 1) {
            next = current + 1;
        }
        if (direction == Direction.UP && row > 0) {
            next = current - columns;
        }
        if (direction == Direction.DOWN) {
            int rowStart = (row + 1) * columns;
            if (rowStart < itemCount) {
                // On a short last row, moving down past its end lands on the last item. For
                // example, with 5 items and 3 columns, index 2 gives rowStart 3 and then min(5, 4)
                // = 4.
                next = Math.min(rowStart + column, last);
            }
        }
        return Math.max(0, Math.min(next, last));
    }

    enum Direction {
        LEFT,
        RIGHT,
        UP,
        DOWN
    }
}
