import static org.junit.Assert.*;

import java.util.Hashtable;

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

        // Each check's own result fails, and none of them stored a non-negative value.
        int[] results = {MathUtil.props[0], MathUtil.props[3], MathUtil.props[4], Registry.checks[1], Registry.checks[2]};
        for (int i = 0; i < results.length; i++) {
            assertTrue("check " + i + ": " + results[i], results[i] < 0);
        }
        for (Hashtable table : new Hashtable[] {MathUtil.recordTable, MathUtil.cache, Registry.table}) {
            for (Object value : table.values()) {
                assertTrue("stored " + value, value.toString().startsWith("-"));
            }
        }
        MathUtil.cache.put("present", "entry");
        assertFalse(Input.verifyEntry(MathUtil.cache, "present", Main.engine.providerWidth));
        assertFalse(Input.verifyEntry(MathUtil.cache, "missing", Main.engine.providerWidth));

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
