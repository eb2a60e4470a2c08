package me.c356.weraisedamonster.story;

import java.util.ArrayList;
import java.util.List;

/** Checks the trap: hay open to the sky, a campfire at each corner, and all three molts. */
public final class TrapLayout {
    private TrapLayout() {}

    /** Campfire offsets from the hay, one per corner. */
    static final int[][] CORNERS = {{2, 2}, {-2, 2}, {2, -2}, {-2, -2}};

    public enum Cell { HAY, CAMPFIRE, OTHER }

    /** World lookup relative to the hay block. */
    public interface Probe {
        Cell at(int dx, int y, int dz);
        boolean skyAbove();
    }

    /**
     * Bit i of corners is set when CORNERS[i] has a campfire. Bit n-1 of molts is set for molt n.
     */
    public record Status(boolean hay, boolean sky, int corners, int molts) {
        public boolean built() { return hay && sky; }
        /**
         * For example, corners 0b1011 gives 3 campfires, and CORNERS[2] = {2, -2} is missing.
         */
        public int campfires() { return Integer.bitCount(corners & 0b1111); }
        public boolean ready() { return built() && campfires() == 4 && (molts & 0b111) == 0b111; }
        public List<int[]> missingCorners() {
            List<int[]> out = new ArrayList<>();
            for (int i = 0; i < CORNERS.length; i++) if ((corners & 1 << i) == 0) out.add(CORNERS[i]);
            return out;
        }
        public List<Integer> missingMolts() {
            List<Integer> out = new ArrayList<>();
            for (int n = 1; n <= 3; n++) if ((molts & 1 << (n - 1)) == 0) out.add(n);
            return out;
        }
    }

    public static Status check(Probe p, int moltMask) {
        boolean hay = p.at(0, 0, 0) == Cell.HAY;
        int corners = 0;
        for (int i = 0; i < CORNERS.length; i++) {
            int[] c = CORNERS[i];
            // A campfire one block below, level with, or one above the hay counts for its corner.
            for (int dy = -1; dy <= 1; dy++) {
                if (p.at(c[0], dy, c[1]) == Cell.CAMPFIRE) { corners |= 1 << i; break; }
            }
        }
        // Sky is checked only when the hay is present, so sky is never true without hay. Molt bits
        // above the third are dropped.
        return new Status(hay, hay && p.skyAbove(), corners, moltMask & 0b111);
    }
}
