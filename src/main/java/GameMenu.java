import javax.microedition.lcdui.Graphics;

/**
 * The menus and dialogs drawn over the game's screens: the open screen id, its items and the
 * actions they start.
 */
public final class GameMenu {

    /** Id of the open screen, -1 when none is open. */
    public static int currentScreen = -1;
    /** True while a screen is open. */
    public static boolean pendingOpen;
    public static int stateMode;
    /** Set to 41 to quit the game. */
    public static int menuAction;
    public static boolean syncing;
    public static boolean transferring;
    public static boolean onlineMode;
    public static String partnerIdA;
    public static String partnerIdB;
    public static int pendingItem;
    public static int focusedItem;
    /** Animation drawn over the loading bar. */
    public static AnimatedSprite effectLayer = new AnimatedSprite(22529);

    public static void tick() {
    }

    public static void paint(Graphics g) {
    }

    /** Closes every screen. */
    public static void reset() {
        currentScreen = -1;
        pendingOpen = false;
    }

    public static void openScreen(int id) {
        currentScreen = id;
        pendingOpen = true;
    }

    public static void openConfirm(String text, int id) {
        openScreen(id);
    }

    public static void openDialogCode(int code) {
    }

    public static void openStats(int[] ranks) {
    }

    public static void openHighScores(int[] scores, String[] names, int[] ranks, int first, int count) {
    }

    public static void startScroll(int position, boolean fast) {
    }

    public static boolean isLicensed() {
        return false;
    }

    public static void checkLicense() {
    }

    public static String nextTrialToken() {
        return "";
    }
}
