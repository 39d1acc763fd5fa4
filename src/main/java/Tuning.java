interface Tuning {
    /**
     * Every table here except steps holds six rows indexed alike, so add or remove entries in all
     * of them together. Only the third entry is enabled.
     */
    public static final boolean[] enabled = new boolean[]{
            false,
            false,
            true,
            false,
            false,
            false};
    public static final int[][] ranges = new int[][]{
            new int[]{200, 2000},
            new int[]{10000, 0},
            new int[]{200, 2000},
            new int[]{100, 100},
            new int[]{10000, 0},
            new int[]{200, 800}};
    public static final int[][] offsets = new int[][]{
            new int[]{0, 0},
            new int[]{0, 0},
            new int[]{0, 0},
            new int[]{0, 0},
            new int[]{0, 0},
            new int[]{1000, 10000}};
    public static final int[][] delays = new int[][]{
            new int[]{100, 600},
            new int[]{200, 800},
            new int[]{100, 300},
            new int[]{300, 3000},
            new int[]{100, 650},
            new int[]{100, 600}};
    public static final int[] durations = new int[]{410, 2510, 30, 180, 60, 20};
    public static final int[][] sizes = new int[][]{
            new int[]{20, 30},
            new int[]{16, 24},
            new int[]{12, 20},
            new int[]{48, 72},
            new int[]{2554, 2554},
            new int[]{16, 24},
    };
    /**
     * steps has eight rows, not tied to the six-entry tables. Its first two rows repeat the
     * {10000, 0} pair also used in ranges.
     */
    public static final int[][] steps = new int[][]{
            {10000, 0},
            {10000, 0},
            {8000, 10000},
            {6000, 8000},
            {4000, 6000},
            {2000, 4000},
            {500, 2000},
            {500,  500}};
}
