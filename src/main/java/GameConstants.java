/**
 * Shared integer and string-key tables, inherited together with BaseConstants by any type that
 * implements this interface. continentKeys, storyKeys, the four story and achievement id arrays
 * and levelCounts all have seven entries. achievementKeys, achievementTextKeys and levelLimits all
 * have sixteen.
 */
public interface GameConstants
        extends BaseConstants {
    static final int[] levelLimits = {0, 5000, 10000, 15000, 5, 0, 40, 100, 8,
            7, 300, 50, 28, 100000, 150000, 190000};
    static final int[] storyIds = {
            14353, 14354, 14355, 14356, 14357, 14358, 14359};
    /**
     * Each entry here is one less than the achievementIdsAlt entry at the same index, for example
     * 14299 + 39 against 14299 + 40 at index 0. storyIdsAlt continues directly after the last
     * storyIds value.
     */
    static final int[] storyIdsLocalized = {14299 + 39, 14299 + 51, 14299 + 49,
            14299 + 43, 14299 + 45, 14299 + 47, 14299 + 41};
    static final int[] storyIdsAlt = {14299 + 61, 14299 + 62, 14299 + 63, 14299 + 64,
            14299 + 65, 14299 + 66, 14299 + 67};
    static final int[] achievementIdsAlt = {14299 + 40, 14299 + 52, 14299 + 50, 14299 + 44,
            14299 + 46, 14299 + 48, 14299 + 42};
    /**
     * The division runs before the multiplication, so any remainder of Point.unit / 16 is dropped
     * before the result is scaled by 50.
     */
    static final int bonusPoints = Point.unit / 16 * 50;
    static final int unitScale = Point.unit / 100;
    static final String[] continentKeys = {
            "CONT_EGYPT", "CONT_MEXICO", "CONT_JAPAN", "CONT_GREECE",
            "CONT_HAWAII", "CONT_ITALY", "CONT_FRANCE"};
    static final String[] rulesHintKeys = {"HELP_RULES_1_KEY", "HINT_TASK3",
            "HINT_GAME_OVER", "HINT_FIRST_BONUS", "HELP_RULES_5"};
    static final String[] bonusHintKeys = {
            "HINT_DOUBLE_BONUS", "HINT_FEED_BONUS", "HINT_FLUSH_BONUS",
            "HINT_FREEZY_BONUS", "HINT_REVERS_BONUS", "HINT_SPRAY_BONUS",
            "HINT_STOP_BONUS"};
    static final String[] bugHintKeys = {
            "HINT_BUTTERFLY_KEY", "HINT_BUG_KEY", "HINT_FREEZY_BUG_KEY"};
    static final String[] yumHelpKeys = {
            "HELP_YUM_1", "HELP_YUM_2", "HELP_YUM_3", "HELP_YUM_4",
            "HELP_YUM_5", "HELP_YUM_6", "HELP_YUM_7"};
    static final String[][] hintKeyGroups = {
            rulesHintKeys, bonusHintKeys, bugHintKeys, yumHelpKeys};
    static final String[] storyKeys = {
            "EGYPT_STORY", "MEXICO_STORY", "JAPAN_STORY", "GREECE_STORY",
            "HAWAII_STORY", "ITALY_STORY", "FRANCE_STORY"};
    static final String[] achievementKeys = {
            "ACH_MEGA_GOLD", "ACH_CAPITALIST_BRONZE", "ACH_CAPITALIST_SILVER",
            "ACH_CAPITALIST_GOLD", "ACH_GRACE", "ACH_GOLD_CONT", "ACH_INSATIABLE",
            "ACH_FEAST", "ACH_DEMOLITION", "ACH_KM", "ACH_ENTOMOLOGIST",
            "ACH_DYNAMITE", "ACH_DODGY", "ACH_SURVIVAL_1", "ACH_SURVIVAL_2",
            "ACH_SURVIVAL_3"};
    /**
     * Several achievements share a text key: the three capitalist entries all use the bronze text,
     * and the three survival entries all use the first survival text.
     */
    static final String[] achievementTextKeys = {
            "ACH_MEGA_GOLD_TXT", "ACH_CAPITALIST_BRONZE_TXT",
            "ACH_CAPITALIST_BRONZE_TXT", "ACH_CAPITALIST_BRONZE_TXT",
            "ACH_GRACE_TXT", "ACH_GOLD_CONT_TXT", "ACH_INSATIABLE_TXT",
            "ACH_FEAST_TXT", "ACH_DEMOLITION_TXT", "ACH_KM_TXT",
            "ACH_ENTOMOLOGIST_TXT", "ACH_DYNAMITE_TXT", "ACH_DODGY_TXT",
            "ACH_SURVIVAL_1_TXT", "ACH_SURVIVAL_1_TXT", "ACH_SURVIVAL_1_TXT"};
    static final int[] levelCounts = {2, 2, 2, 2, 2, 2, 2};
}
