import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    @Test
    public void startAnswerTheSoundQuestionReachTheMenuAndExit() {
        Emulator.start();
        Emulator.waitUntil(() -> GameScreen.screenState == 1 && GameMenu.currentScreen == 9);
        Emulator.press(53);
        Emulator.waitUntil(() -> GameMenu.currentScreen == GameMenu.MAIN);
        assertTrue(Level.current.musicOn);
        assertEquals(0, GameScreen.pendingMusic);
        assertTrue(GameScreen.musicPending);

        for (int i = 0; i < 6; i++) {
            Emulator.press(56);
        }
        Emulator.press(53);
        assertEquals(41, GameMenu.menuAction);
        Emulator.waitUntil(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Main));
        assertFalse(Main.running);
    }
}
