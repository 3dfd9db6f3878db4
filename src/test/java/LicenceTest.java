import static org.junit.Assert.*;

import org.junit.Test;

public class LicenceTest {

    @Test
    public void aRunWithTheStandInsEndsUnlicensedAndTheTrialCheckOpensTheActivationScreen() {
        Emulator.start();
        Emulator.waitUntil(() -> GameScreen.screenState == 1 && GameMenu.currentScreen == 9);
        Emulator.press(53);
        Emulator.press(53);
        Emulator.waitUntil(() -> GameScreen.screenState == 6);
        assertFalse(GameMenu.isLicensed());

        // The eleventh level, opened on the map: past the trial.
        Level.current.grid[10][0].set(2);
        World.selectedIndex = 10;
        Emulator.press(53);
        Emulator.waitUntil(() -> GameMenu.currentScreen == GameMenu.LEVEL);
        Emulator.press(53);
        Emulator.waitUntil(() -> GameMenu.currentScreen == GameMenu.ACTIVATION);
        assertEquals(6, GameScreen.screenState);
    }
}
