import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

/** Runs the game in MicroEmulator's headless host, in this JVM, and presses its keys. */
final class Emulator {

    /** Starts MIDlet Main with the game's JAD; the game's statics are this JVM's. */
    static void start() {
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "game.jad", "Main"});
    }

    /** Presses a key and waits until a frame of the game has read it. */
    static void press(int keyCode) {
        Input.handleKey(keyCode, true, Main.canvas);
        waitUntil(() -> !Input.anyKeyPressed);
    }

    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                fail("interrupted");
            }
        }
    }
}
