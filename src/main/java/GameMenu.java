import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The menus and dialogs drawn over the game's screens. One screen is open at a time: a title, an
 * optional text and a list of items, chosen with the keys (2/8 or the arrows move, 5 or the left
 * soft key chooses, the right soft key goes back one level) or the pointer (a tap on an item
 * chooses it, a tap on the soft-key labels at the bottom acts as those keys).
 */
public final class GameMenu implements CommandListener {

    // Screen ids; 1, 2, 9, 10, 17, 21, 32, 33, 34 and 37 are the ones GameScreen and Actor open.
    static final int MAIN = 0, OPTIONS = 3, HELP = 4, PAGE = 5, PROFILES = 6, PROFILE = 7, STORY = 8,
            MESSAGE = 11, CONFIRM = 12, SOUND = 9, LEVEL = 2, INTRO = 13, ACTIVATION = 34, IN_GAME = 1,
            RESULTS = 14, ACHIEVEMENTS = 15;

    // Item ids.
    static final int PLAY = 100, ITEM_PROFILES = 101, ITEM_OPTIONS = 102, ITEM_HELP = 103, ABOUT = 104,
            MORE_GAMES = 105, EXIT = 106, YES = 107, NO = 108, OK = 109, SOUND_ON = 110, MUSIC_ON = 111,
            VIBRATION_ON = 112, HINTS_ON = 113, ITEM_STORY = 114, NEW_PROFILE = 115, SELECT = 116,
            RENAME = 117, DELETE = 118, PLAY_LEVEL = 119, RESUME = 120, RESTART = 121, QUIT_TO_MAP = 122,
            CONTINUE = 123, ITEM_ACHIEVEMENTS = 124, HINT_GROUP = 150, CONTINENT = 160, PROFILE_AT = 200,
            ACHIEVEMENT_AT = 300,
            BUY = 99;

    // Screens of the online tasks (GameScreen.runNetworkTask): after log-in, log-in form, no
    // leaderboard, after an achievement sync, connecting.
    static final int SIGNED_IN = 10, ACCOUNT = 17, NO_SCORES = 21, SYNCED = 32, CONNECTING = 37;
    // Item ids of the online tasks; SCORE_ROW is a leaderboard line.
    static final int LOG_IN = 90, LEADERBOARD = 91, SUBMIT_SCORE = 92, SYNC_ACHIEVEMENTS = 93, ACCOUNT_NAME = 94,
            ACCOUNT_PASSWORD = 95, REGISTER = 96, SCORE_ROW = 97;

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
    /** Score table ids: one player, two players (World.multiplayer). */
    public static String soloTable = "solo";
    public static String duelTable = "duel";
    public static int pendingItem;
    public static int focusedItem;
    /** Animation drawn over the loading bar. */
    public static AnimatedSprite effectLayer = new AnimatedSprite(22529);

    /**
     * Both are cleared by every openScreen; a caller sets them after opening.
     */
    static String title, text;
    private static int[] items = new int[0];
    static String[] labels = new String[0];
    private static int cursor;
    /** Screens to go back to, innermost last. */
    private static int[] backStack = new int[8], backCursor = new int[8];
    /**
     * Counts the screens remembered. Past 8, push remembers nothing more, so back skips those
     * screens.
     */
    private static int depth;
    /** Screen a confirm dialog answers for, and the profile the profile screens work on. */
    private static int confirmFor, profile;
    /** True while a yes/no question is open; back answers no. */
    private static boolean confirming;
    /**
     * One listener serves every text box: the name, the login and the password.
     */
    private static final GameMenu listener = new GameMenu();
    private static final Command okCommand = new Command("OK", Command.OK, 1);
    private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
    private static TextBox nameBox;
    private static boolean renaming;
    /** Name typed in the text box, handed to the game thread; null when cancelled. */
    private static String typedName;
    /**
     * Set by commandAction on the system's event thread and read by tick on the game thread, which
     * does the work.
     */
    private static boolean typed;
    /** Text keys of the items PLAY .. DELETE. */
    private static final String[] ITEM_KEYS = {"MENU_PLAY", "MENU_PROFILES", "MENU_OPTIONS", "MENU_HELP",
            "MENU_ABOUT", "MENU_MORE_GAMES", "MENU_EXIT", "YES", "NO", "OK", "", "", "", "", "MENU_STORY",
            "NEW_PROFILE", "SELECT", "RENAME", "DELETE", "PLAY_LEVEL", "RESUME", "RESTART", "QUIT_TO_MAP",
            "CONTINUE", "MENU_ACHIEVEMENTS"};
    /** Text keys of the items LOG_IN .. SCORE_ROW. */
    private static final String[] ONLINE_KEYS = {"MENU_LOG_IN", "MENU_LEADERBOARD", "SUBMIT_SCORE",
            "SYNC_ACHIEVEMENTS", "ACCOUNT_NAME", "ACCOUNT_PASSWORD", "REGISTER", ""};
    /** Name and password typed on screen 17; they become the profile's when its task goes on. */
    private static String accountName, accountPassword;
    /** True when screen 17 was opened from the main menu rather than by a task that waits. */
    private static boolean fromMenu;
    /** True when the text box asks for the password. */
    private static boolean askingPassword;
    /** Screen 37 has been drawn once: the task may go on. */
    private static boolean connectingShown;
    /** The task has ended; its result is shown on the next frame. */
    private static boolean resultDue;

