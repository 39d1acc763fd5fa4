interface Tuning {
    /**
     * Every table here except spawnThresholds holds six rows, one for each unit type, indexed
     * alike, so add or remove entries in all of them together. Only the third type chains.
     */
    public static final boolean[] chaining = new boolean[]{
            false,
            false,
            true,
            false,
            false,
            false};
    public static final int[][] moveChances = new int[][]{
            new int[]{200, 2000},
            new int[]{10000, 0},
            new int[]{200, 2000},
            new int[]{100, 100},
            new int[]{10000, 0},
            new int[]{200, 800}};
    public static final int[][] copyChances = new int[][]{
            new int[]{0, 0},
            new int[]{0, 0},
            new int[]{0, 0},
            new int[]{0, 0},
            new int[]{0, 0},
            new int[]{1000, 10000}};
    public static final int[][] drainRates = new int[][]{
            new int[]{100, 600},
            new int[]{200, 800},
            new int[]{100, 300},
            new int[]{300, 3000},
            new int[]{100, 650},
            new int[]{100, 600}};
    public static final int[] energyRewards = new int[]{410, 2510, 30, 180, 60, 20};
    public static final int[][] scoreRewards = new int[][]{
            new int[]{20, 30},
            new int[]{16, 24},
            new int[]{12, 20},
            new int[]{48, 72},
            new int[]{2554, 2554},
            new int[]{16, 24},
    };
    /**
     * spawnThresholds has eight rows, not tied to the six-entry tables. Its first two rows repeat
     * the {10000, 0} pair also used in moveChances.
     */
    public static final int[][] spawnThresholds = new int[][]{
            {10000, 0},
            {10000, 0},
            {8000, 10000},
            {6000, 8000},
            {4000, 6000},
            {2000, 4000},
            {500, 2000},
            {500,  500}};
}
