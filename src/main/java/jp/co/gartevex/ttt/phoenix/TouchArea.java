package jp.co.gartevex.ttt.phoenix;

/**
 * The points around a touch that the viewer tries, ring by ring, when the touched point itself
 * hits no text or link. Level 0 is the point itself; level n is the eight points n steps away
 * (left, right, up, down and the diagonals), a step being the engine's touch scale in pixels.
 */
final class TouchArea {
    private static final int MIN_LEVEL = 0;
    private static final int MAX_LEVEL = 3;
    private static final int[][] DIRECTIONS = {
            {-1, 0}, {1, 0}, {0, -1}, {0, 1}, {-1, -1}, {1, -1}, {-1, 1}, {1, 1}
    };

    private TouchArea() {
    }

    static int getMinLevel() {
        return MIN_LEVEL;
    }

    static int getMaxLevel() {
        return MAX_LEVEL;
    }

    /** The offsets (dx, dy) of the points of one level. */
    static int[][] getOffsets(int step, int level) {
        if (level <= 0) {
            return new int[][]{{0, 0}};
        }
        int distance = Math.max(step, 1) * level;
        int[][] offsets = new int[DIRECTIONS.length][];
        for (int i = 0; i < DIRECTIONS.length; i++) {
            offsets[i] = new int[]{DIRECTIONS[i][0] * distance, DIRECTIONS[i][1] * distance};
        }
        return offsets;
    }
}