    // ==========================================================================
    // Opening and closing
    // ==========================================================================

    /** Closes every screen. */
    public static void reset() {
        currentScreen = -1;
        pendingOpen = false;
        // Items and labels stay; nothing is drawn or read while currentScreen is -1.
        depth = 0;
    }

    /** Opens screen id in place of the open one. */
    public static void openScreen(int id) {
        currentScreen = id;
        pendingOpen = true;
        // A new screen starts on its first item; back puts the remembered cursor back afterwards.
        cursor = 0;
        confirming = false;
        title = text = null;
        items = new int[0];
        labels = new String[0];
        // build runs after the clearing, so it is free to set title, text and items.
        build(id);
    }

    /** Opens screen id and remembers the open one for back. */
    private static void enter(int id) {
        push();
        openScreen(id);
    }

    /** Remembers the open screen for back. */
    private static void push() {
        // With no screen open (-1) nothing is remembered.
        if (currentScreen >= 0 && depth < backStack.length) {
            backCursor[depth] = cursor;
            backStack[depth++] = currentScreen;
        }
    }

    /**
     * Goes back one level; the outermost screen closes, except the main menu. The pause menu goes
     * back to the level, as Resume does, and the results to the map, as Quit to map does.
     */
    private static void back() {
        if (confirming) {
            answer(confirmFor, false);
        } else if (depth > 0) {
            openScreen(backStack[--depth]);
            // The rebuilt screen may have fewer items, for example after a profile is deleted, so
            // the cursor is clamped; an empty list gives 0.
            cursor = Math.min(backCursor[depth], Math.max(items.length - 1, 0));
        } else if (currentScreen == IN_GAME || currentScreen == RESULTS) {
            // On pause, item 0 is RESUME. On the results, the last item is QUIT_TO_MAP in every
            // item set build makes there.
            cursor = currentScreen == IN_GAME ? 0 : items.length - 1;
            choose();
        } else if (currentScreen != MAIN) {
            close();
        }
    }

    /** Closes the open screen and returns to what lies under it. */
    private static void close() {
        int closed = currentScreen;
        reset();
        // In screen state 1, closing any screen but the main menu returns to it. Closing the main
        // menu leaves nothing open, and tick reopens it unless menuAction is 41.
        if (GameScreen.screenState == 1 && closed != MAIN) {
            openScreen(MAIN);
        }
    }

    /** Yes/no question about text; id says what the answer is for. */
    public static void openConfirm(String question, int id) {
        openScreen(CONFIRM);
        // CONFIRM builds nothing of its own; the open id becomes the asking screen's, and answer
        // uses it to act.
        currentScreen = id;
        confirmFor = id;
        confirming = true;
        text = question;
        setItems(new int[] {YES, NO});
    }

    /** A message with an OK item; OK goes back one level. */
    private static void message(String key) {
        enter(MESSAGE);
        text = MathUtil.getProperty(key);
    }

    /**
     * Explains why a network task failed: -1 and 12 no connection; 1 online play off, or no
     * session from the server; 1273 and 1000013 an unreadable reply (ranks, key block); 2 refused
     * log-in, 3 name taken, 5 not logged in (statuses of the score server, see
     * stubs/ScoreServer); anything else a server error with its code.
     */
    public static void openDialogCode(int code) {
        openScreen(MESSAGE);
        title = MathUtil.getProperty("ERR_TITLE");
        // && binds first: -1, 12, or 1 while online play is on.
        if (code == -1 || code == 12 || code == 1 && Audio.onlineEnabled) {
            text = MathUtil.getProperty("ERR_NO_CONNECTION");
        } else if (code == 1) {
            text = MathUtil.getProperty("ERR_ONLINE_OFF");
        } else if (code == 2 || code == 3 || code == 5) {
            text = MathUtil.getProperty("ERR_" + code);
        } else if (code == 1273 || code == 1000013) {
            text = MathUtil.getProperty("ERR_BAD_REPLY");
        } else {
            text = MathUtil.getProperty("ERR_SERVER") + " " + code;
        }
    }

    /** Shows the ranks a score upload answered: place, this score's place, place before, players. */
    public static void openStats(int[] ranks) {
        if (ranks.length < 4) {
            // A success status whose ranks could not be parsed (Network.submitScore answers {0}).
            openDialogCode(1273);
            return;
        }
        openScreen(MESSAGE);
        title = MathUtil.getProperty("STATS_TITLE");
        text = MathUtil.getProperty("STATS_PLACE") + " " + ranks[0] + " / " + ranks[3] + ". "
                + MathUtil.getProperty("STATS_SCORE") + " " + ranks[1] + ". "
                + (ranks[2] > 0 ? MathUtil.getProperty("STATS_BEFORE") + " " + ranks[2] + "." : "");
    }

