package game;

/**
 * Fixed tables of the platform game. Numbers in the menu tables are text ids (BaseCanvas.texts),
 * and some of them double as action codes. GameCanvas reads these while its own class is set up,
 * so nothing here may load or touch the screen.
 *
 * Levels: worlds 0-5, in flat order 0 tutorial (world 0), 1-2 world 1, 3-5 worlds 2-4 (never
 * played), 6-7 world 5.
 */
public final class GameData {
    /** Sound, vibration and language: the rows mode 2 draws, in that order. */
    public static final int[] optionItems = {12, 13, 15};
    /** Play, options, help, credits. */
    public static final int[] mainMenuItems = {0, 2, 3, 4};
    /** The same with info, where the link opens. */
    public static final int[] mainMenuWithLink = {0, 1, 2, 3, 4};
    /** Start, rewards, words, collection, profiles. */
    public static final int[] playMenuItems = {28, 29, 30, 31, 98};
    /** Resume, sound, vibration, forms page, quit level: the rows mode 5 draws, in that order. */
    public static final int[] pauseMenuItems = {26, 12, 13, 95, 27};
    /** Use, option, delete: the rows mode 12 draws. */
    public static final int[] profileMenuItems = {82, 40, 34};

    /**
     * The counts add up to 8, one for each of the eight level names, word totals and word goals.
     * World w's first flat level is the sum of the counts before it; for example, world 5 gives
     * 1+2+1+1+1 = 6.
     */
    public static final int[] levelsPerWorld = {1, 2, 1, 1, 1, 2};
    /**
     * One text id per world, indexed by world 0-5.
     */
    public static final int[] worldNameIds = {45, 46, 47, 48, 49, 50};
    /** One per flat level. */
    public static final int[] levelNameIds = {51, 52, 53, 54, 55, 56, 57, 58};
    /** Background of each world, /name.png. */
    public static final String[] worldImages = {"w0", "w1", "w2", "w3", "w4", "w5"};
    /** Words in each flat level; the same counts as the word table. */
    public static final int[] wordTotals = {3, 4, 4, 23, 24, 24, 4, 4};
    /** Words taken that finish each flat level. */
    public static final int[] wordGoals = {2, 3, 3, 23, 24, 24, 3, 3};

    /**
     * Scenes: cutscene kind (0, 1 or 2), text table (0 narration, 1 dialogue), text index. Rows: 0
     * story, 1 before the tutorial, 2 tutorial goal, 3-7 end of worlds 1-5, 8 goal met, 9 all words,
     * 10 game over, 11 after a level.
     */
    public static final int[][] scenes = {
        {0, 0, 0}, {0, 0, 1}, {1, 1, 0}, {0, 0, 2}, {0, 0, 3}, {0, 0, 4}, {0, 0, 5}, {0, 0, 6},
        {1, 1, 1}, {1, 1, 2}, {2, 1, 3}, {1, 1, 4}
    };
    /**
     * Row indexes into scenes; 11 is the after-a-level row.
     */
    public static final int[] randomScenes = {11};

    /**
     * At the start of a level: world, stage (1-based), hint text, then the form it grants, or -1
     * for a hint shown once per profile (worlds 2, 4 and 5 only).
     */
    public static final int[][] rewardTriggers = {{1, 1, 0, 3}, {1, 2, 1, 4}, {5, 1, 2, -1}, {5, 2, 3, 5}};
    /**
     * The level (world, stage) that opens each reward: 0 basic, 1 form 2, 2 form 3, 3 special,
     * 4 form 4, 5 form 5. The form rows match rewardTriggers.
     */
    public static final int[][] rewardLevels = {{0, 0}, {0, 0}, {1, 0}, {5, 0}, {1, 1}, {5, 1}};
    /**
     * Indexed by reward 0-5, like rewardLevels.
     */
    public static final int[] rewardItems = {5, 6, 7, 9, 10, 11};
    /**
     * Text id of each reward, in the same order as rewardItems.
     */
    public static final int[] rewardTextIds = {14, 19, 20, 22, 23, 24};
    /** Collection and extras pages. */
    public static final int[] collectionItems = {36, 37};
    /** Offset of each collection picture in its 30-pixel box. */
    public static final int[][] monkeyOffsets = {
        {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}
    };

    /** Animation ids (see Animation). */
    public static final int LOGO_ANIMATION = 0;
    public static final int MONKEY_ANIMATION = 1;
    public static final int TOGGLE_ANIMATION = 19;
}
