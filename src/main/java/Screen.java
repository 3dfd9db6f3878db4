import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The game's full-screen canvas.
 *
 * <p>Handles keyboard and pointer input and forwards events to {@link Input}.
 * Pointer events are tracked by a small state machine and published to
 * {@link Input} from the game loop by {@link #applyPointerState()}.
 */
public final class Screen extends BaseCanvas implements CommandListener {

    // ==========================================================================
    // Fields
    // ==========================================================================

    /** Last known canvas width, compared in {@link #sizeChanged}. */
    public static int lastWidth;

    /** Last known canvas height, compared in {@link #sizeChanged}. */
    public static int lastHeight;

    /** Canvas width, set when the canvas is made and at each size change. */
    public static int width = -1;

    /** Canvas height, set when the canvas is made and at each size change. */
    public static int height = -1;

    /** Size reported by the last size change and not yet applied by GameScreen.applyResize ({@code -1} = none). */
    public static int newWidth = -1, newHeight = -1;

    /** Size the game draws to, taken from the canvas at start-up and after a resize. */
    public static int screenWidth, screenHeight;

    /** Height setScreenState(1) gives the game back; the banner stand-in (Ads) takes its strip off it. */
    public static int baseHeight;

    /** Extra top margin on large screens, and the y offset of menu texts. */
    public static int topMargin, textYOffset;

    /** Largest cursor position in the level, and the view's horizontal scroll. */
    public static int maxX, maxY, scrollX;

    public static int counter;

    public static int frame;

    /** Command that acts as the left soft key. */
    private static Command okCommand     = new Command(" ", Command.OK, 1);

    /** Command that acts as the right soft key. */
    private static Command actionCommand = new Command(" ", Command.SCREEN, 2);

    /** Key code last reported by {@link #keyRepeated}. */
    public static int  repeatedKey = 0;

    /** True while a key is held down. */
    private static boolean keyHeld   = false;

    public Screen canvasInstance = null;

    /** Drag threshold in pixels — movements smaller than this are ignored. */
    public static int dragThreshold = 10;

    public static int idleCounter = 0;

    /** Last pointer X coordinate. */
    private static int pressX = 0;

    /** Last pointer Y coordinate. */
    private static int pressY = 0;

    /** Current pointer state: -2=press handled, -1=idle, 0=released, 1=pressed, 2=dragged. */
    private static int pointerState = -1;


    // ==========================================================================
    // Constructor
    // ==========================================================================

    /** Creates the {@code Screen} and enables fullscreen mode. */
    public Screen() {
        this.setFullScreenMode(true);
    }

    // ==========================================================================
    // Rendering
    // ==========================================================================

    /** Delegates rendering to the engine. */
    public final void render(Graphics g) {
        if (Main.engine != null) {
            Main.engine.paint(g);
        }
    }

    // ==========================================================================
    // Command setup
    // ==========================================================================

    /** Registers the OK and action commands and attaches this screen as listener. */
    public final void setupCommands() {
        this.addCommand(okCommand);
        this.addCommand(actionCommand);
        this.setCommandListener(this);
    }

    // ==========================================================================
    // Key input
    // ==========================================================================

    /** Forwards key press to {@link Input#handleKey}. */
    protected final void keyPressed(int keyCode) {
        Input.handleKey(keyCode, true, this);
        keyHeld = true;
    }

    /** Forwards key release to {@link Input#handleKey}. */
    protected final void keyReleased(int keyCode) {
        World.sleep(10L);
        Input.handleKey(keyCode, false, this);
        keyHeld = false;
        // Clearing repeatedKey stops applyPointerState from replaying the key after release.
        repeatedKey = 0;
    }

    /** Stores the repeated key code for deferred processing. */
    protected final void keyRepeated(int keyCode) {
        // Only recorded here; applyPointerState re-sends the press from the game loop while the
        // key is held and still Input.lastKeyCode.
        repeatedKey = keyCode;
    }

    /** Handles OK and Action LCDUI commands by simulating key events. */
    public final void commandAction(Command cmd, Displayable displayable) {
        if (cmd == okCommand) {
            // Soft-key commands deliver a press only, with no matching release, so keyHeld stays
            // true until a real key is released.
            keyPressed(Input.keyLeftSoft);
        } else if (cmd == actionCommand) {
            keyPressed(Input.keyRightSoft);
        }
    }

    /** Handles hide event, delegating to {@link GameScreen#pause()}. */
    protected final void hideNotify() {
        // Exceptions from pause and resume are swallowed and never leave the visibility callbacks.
        try {
            GameScreen.pause();
        } catch (Throwable th) {}
    }

    /** Handles show event, delegating to {@link GameScreen#resume()}. */
    protected final void showNotify() {
        try {
            GameScreen.resume();
        } catch (Throwable th) {}
    }

    /** Detects real size changes and triggers resize handling. */
    protected final void sizeChanged(int newWidth, int newHeight) {
        // Trigger resize handling when the canvas reports a real size change.
        if ((lastWidth != newWidth || lastHeight != newHeight) && GameScreen.orientation != 0) {
            // Reached only while GameScreen.orientation is non-zero; with 0 even a real size
            // change leaves width and height unchanged.
            width = Screen.newWidth = newWidth;
            height = Screen.newHeight = newHeight;
            GameScreen.applyResize();
        }
    }

    // ==========================================================================
    // Pointer input
    // ==========================================================================

    /**
     * State machine for pointer state translation.
     * State codes: -2=press handled, -1=idle, 0=released, 1=pressed, 2=dragged
     */
    private static synchronized void handlePointer(int x, int y, int eventType) {
        // State and event type share codes: 0 release, 1 press, 2 drag. This runs on the event
        // thread and applyPointerState runs on the game loop, both locked on Screen.class.
        switch (pointerState) {
            case -1:
                // Idle state — new pointer event always starts a sequence
                pressX = x;
                pressY = y;
                pointerState = eventType;
                break;

            case 1:
                // Pressed state — drags within the threshold are ignored
                if (eventType == 2) {
                    int dx = x - pressX;
                    int dy = y - pressY;
                    // With threshold 10, a press at (100,100) ignores a drag to (105,108); a drag
                    // to (112,100) moves the anchor and enters state 2, reported as Back, even
                    // before the press was published.
                    if (Math.abs(dx) >= dragThreshold || Math.abs(dy) >= dragThreshold) {
                        pressX = x;
                        pressY = y;
                        pointerState = 2;
                    }
                } else {
                    pressX = x;
                    pressY = y;
                    pointerState = eventType;
                }
                break;

            case 2:
                // Dragged state — a new press keeps the drag state
                pressX = x;
                pressY = y;
                if (eventType != 1) {
                    pointerState = eventType;
                } else {
                    // A press during a drag stays a drag; only a release leaves state 2.
                    pointerState = 2;
                }
                break;

            case 0:
                // Released state — a drag counts as a press
                pressX = x;
                pressY = y;
                if (eventType != 2) {
                    pointerState = eventType;
                } else {
                    pointerState = 1;
                }
                break;

            case -2:
                // Press already handled — drags within the threshold are ignored
                if (eventType == 2) {
                    int dx = x - pressX;
                    int dy = y - pressY;
                    // Once a press has been published, small drags publish nothing; a move of 10
                    // pixels or more on either axis enters state 2 and is reported as Back.
                    if (Math.abs(dx) < dragThreshold && Math.abs(dy) < dragThreshold) {
                        break;
                    }
                }
                pressX = x;
                pressY = y;
                pointerState = eventType;
                break;
        }
    }

    /**
     * Replays a held key and publishes the pending pointer event to {@link Input}.
     * Called from the game loop.
     * <ul>
     *   <li>State 0 (released): OK</li>
     *   <li>State 1 (pressed): Menu</li>
     *   <li>State 2 (dragged): Back</li>
     * </ul>
     */
    public static synchronized void applyPointerState() {
        // Re-deliver held key for repeat generation
        if (repeatedKey != 0 && repeatedKey == Input.lastKeyCode && keyHeld) {
            Input.handleKey(repeatedKey, true, Main.canvas);
        }

        // Skip processing for idle states
        if (pointerState == -1 || pointerState == -2) {
            return;
        }

        // Map pointer state to input flags
        Input.screenCenter.x = pressX;
        Input.screenCenter.y = pressY;
        switch (pointerState) {
            case 0:
                Input.backPressed = false;
                Input.menuPressed = false;
                Input.okPressed = true;
                break;
            case 1:
                Input.backPressed = false;
                Input.okPressed = false;
                Input.menuPressed = true;
                break;
            case 2:
                Input.menuPressed = false;
                Input.okPressed = false;
                Input.backPressed = true;
                break;
        }

        // Transition to processed state (non-cyclic)
        if (pointerState == 0) {
            pointerState = -1;
        }
        if (pointerState == 1) {
            pointerState = -2;
        }
    }

    /** Pointer press — translates through state machine as state 1. */
    protected final void pointerPressed(int x, int y) {
        handlePointer(x, y, 1);
        Input.anyKeyPressed = true;
    }

    /** Pointer drag — translates through state machine as state 2. */
    protected final void pointerDragged(int x, int y) {
        handlePointer(x, y, 2);
        Input.anyKeyPressed = true;
    }

    /** Pointer release — translates through state machine as state 0. */
    protected final void pointerReleased(int x, int y) {
        handlePointer(x, y, 0);
        // A release clears anyKeyPressed, which press and drag set.
        Input.anyKeyPressed = false;
    }
}
