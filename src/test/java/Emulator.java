import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

/** Runs the game in MicroEmulator's headless host, in this JVM, and presses its keys. */
final class Emulator {

    /** Starts MIDlet Main with the game's JAD; the game's statics are this JVM's. */
    static void start() {
        // The system class loader lets the test read and set the game's statics directly.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "game.jad",
                "--resizableDevice", "240", "320", "Main"});
    }

    /**
     * Presses a key between two frames (Main clears World.inputReady after each) and waits until a
     * frame of the game has read it.
     */
    static void press(int keyCode) {
        // Main clears inputReady once per frame, so seeing it cleared means a frame boundary has
        // just passed.
        World.inputReady = true;
        waitUntil(() -> !World.inputReady);
        Input.handleKey(keyCode, true, Main.canvas);
        // The key counts as handled only once the game has reset anyKeyPressed.
        waitUntil(() -> !Input.anyKeyPressed);
    }

    /** Presses the pointer at (x0, y0), drags it to (x1, y1) and lifts it, a step a frame or so. */
    static void drag(int x0, int y0, int x1, int y1) {
        Main.canvas.pointerPressed(x0, y0);
        pause(150);
        for (int i = 1; i <= 8; i++) {
            // Integer steps of an eighth; from 0 to 100 they run 12, 25, 37 ... and the eighth
            // lands exactly on the end point.
            Main.canvas.pointerDragged(x0 + (x1 - x0) * i / 8, y0 + (y1 - y0) * i / 8);
            pause(120);
        }
        Main.canvas.pointerReleased(x1, y1);
        pause(150);
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupted wait fails the test rather than carrying on early.
            fail("interrupted");
        }
    }

    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // Gives up after 30 seconds and reports which state and screen the game was stuck
                // in.
                fail("timed out in state " + GameScreen.screenState + ", screen " + GameMenu.currentScreen);
            }
            pause(20);
        }
    }
}