    /** Shows count leaderboard lines (place, name, score); the player's own line, own, is marked. */
    public static void openHighScores(int[] rankNos, String[] names, int[] values, int own, int count) {
        openScreen(MESSAGE);
        title = MathUtil.getProperty("MENU_LEADERBOARD");
        // One more slot than lines, for OK, so an empty leaderboard can still be closed.
        int[] ids = new int[count + 1];
        for (int i = 0; i < count; i++) {
            ids[i] = SCORE_ROW;
        }
        ids[count] = OK;
        setItems(ids);
        if (count == 0) {
            text = MathUtil.getProperty("NO_SCORES_YET");
        }
        for (int i = 0; i < count; i++) {
            labels[i] = rankNos[i] + ". " + names[i] + " " + values[i];
        }
        // The cursor rests on the player's own line, or on OK when own is -1.
        cursor = own >= 0 ? own : count;
    }

    /** Last step of a network task: its result (GameScreen.applyResult) is shown on the next frame. */
    public static void showResultNext(int position, boolean fast) {
        cursor = position;
        resultDue = true;
    }

    /** Starts network task type; its screens take the place of the open one, back returns to it. */
    private static void startTask(int type) {
        // Remembered first, so back after the task returns to the screen that started it.
        push();
        GameScreen.startNetworkTask(type, false);
    }

    /**
     * True only when every licence check stored a passing result: each result the checks return
     * is positive and no entry they wrote is negative (a check that fails, or does not run,
     * leaves a negative or zero result).
     */
    public static boolean isLicensed() {
        int[] r = MathUtil.props;
        // Every check must pass; a missing table entry fails passed just like a negative one.
        return r[0] > 0 && r[3] > 0 && r[4] > 0 && Registry.checks[1] > 0 && Registry.checks[2] > 0
                && passed(MathUtil.recordTable, ToastMessage.propertyKey)
                && passed(MathUtil.cache, ToastMessage.jarUrlKey)
                && passed(MathUtil.recordTable, Buffers.hashKey);
    }

    private static boolean passed(Hashtable table, byte[] key) {
        Object v = table.get(new String(key));
        // A stored value whose text starts with '-' counts as a failed check.
        return v != null && !v.toString().startsWith("-");
    }

    /** The trial check's answer (GameScreen.onTick): a copy that is not licensed gets the activation screen. */
    public static void checkLicense() {
        if (!isLicensed()) {
            openScreen(ACTIVATION);
        }
    }

    /** The count registerKey records next; it reports it when its table is empty. */
    public static String nextTrialToken() {
        return "" + (GameScreen.timers[10] + 1);
    }

    // ==========================================================================
    // Screens
    // ==========================================================================

