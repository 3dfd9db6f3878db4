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
            MESSAGE = 11, CONFIRM = 12, SOUND = 9;

    // Item ids.
    static final int PLAY = 100, ITEM_PROFILES = 101, ITEM_OPTIONS = 102, ITEM_HELP = 103, ABOUT = 104,
            MORE_GAMES = 105, EXIT = 106, YES = 107, NO = 108, OK = 109, SOUND_ON = 110, MUSIC_ON = 111,
            VIBRATION_ON = 112, HINTS_ON = 113, ITEM_STORY = 114, NEW_PROFILE = 115, SELECT = 116,
            RENAME = 117, DELETE = 118, HINT_GROUP = 120, CONTINENT = 130, PROFILE_AT = 140;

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

    private static String title, text;
    private static int[] items = new int[0];
    private static String[] labels = new String[0];
    private static int cursor;
    /** Screens to go back to, innermost last. */
    private static int[] backStack = new int[8], backCursor = new int[8];
    private static int depth;
    /** Screen a confirm dialog answers for, and the profile the profile screens work on. */
    private static int confirmFor, profile;
    /** True while a yes/no question is open; back answers no. */
    private static boolean confirming;
    private static final GameMenu listener = new GameMenu();
    private static final Command okCommand = new Command("OK", Command.OK, 1);
    private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
    private static TextBox nameBox;
    private static boolean renaming;
    /** Name typed in the text box, handed to the game thread; null when cancelled. */
    private static String typedName;
    private static boolean typed;
    /** Text keys of the items PLAY .. DELETE. */
    private static final String[] ITEM_KEYS = {"MENU_PLAY", "MENU_PROFILES", "MENU_OPTIONS", "MENU_HELP",
            "MENU_ABOUT", "MENU_MORE_GAMES", "MENU_EXIT", "YES", "NO", "OK", "", "", "", "", "MENU_STORY",
            "NEW_PROFILE", "SELECT", "RENAME", "DELETE"};

    // ==========================================================================
    // Opening and closing
    // ==========================================================================

    /** Closes every screen. */
    public static void reset() {
        currentScreen = -1;
        pendingOpen = false;
        depth = 0;
    }

    /** Opens screen id in place of the open one. */
    public static void openScreen(int id) {
        currentScreen = id;
        pendingOpen = true;
        cursor = 0;
        confirming = false;
        title = text = null;
        items = new int[0];
        labels = new String[0];
        build(id);
    }

    /** Opens screen id and remembers the open one for back. */
    private static void enter(int id) {
        if (currentScreen >= 0 && depth < backStack.length) {
            backCursor[depth] = cursor;
            backStack[depth++] = currentScreen;
        }
        openScreen(id);
    }

    /** Goes back one level; the outermost screen closes, except the main menu. */
    private static void back() {
        if (confirming) {
            answer(confirmFor, false);
        } else if (depth > 0) {
            openScreen(backStack[--depth]);
            cursor = Math.min(backCursor[depth], Math.max(items.length - 1, 0));
        } else if (currentScreen != MAIN) {
            close();
        }
    }

    /** Closes the open screen and returns to what lies under it. */
    private static void close() {
        int closed = currentScreen;
        reset();
        if (GameScreen.screenState == 1 && closed != MAIN) {
            openScreen(MAIN);
        }
    }

    /** Yes/no question about text; id says what the answer is for. */
    public static void openConfirm(String question, int id) {
        openScreen(CONFIRM);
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

    // ==========================================================================
    // Screens
    // ==========================================================================

    private static void build(int id) {
        Level p = Level.current;
        switch (id) {
        case MAIN:
            title = MathUtil.getProperty("MENU_TITLE");
            setItems(GameScreen.moreGamesUrl != null
                    ? new int[] {PLAY, ITEM_PROFILES, ITEM_OPTIONS, ITEM_HELP, ABOUT, MORE_GAMES, EXIT}
                    : new int[] {PLAY, ITEM_PROFILES, ITEM_OPTIONS, ITEM_HELP, ABOUT, EXIT});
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
            int[] continents = new int[GameConstants.continentKeys.length];
            for (int i = 0; i < continents.length; i++) {
                continents[i] = CONTINENT + i;
            }
            setItems(continents);
            break;
        case PROFILES:
            title = MathUtil.getProperty("MENU_PROFILES");
            String[] names = Level.getNames();
            int count = names == null ? 0 : names.length;
            int[] ids = new int[count + 1];
            for (int i = 0; i < count; i++) {
                ids[i] = PROFILE_AT + i;
            }
            ids[count] = NEW_PROFILE;
            setItems(ids);
            for (int i = 0; i < count; i++) {
                labels[i] = (Level.getAt(i) == Level.current ? "* " : "") + names[i];
            }
            break;
        case PROFILE:
            title = Level.getAt(profile).slotName;
            setItems(new int[] {SELECT, RENAME, DELETE});
            break;
        case MESSAGE:
        case PAGE:
            setItems(new int[] {OK});
            break;
        default:
            break;
        }
    }

    private static void setItems(int[] ids) {
        items = ids;
        labels = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            labels[i] = label(ids[i]);
        }
    }

    private static String label(int item) {
        if (item >= PROFILE_AT) {
            return "";
        }
        if (item >= CONTINENT) {
            return MathUtil.getProperty(GameConstants.continentKeys[item - CONTINENT]);
        }
        if (item >= HINT_GROUP) {
            return MathUtil.getProperty("HELP_GROUP_" + (item - HINT_GROUP));
        }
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
        if (GameScreen.screenState == 1 && currentScreen == -1 && menuAction != 41) {
            openScreen(MAIN);
        }
        if (typed) {
            typed = false;
            nameBox = null;
            named(typedName);
        }
        if (currentScreen == -1 || nameBox != null) {
            return;
        }
        int bottom = Screen.screenHeight - BitmapFont.getLineHeight(0);
        if (Input.okPressed) {
            int y = Input.screenCenter.y;
            if (y >= bottom) {
                if (Input.screenCenter.x > Screen.screenWidth >> 1) {
                    back();
                } else {
                    choose();
                }
                return;
            }
            int row = (y - itemTop()) / rowHeight();
            if (y >= itemTop() && row < items.length) {
                cursor = row;
                choose();
            }
            return;
        }
        if (Input.leftPressed || Input.upPressed) {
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
        if (items.length == 0) {
            return;
        }
        int item = items[cursor];
        Level p = Level.current;
        World.playSound(22, 0);
        if (item >= PROFILE_AT) {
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
                back();
                break;
            case PLAY:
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
            case ABOUT:
                enter(PAGE);
                title = label(ABOUT);
                text = MathUtil.getProperty("ABOUT_TEXT") + " " + GameScreen.displayVersion;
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
                if (p.musicOn && GameScreen.pendingLevel >= 0) {
                    World.playSound(GameScreen.pendingLevel, -1);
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
                back();
                break;
            case RENAME:
                askName(Level.getAt(profile).slotName, true);
                break;
            case DELETE:
                openConfirm(MathUtil.getProperty("DELETE_Q"), PROFILE);
                break;
            default:
                break;
            }
        }
    }

    /** Acts on the answer to a yes/no question. */
    private static void answer(int id, boolean yes) {
        confirming = false;
        if (id == SOUND) {
            // No turns sound, music and vibration off for every profile, now and later.
            if (!yes) {
                Level.stripFlags();
            }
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

    private static void changedOption() {
        Level.save();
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
        nameBox = new TextBox(MathUtil.getProperty("ENTER_NAME"), name, 16, TextField.ANY);
        nameBox.addCommand(okCommand);
        nameBox.addCommand(cancelCommand);
        nameBox.setCommandListener(listener);
        Main.setScreen(nameBox);
    }

    /** Hands the typed name (null on Cancel) to the game thread and returns to the canvas. */
    public void commandAction(Command c, Displayable d) {
        typedName = c == okCommand ? nameBox.getString().trim() : null;
        typed = true;
        Main.setScreen(null);
    }

    /** Creates or renames the profile; a name already taken is refused and nothing changes. */
    private static void named(String name) {
        if (name == null || name.length() == 0) {
            return;
        }
        if (renaming) {
            if (Level.getAt(profile).rename(name)) {
                Level.save();
                back();
            } else {
                message("NAME_TAKEN");
            }
        } else if (Level.create(name)) {
            World.setActive(true);
            World.playSound(0, -1);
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

    /** Draws the open screen over the game's picture. */
    public static void paint(Graphics g) {
        if (currentScreen == -1 || nameBox != null) {
            return;
        }
        int w = Screen.screenWidth;
        int h = Screen.screenHeight;
        int row = rowHeight();
        g.setClip(0, 0, w, h);
        g.setColor(0x202040);
        g.fillRect(4, Screen.textYOffset - 4, w - 8, itemTop() + items.length * row - Screen.textYOffset + 8);
        if (title != null) {
            BitmapFont.drawString(g, 0, title, w >> 1, Screen.textYOffset, 17);
        }
        if (text != null) {
            BitmapFont.drawWrapped(g, 0, text, 0, 10, Screen.textYOffset + row, w - 20, h, 1);
            g.setClip(0, 0, w, h);
        }
        int y = itemTop();
        for (int i = 0; i < items.length; i++) {
            if (i == cursor) {
                g.setColor(0x6060C0);
                g.fillRect(8, y - 2, w - 16, row);
            }
            BitmapFont.drawString(g, 0, labels[i], w >> 1, y, 17);
            y += row;
        }
        int line = BitmapFont.getLineHeight(0);
        BitmapFont.drawString(g, 0, MathUtil.getProperty("SOFT_SELECT"), 2, h - line, 20);
        if (depth > 0 || currentScreen != MAIN) {
            BitmapFont.drawString(g, 0, MathUtil.getProperty("SOFT_BACK"), w - 2, h - line, 24);
        }
    }
}
