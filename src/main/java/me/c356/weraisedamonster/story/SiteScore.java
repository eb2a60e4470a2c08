package me.c356.weraisedamonster.story;

/** Pure scoring of a terrain grid: higher = flatter and more usable for a build/footprint. No game access. */
public final class SiteScore {
	/** Default max height spread (blocks) of a site. */
	public static final int MAX_SPAN = 4;

	/** One probed column: surface Y and whether water, a tree or unnatural ground disqualifies it. */
	public record Column(int surfaceY, boolean water, boolean tree, boolean badGround) {
		/**
		 * Without a ground flag, the ground counts as acceptable.
		 */
		public Column(int surfaceY, boolean water, boolean tree) {
			this(surfaceY, water, tree, false);
		}

		/** Rejected regardless of tree policy; see {@link SiteScore#rejected(Column, boolean)} to ignore trees. */
		public boolean rejected() {
			return water || tree || badGround;
		}
	}

	private SiteScore() {}

	/** 1 for a flat grid, lower as the spread grows, or -1 if any column is rejected, the spread exceeds MAX_SPAN,
	 *  or the grid has no columns. */
	public static double score(Column[][] grid) {
		return score(grid, MAX_SPAN, false);
	}

	public static double score(Column[][] grid, int maxSpan, boolean ignoreTrees) {
		// A null grid is rejected like an empty one.
		if (grid == null) return -1;
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE, count = 0;
		for (Column[] row : grid)
			for (Column c : row) {
				// A missing column rejects the whole grid.
				if (c == null || rejected(c, ignoreTrees)) return -1;
				min = Math.min(min, c.surfaceY());
				max = Math.max(max, c.surfaceY());
				count++;
			}
		// Rows that hold no columns leave count at 0.
		if (count == 0) return -1;
		return spanScore(max - min, maxSpan);
	}

	/** Water and bad ground always reject; trees only unless ignored. */
	public static boolean rejected(Column c, boolean ignoreTrees) {
		return c.water() || c.badGround() || (c.tree() && !ignoreTrees);
	}

	public static double spanScore(int span, int maxSpan) {
		// With maxSpan 4, span 0 scores 1, span 2 scores 0.6, span 4 scores 0.2, and span 5 scores
		// -1. A span within the limit never scores 0 or below.
		return span > maxSpan ? -1 : 1 - span / (maxSpan + 1.0);
	}
}