    private static void build(int id) {
        Level p = Level.current;
        switch (id) {
        case MAIN:
            title = MathUtil.getProperty("MENU_TITLE");
            // MORE_GAMES is offered only when its URL is set.
            setItems(GameScreen.moreGamesUrl != null
                    ? new int[] {PLAY, ITEM_PROFILES, ITEM_OPTIONS, ITEM_HELP, ITEM_ACHIEVEMENTS, ABOUT, MORE_GAMES, EXIT}
                    : new int[] {PLAY, ITEM_PROFILES, ITEM_OPTIONS, ITEM_HELP, ITEM_ACHIEVEMENTS, ABOUT, EXIT});
            if (Audio.onlineEnabled) {
                // Log-in and the leaderboard come after the profiles.
                int[] ids = new int[items.length + 2];
                // For example, seven items become nine: PLAY and PROFILES, then LOG_IN and
                // LEADERBOARD, then the other five.
                System.arraycopy(items, 0, ids, 0, 2);
                ids[2] = LOG_IN;
                ids[3] = LEADERBOARD;
                System.arraycopy(items, 2, ids, 4, items.length - 2);
                setItems(ids);
            }
            break;
        case ACCOUNT:
            title = MathUtil.getProperty("ACCOUNT");
            // Cleared on every build; choose sets it to true after entering from the main menu,
            // since build would clear it otherwise.
            fromMenu = false;
            // Copies: typing changes only these until the log-in task goes on.
            accountName = p.accountName;
            accountPassword = p.accountPassword;
            setItems(new int[] {ACCOUNT_NAME, ACCOUNT_PASSWORD, LOG_IN, REGISTER});
            accountLabels();
            break;
        case SIGNED_IN:
            title = MathUtil.getProperty("ACCOUNT");
            text = GameScreen.offlineFlag ? MathUtil.getProperty("ERR_NO_CONNECTION")
                    : MathUtil.getProperty(Audio.registering ? "REGISTERED" : "LOGGED_IN") + " " + p.accountName;
            // Offline or after a registration only OK is offered; the achievement sync follows a
            // log-in only.
            setItems(GameScreen.offlineFlag || Audio.registering ? new int[] {OK} : new int[] {OK, SYNC_ACHIEVEMENTS});
            break;
        case NO_SCORES:
        case SYNCED:
            title = MathUtil.getProperty(id == SYNCED ? "SYNC_ACHIEVEMENTS" : "MENU_LEADERBOARD");
            text = MathUtil.getProperty(id == SYNCED ? "SYNCED" : "SCORES_UNAVAILABLE");
            setItems(new int[] {OK});
            break;
        case CONNECTING:
            title = MathUtil.getProperty("CONNECTING");
            text = MathUtil.getProperty("PLEASE_WAIT");
            // Reset each time this screen opens; paint sets it once the screen has been drawn.
            connectingShown = false;
            break;
        case OPTIONS:
            title = MathUtil.getProperty("MENU_OPTIONS");
            setItems(new int[] {SOUND_ON, MUSIC_ON, VIBRATION_ON, HINTS_ON});
            labels[0] = onOff("OPT_SOUND", p.soundOn);
            labels[1] = onOff("OPT_MUSIC", p.musicOn);
            labels[2] = onOff("OPT_VIBRATION", p.vibrationOn);
            labels[3] = onOff("OPT_HINTS", p.hintsOn);
            break;
        case HELP:
            title = MathUtil.getProperty("MENU_HELP");
            setItems(new int[] {HINT_GROUP, HINT_GROUP + 1, HINT_GROUP + 2, HINT_GROUP + 3, ITEM_STORY});
            break;
        case STORY:
            title = MathUtil.getProperty("MENU_STORY");
            setItems(idRange(CONTINENT, GameConstants.continentKeys.length));
            break;
        case PROFILES:
            title = MathUtil.getProperty("MENU_PROFILES");
            String[] names = Level.getNames();
            int count = names == null ? 0 : names.length;
            // One extra id, replaced by NEW_PROFILE, so the list ends with the create item even
            // when there are no profiles.
            int[] ids = idRange(PROFILE_AT, count + 1);
            ids[count] = NEW_PROFILE;
            setItems(ids);
            for (int i = 0; i < count; i++) {
                // label gives "" for profile ids, so the names are filled in here; "* " marks the
                // selected profile.
                labels[i] = (Level.getAt(i) == Level.current ? "* " : "") + names[i];
            }
            break;
        case PROFILE:
            title = Level.getAt(profile).slotName;
            setItems(new int[] {SELECT, RENAME, DELETE});
            break;
        case LEVEL:
            int c = World.continentOf(World.selectedIndex);
            // The level number shown counts from 1 within its continent.
            title = MathUtil.getProperty(GameConstants.continentKeys[c]) + " "
                    + (World.selectedIndex - World.levelNumber(c, 0) + 1);
            text = MathUtil.getProperty(GameConstants.storyKeys[c]);
            setItems(new int[] {PLAY_LEVEL});
            break;
        case INTRO:
            title = GameScreen.currentLevelName;
            text = MathUtil.getProperty("LEVEL_INTRO");
            if (Level.current.hintsOn) {
                String[] hints = GameConstants.hintKeyGroups[0];
                // Taken modulo the group length, so every level number maps to some hint.
                text += " " + MathUtil.getProperty(hints[World.levelNumber(World.levelIndex, World.levelSub) % hints.length]);
            }
            setItems(new int[] {OK});
            break;
        case IN_GAME:
            title = MathUtil.getProperty("MENU_PAUSE");
            setItems(new int[] {RESUME, RESTART, ITEM_OPTIONS, QUIT_TO_MAP});
            break;
        case RESULTS:
            title = MathUtil.getProperty(World.won ? "LEVEL_WON" : "LEVEL_LOST");
            StringBuffer got = new StringBuffer(MathUtil.getProperty("SCORE") + " " + World.score);
            for (int i = 0; i < GameConstants.achievementKeys.length; i++) {
                // Bit i of newAchievements stands for achievement i.
                if ((World.newAchievements >> i & 1) != 0) {
                    got.append(' ').append(MathUtil.getProperty("NEW_ACHIEVEMENT")).append(' ')
                            .append(MathUtil.getProperty(GameConstants.achievementKeys[i])).append(": ")
                            .append(MathUtil.getProperty(GameConstants.achievementTextKeys[i]));
                }
            }
            text = got.toString();
            setItems(World.won ? new int[] {CONTINUE, RESTART, QUIT_TO_MAP} : new int[] {RESTART, QUIT_TO_MAP});
            if (Audio.onlineEnabled) {
                int[] online = new int[items.length + 1];
                // SUBMIT_SCORE goes first, so the last item is still QUIT_TO_MAP, which back
                // relies on.
                online[0] = SUBMIT_SCORE;
                System.arraycopy(items, 0, online, 1, items.length);
                setItems(online);
            }
            break;
        case ACHIEVEMENTS:
            title = MathUtil.getProperty("MENU_ACHIEVEMENTS");
            setItems(idRange(ACHIEVEMENT_AT, GameConstants.achievementKeys.length));
            break;
        case MESSAGE:
        case PAGE:
            setItems(new int[] {OK});
            break;
        case ACTIVATION:
            // This copy is not activated; the purchase link is offered where the game has one.
            title = MathUtil.getProperty("ACTIVATION");
            text = MathUtil.getProperty("NOT_ACTIVATED");
            // BUY is offered only when the signed URL is set.
            setItems(GameScreen.signedUrl != null ? new int[] {BUY, OK} : new int[] {OK});
            break;
        default:
            break;
        }
    }

    /** The item ids first, first + 1, ... (count of them). */
    private static int[] idRange(int first, int count) {
        int[] ids = new int[count];
        for (int i = 0; i < count; i++) {
            ids[i] = first + i;
        }
        return ids;
    }

    private static void setItems(int[] ids) {
        items = ids;
        labels = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            labels[i] = label(ids[i]);
        }
    }

    private static String label(int item) {
        // BUY and the online items lie below PLAY. They must be caught before ITEM_KEYS is indexed
        // by item - PLAY, which would go negative.
        if (item >= LOG_IN && item <= SCORE_ROW) {
            return MathUtil.getProperty(ONLINE_KEYS[item - LOG_IN]);
        }
        if (item == BUY) {
            return MathUtil.getProperty("BUY");
        }
        // The ranges are tested from the highest down (300, 200, 160, 150), so each id falls in
        // its own range.
        if (item >= ACHIEVEMENT_AT) {
            int i = item - ACHIEVEMENT_AT;
            return (Level.current.unsentAchievements[i] != 0 || Level.current.syncedAchievements[i] != 0 ? "* " : "")
                    + MathUtil.getProperty(GameConstants.achievementKeys[i]);
        }
        if (item >= PROFILE_AT) {
            return "";
        }
        if (item >= CONTINENT) {
            return MathUtil.getProperty(GameConstants.continentKeys[item - CONTINENT]);
        }
        if (item >= HINT_GROUP) {
            return MathUtil.getProperty("HELP_GROUP_" + (item - HINT_GROUP));
        }
        // Ids 100..124 index ITEM_KEYS 0..24; the blank keys of SOUND_ON..HINTS_ON are replaced by
        // onOff in build.
        return MathUtil.getProperty(ITEM_KEYS[item - PLAY]);
    }

    private static String onOff(String key, boolean on) {
        return MathUtil.getProperty(key) + ": " + MathUtil.getProperty(on ? "ON" : "OFF");
    }

    // ==========================================================================
    // Input
    // ==========================================================================

    /** Reads this frame's keys and pointer and acts on the open screen. */
    public static void tick() {
        // Keeps the main menu open in screen state 1, except after EXIT asked to quit.
        if (GameScreen.screenState == 1 && currentScreen == -1 && menuAction != 41) {
            openScreen(MAIN);
        }
        if (typed) {
            typed = false;
            nameBox = null;
            // The typed text is acted on here, on the game thread, and before any input of this
            // frame.
            named(typedName);
        }
        if (resultDue) {
            resultDue = false;
            GameScreen.applyResult();
            // Returning means no key acts on the same frame the result appears.
            return;
        }
        if (currentScreen == CONNECTING) {
            // The task goes on (and blocks this thread) once "connecting" is on the screen.
            if (connectingShown) {
                connectingShown = false;
                // Runs only after paint has drawn the "connecting" screen, so the player sees it
                // while this thread blocks.
                GameScreen.runNetworkTask();
            }
            return;
        }
        if (currentScreen == -1 && GameScreen.screenState == 6) {
            tickMap();
            return;
        }
        // While a text box covers the canvas, canvas input is ignored.
        if (currentScreen == -1 || nameBox != null) {
            return;
        }
        // The bottom line of the screen holds the soft-key labels; taps there act as those keys.
        int bottom = Screen.screenHeight - BitmapFont.getLineHeight(0);
        if (Input.okPressed) {
            int y = Input.screenCenter.y;
            if (y >= bottom) {
                // A tap on the right half acts as back, on the left half as select.
                if (Input.screenCenter.x > Screen.screenWidth >> 1) {
                    back();
                } else {
                    choose();
                }
                return;
            }
            // For example, with itemTop 60 and rows of 16, a tap at y 95 is row 2 of the page
            // shown. A tap above itemTop is caught by the check below.
            int row = (y - itemTop()) / rowHeight(), item = firstShown() + row;
            if (y >= itemTop() && row < rowsShown() && item < items.length) {
                cursor = item;
                choose();
            }
            return;
        }
        if (Input.upPressed || Input.leftPressed) {
            // Adding length - 1 avoids a negative remainder, and max(.., 1) avoids dividing by
            // zero on an empty list. With 4 items, cursor 0 moves to 3.
            cursor = (cursor + items.length - 1) % Math.max(items.length, 1);
        } else if (Input.downPressed || Input.rightPressed) {
            cursor = (cursor + 1) % Math.max(items.length, 1);
        } else if (Input.firePressed || Input.leftSoftPressed) {
            choose();
        } else if (Input.rightSoftPressed || Input.backPressed) {
            back();
        }
    }

    private static void choose() {
        // Screens without items (connecting, or waiting after CONTINUE) ignore the choose key.
        if (items.length == 0) {
            return;
        }
        int item = items[cursor];
        Level p = Level.current;
        World.playSound(22, 0);
        // The ranges are tested from the highest down, as in label.
        if (item >= ACHIEVEMENT_AT) {
            enter(PAGE);
            title = label(item);
            text = MathUtil.getProperty(GameConstants.achievementTextKeys[item - ACHIEVEMENT_AT]);
        } else if (item >= PROFILE_AT) {
            profile = item - PROFILE_AT;
            enter(PROFILE);
        } else if (item >= CONTINENT) {
            enter(PAGE);
            title = label(item);
            text = MathUtil.getProperty(GameConstants.storyKeys[item - CONTINENT]);
        } else if (item >= HINT_GROUP) {
            enter(PAGE);
            title = label(item);
            text = joined(GameConstants.hintKeyGroups[item - HINT_GROUP]);
        } else {
            switch (item) {
            case YES:
            case NO:
                answer(confirmFor, item == YES);
                break;
            case OK:
            case SCORE_ROW:
                back();
                break;
            case LOG_IN:
                // On the main menu LOG_IN opens the form; on the form it logs in with what was
                // typed.
                if (currentScreen != ACCOUNT) {
                    enter(ACCOUNT);
                    fromMenu = true;
                    break;
                }
                // fall through: log in with the typed name and password
            case REGISTER:
                // Nothing happens until both a name and a password have been typed.
                if (accountName.length() > 0 && accountPassword.length() > 0) {
                    // Set before the task runs; the SIGNED_IN screen reads it.
                    Audio.registering = item == REGISTER;
                    if (fromMenu) {
                        // From the menu a new task starts; otherwise the task that opened the form
                        // goes on.
                        GameScreen.startNetworkTask(0, false);
                    } else {
                        GameScreen.runNetworkTask();
                    }
                    // Only now, so that a refused log-in gives the profile its old texts back.
                    if (currentScreen == CONNECTING) {
                        p.accountName = accountName;
                        p.accountPassword = accountPassword;
                    }
                }
                break;
            case ACCOUNT_NAME:
            case ACCOUNT_PASSWORD:
                askingPassword = item == ACCOUNT_PASSWORD;
                ask(askingPassword ? "ENTER_PASSWORD" : "ENTER_LOGIN", askingPassword ? accountPassword : accountName,
                        askingPassword ? TextField.PASSWORD : TextField.ANY);
                break;
            case LEADERBOARD:
                onlineMode = false;
                startTask(4);
                break;
            case SUBMIT_SCORE:
                startTask(2);
                break;
            case SYNC_ACHIEVEMENTS:
                startTask(1);
                break;
            case PLAY:
                GameScreen.setScreenState(6);
                reset();
                World.resetLevel();
                break;
            case PLAY_LEVEL:
                int continent = World.continentOf(World.selectedIndex);
                World.levelIndex = continent;
                World.levelSub = World.selectedIndex - World.levelNumber(continent, 0);
                // The trial check: past the tenth level, a copy that is not licensed stays on the
                // map with the activation screen.
                GameScreen.onTick(World.levelSub, World.selectedIndex, false);
                // onTick opens the activation screen for a copy that is not licensed; the level is
                // then not loaded.
                if (currentScreen == ACTIVATION) {
                    break;
                }
                GameScreen.currentLevelName = MathUtil.getProperty(GameConstants.continentKeys[continent]) + " "
                        + (World.levelSub + 1);
                loadLevel(false);
                break;
            case ITEM_PROFILES:
                enter(PROFILES);
                break;
            case ITEM_OPTIONS:
                enter(OPTIONS);
                break;
            case ITEM_HELP:
                enter(HELP);
                break;
            case ITEM_STORY:
                enter(STORY);
                break;
            case ITEM_ACHIEVEMENTS:
                enter(ACHIEVEMENTS);
                break;
            case RESUME:
                reset();
                GameScreen.setScreenState(2);
                break;
            case RESTART:
                loadLevel(true);
                break;
            case QUIT_TO_MAP:
                reset();
                World.setLoading(true);
                GameScreen.setScreenState(6);
                World.setStage(1);
                break;
            case CONTINUE:
                // Main shows the map with the newly opened level after its transfer frames.
                syncing = transferring = true;
                // No items are left, so no key acts while the transfer runs.
                setItems(new int[0]);
                text = MathUtil.getProperty("PLEASE_WAIT");
                break;
            case ABOUT:
                enter(PAGE);
                title = label(ABOUT);
                text = MathUtil.getProperty("ABOUT_TEXT") + " " + GameScreen.displayVersion
                        + (isLicensed() ? "" : ". " + MathUtil.getProperty("NOT_ACTIVATED"));
                break;
            case BUY:
                GameScreen.openPlatformUrl(GameScreen.signedUrl);
                break;
            case MORE_GAMES:
                GameScreen.openPlatformUrl(GameScreen.moreGamesUrl);
                break;
            case EXIT:
                menuAction = 41;
                reset();
                break;
            case SOUND_ON:
                p.soundOn = !p.soundOn;
                changedOption();
                break;
            case MUSIC_ON:
                p.musicOn = !p.musicOn;
                // pendingMusic below 0 means there is no track to resume, so all sound stops.
                if (p.musicOn && GameScreen.pendingMusic >= 0) {
                    World.playSound(GameScreen.pendingMusic, -1);
                } else {
                    Audio.stopAll();
                }
                changedOption();
                break;
            case VIBRATION_ON:
                p.vibrationOn = !p.vibrationOn;
                changedOption();
                break;
            case HINTS_ON:
                p.hintsOn = !p.hintsOn;
                changedOption();
                break;
            case NEW_PROFILE:
                askName("", false);
                break;
            case SELECT:
                Level.select(profile);
                World.setActive(true);
                World.playSound(0, -1);
                // Returns to the profiles list the profile was chosen from.
                back();
                break;
            case RENAME:
                askName(Level.getAt(profile).slotName, true);
                break;
            case DELETE:
                // The answer arrives in answer with PROFILE as its id.
                openConfirm(MathUtil.getProperty("DELETE_Q"), PROFILE);
                break;
            default:
                break;
            }
        }
    }

    /**
     * The level map: 2 and 8 (or the arrows) move between continents, 4 and 6 between their
     * levels; 5 or a tap opens the level's dialog when it is open, and says so when it is not;
     * the right soft key returns to the main menu.
     */
    private static void tickMap() {
        int chosen = World.selectedIndex;
        int c = World.continentOf(chosen);
        int sub = chosen - World.levelNumber(c, 0);
        int continents = GameConstants.levelCounts.length;
        if (Input.upPressed) {
            // Adding continents - 1 wraps up from the first continent to the last.
            c = (c + continents - 1) % continents;
        } else if (Input.downPressed) {
            c = (c + 1) % continents;
        } else if (Input.leftPressed) {
            sub--;
        } else if (Input.rightPressed) {
            sub++;
        } else if (Input.okPressed) {
            int hit = World.levelAt(Input.screenCenter.x, Input.screenCenter.y);
            if (hit >= 0) {
                World.selectedIndex = hit;
                openLevel();
            }
            return;
        } else if (Input.firePressed || Input.leftSoftPressed) {
            openLevel();
            return;
        } else if (Input.rightSoftPressed || Input.backPressed) {
            World.reset();
            // Screen state 1 with no screen open makes the next tick open the main menu.
            GameScreen.setScreenState(1);
            return;
        }
        // Clamped, so a continent with fewer levels keeps the cursor inside it. For example, sub 7
        // on a continent of 5 levels becomes 4.
        sub = Math.max(0, Math.min(sub, GameConstants.levelCounts[c] - 1));
        World.selectedIndex = World.levelNumber(c, sub);
    }

    /** Opens the chosen level's dialog, or tells that the level is closed. */
    private static void openLevel() {
        World.playSound(23, 0);
        if (World.isOpen(World.selectedIndex)) {
            openScreen(LEVEL);
        } else {
            openScreen(MESSAGE);
            text = MathUtil.getProperty("LEVEL_CLOSED");
        }
    }

    /** Closes the menus and loads the chosen level; a restart starts it without its intro. */
    private static void loadLevel(boolean restart) {
        // The restart flag travels in World.gameOver.
        World.gameOver = restart;
        World.setLoading(true);
        reset();
        GameScreen.setScreenState(5);
    }

    /** Acts on the answer to a yes/no question. */
    private static void answer(int id, boolean yes) {
        confirming = false;
        if (id == SOUND) {
            // No turns sound, music and vibration off for every profile, now and later.
            if (!yes) {
                Level.stripFlags();
            }
            // With no profile selected but saved profiles present, the first one is selected.
            if (!Level.hasCurrent() && Level.getNames() != null) {
                Level.select(0);
            }
            if (!Level.hasCurrent()) {
                Level p = Level.current;
                p.soundOn = p.musicOn = p.vibrationOn = yes;
            }
            reset();
            World.playSound(0, -1);
        } else if (id == PROFILE) {
            if (yes) {
                Level.delete(profile);
            }
            back();
        }
    }

    /** Labels of screen 17: the typed name, the password as stars. */
    private static void accountLabels() {
        labels[0] = label(ACCOUNT_NAME) + ": " + accountName;
        // The 16 stars are cut to the password's length; the text box allows at most 16
        // characters.
        labels[1] = label(ACCOUNT_PASSWORD) + ": " + "****************".substring(16 - accountPassword.length());
    }

    private static void changedOption() {
        Level.save();
        // The screen is reopened to relabel the options, keeping the cursor on the option just
        // changed.
        int focus = cursor;
        openScreen(OPTIONS);
        cursor = focus;
    }

    private static String joined(String[] keys) {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < keys.length; i++) {
            all.append(MathUtil.getProperty(keys[i])).append(' ');
        }
        return all.toString();
    }

    /** Asks for a profile name in a text box. */
    private static void askName(String name, boolean rename) {
        renaming = rename;
        ask("ENTER_NAME", name, TextField.ANY);
    }

    /** Shows a text box titled with text key, holding value; its text goes to named. */
    private static void ask(String key, String value, int constraints) {
        // At most 16 characters, which accountLabels relies on for the stars.
        nameBox = new TextBox(MathUtil.getProperty(key), value, 16, constraints);
        nameBox.addCommand(okCommand);
        nameBox.addCommand(cancelCommand);
        nameBox.setCommandListener(listener);
        Main.setScreen(nameBox);
    }

    /** Hands the typed name (null on Cancel) to the game thread and returns to the canvas. */
    public void commandAction(Command c, Displayable d) {
        // Trimmed on OK; Cancel gives null, which named ignores.
        typedName = c == okCommand ? nameBox.getString().trim() : null;
        typed = true;
        // Returns the display to the canvas; tick acts on the text on the next frame.
        Main.setScreen(null);
    }

    /**
     * Creates or renames the profile; a name already taken is refused and nothing changes. On
     * screen 17 the text is the account name or password.
     */
    private static void named(String name) {
        // An empty or cancelled entry changes nothing.
        if (name == null || name.length() == 0) {
            return;
        }
        // On the account form the text is the name or the password, never a profile name.
        if (currentScreen == ACCOUNT) {
            if (askingPassword) {
                accountPassword = name;
            } else {
                accountName = name;
            }
            accountLabels();
        } else if (renaming) {
            if (Level.getAt(profile).rename(name)) {
                Level.save();
                back();
            } else {
                message("NAME_TAKEN");
            }
        } else if (Level.create(name)) {
            World.setActive(true);
            World.playSound(0, -1);
            // Reopened so the list shows the new profile.
            openScreen(PROFILES);
        } else {
            message("NAME_TAKEN");
        }
    }

    // ==========================================================================
    // Drawing
    // ==========================================================================

    private static int rowHeight() {
        return BitmapFont.getLineHeight(0) + 6;
    }

    private static int itemTop() {
        int top = Screen.textYOffset + rowHeight();
        if (text != null) {
            top += BitmapFont.getWrappedHeight(0, text, 0, 0, 0, Screen.screenWidth - 20, Screen.screenHeight) + 8;
        }
        return top;
    }

    /** Rows of items that fit between the items' top and the soft-key labels. */
    private static int rowsShown() {
        // 4 pixels are kept above the soft-key line. At least one row is shown even when the text
        // fills the screen.
        return Math.max(1, (Screen.screenHeight - BitmapFont.getLineHeight(0) - 4 - itemTop()) / rowHeight());
    }

    /** The first item shown: a long list turns a page at a time, so the selected item stays in view. */
    private static int firstShown() {
        // For example, with 5 rows shown, cursor 7 shows items 5 to 9.
        return cursor - cursor % rowsShown();
    }

    /** Draws the open screen over the game's picture. */
    public static void paint(Graphics g) {
        if (currentScreen == -1 || nameBox != null) {
            return;
        }
        int w = Screen.screenWidth;
        int h = Screen.screenHeight;
        int row = rowHeight();
        int first = firstShown(), last = Math.min(items.length, first + rowsShown());
        g.setClip(0, 0, w, h);
        g.setColor(0x202040);
        // The panel covers the title, the text and only the rows shown.
        g.fillRect(4, Screen.textYOffset - 4, w - 8, itemTop() + (last - first) * row - Screen.textYOffset + 8);
        if (title != null) {
            BitmapFont.drawString(g, 0, title, w >> 1, Screen.textYOffset, Graphics.TOP | Graphics.HCENTER);
        }
        if (text != null) {
            BitmapFont.drawWrapped(g, 0, text, 0, 10, Screen.textYOffset + row, w - 20, h, 1);
            // The clip is set back to the whole screen before the items are drawn.
            g.setClip(0, 0, w, h);
        }
        int y = itemTop();
        for (int i = first; i < last; i++) {
            if (i == cursor) {
                g.setColor(0x6060C0);
                g.fillRect(8, y - 2, w - 16, row);
            }
            BitmapFont.drawString(g, 0, labels[i], w >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += row;
        }
        // The connecting screen draws no soft-key labels, as no key acts on it.
        if (currentScreen == CONNECTING) {
            // Shown: the task goes on in the next frame; no key acts meanwhile.
            connectingShown = true;
            return;
        }
        int line = BitmapFont.getLineHeight(0);
        BitmapFont.drawString(g, 0, MathUtil.getProperty("SOFT_SELECT"), 2, h - line, Graphics.TOP | Graphics.LEFT);
        // The back label is hidden only on the outermost main menu, where back does nothing.
        if (depth > 0 || currentScreen != MAIN) {
            BitmapFont.drawString(g, 0, MathUtil.getProperty("SOFT_BACK"), w - 2, h - line, Graphics.TOP | Graphics.RIGHT);
        }
    }
}
