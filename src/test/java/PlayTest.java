import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The map, a level and what happens around play, in one run of the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    @BeforeClass
    public static void startWithAProfileOnTheMap() {
        Emulator.start();
        Emulator.waitUntil(() -> GameScreen.screenState == 1 && GameMenu.currentScreen == 9);
        Level.create("Ann");
        Emulator.press(53);
        Emulator.press(53);
        Emulator.waitUntil(() -> GameScreen.screenState == 6);
    }

    private static void play() {
        Emulator.waitUntil(() -> GameMenu.currentScreen == GameMenu.INTRO);
        Emulator.press(53);
        Emulator.waitUntil(() -> GameScreen.screenState == 2);
    }

    /** Chooses the item that many places down the open menu. */
    private static void choose(int place) {
        for (int i = 0; i < place; i++) {
            Emulator.press(56);
        }
        Emulator.press(53);
    }

    @Test
    public void a_aClosedLevelIsRefused() {
        World.selectedIndex = 1;
        Emulator.press(53);
        Emulator.waitUntil(() -> GameMenu.currentScreen == GameMenu.MESSAGE);
        assertEquals(6, GameScreen.screenState);
        Emulator.press(53);
        assertEquals(-1, GameMenu.currentScreen);
    }

    @Test
    public void b_theFirstLevelLoadsWithItsActors() {
        World.selectedIndex = 0;
        Emulator.press(53);
        Emulator.press(53);
        play();
        assertEquals(2, World.actors.length);
        for (int i = 0; i < World.actors.length; i++) {
            assertEquals(1, World.actors[i].actionType);
            assertEquals(i, World.actors[i].stats[7]);
            assertSame(World.blockers[i], World.actors[i].target);
        }
        assertEquals(10, World.player.actionType);
        assertEquals(11, World.hosts[0].actionType);
    }

    @Test
    public void c_aDraggedCreatureEatsWhatItsPathTouches() {
        Emulator.waitUntil(() -> World.actors[1].state == 1);
        Emulator.drag(180, 276, 180, 200);
        Emulator.waitUntil(() -> World.actors[1].state == 3);
        Emulator.waitUntil(() -> World.score >= 100);
    }

    @Test
    public void c_keysDrawThePathTheWayTheyPoint() {
        for (int i = 0; i < 4 && World.player.posY != World.actors[0].stats[3]; i++) {
            Emulator.press(56);
        }
        Actor creature = World.actors[World.player.posX == World.actors[0].stats[2] ? 0 : 1];
        Emulator.waitUntil(() -> creature.state == 1);
        Emulator.press(53);
        Emulator.waitUntil(() -> creature.stats[45] == 1);
        int x = World.player.posX, y = World.player.posY;
        Emulator.press(50);
        Emulator.press(50);
        assertSame(creature, World.focus);
        assertEquals(x, World.player.posX);
        assertTrue(World.player.posY < y);
        y = World.player.posY;
        Emulator.press(52);
        assertTrue(World.player.posX < x);
        assertEquals(y, World.player.posY);
        SplinePath path = World.paths[creature.stats[7]];
        assertEquals(World.player.posX, path.sampleX[path.order - 1]);
        assertEquals(World.player.posY, path.sampleY[path.order - 1]);
        Emulator.press(53);
    }

    @Test
    public void c_shortAndLongPathsRunWithoutAnException() {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true));
        try {
            int[][] ends = {{30, 200}, {60, 120}, {180, 236}, {36, 236}};
            for (int i = 0; i < ends.length; i++) {
                Actor creature = World.actors[1 - i % 2];
                Emulator.waitUntil(() -> creature.state == 1);
                Emulator.drag(creature.stats[2], creature.stats[3], ends[i][0], ends[i][1]);
                Emulator.waitUntil(() -> creature.state == 1);
            }
        } finally {
            System.setErr(err);
        }
        assertEquals("", log.toString());
    }

    @Test
    public void d_theInGameMenuResumesRestartsAndQuits() {
        Emulator.press(-6);
        assertEquals(10, GameScreen.screenState);
        choose(0);
        Emulator.waitUntil(() -> GameScreen.screenState == 2);
        Emulator.press(-6);
        choose(1);
        Emulator.waitUntil(() -> GameScreen.screenState == 2 && World.score == 0);
        Emulator.press(-6);
        choose(3);
        Emulator.waitUntil(() -> GameScreen.screenState == 6);
        Emulator.press(53);
        Emulator.press(53);
        play();
    }

    @Test
    public void e_aPauseWaitsForAKey() {
        GameScreen.pause();
        assertEquals(4, GameScreen.screenState);
        GameScreen.resume();
        Emulator.press(53);
        Emulator.waitUntil(() -> GameScreen.screenState == 2);
    }

    @Test
    public void f_theLevelIsLostWhenTimeIsUp() {
        World.timeLimit = World.timeUsed + 200;
        Emulator.waitUntil(() -> GameScreen.screenState == 7 && GameMenu.currentScreen == GameMenu.RESULTS);
        assertFalse(World.won);
        assertEquals(1, Level.current.grid[1][0].value);
        choose(0);
        Emulator.waitUntil(() -> GameScreen.screenState == 2);
    }

    @Test
    public void g_aWonLevelOpensTheNextAndEarnsWhatCrossesAThreshold() throws Exception {
        Level.current.score = GameConstants.levelLimits[1];
        World.won = World.quitting = true;
        Emulator.waitUntil(() -> GameMenu.currentScreen == GameMenu.RESULTS);
        assertEquals(3, Level.current.grid[0][0].value);
        assertEquals(2, Level.current.grid[1][0].value);
        assertEquals(1, Level.current.tags[1]);
        assertEquals(1 << 1, World.newAchievements & 1 << 1);

        RecordStore store = RecordStore.openRecordStore("ymstr", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        saved.skipBytes(5);
        Cipher.readString(saved);
        saved.skipBytes(1);
        Cipher.readFlags(saved, new boolean[38]);
        saved.skipBytes(4 + 7 + 6 * 4);
        assertEquals(2, saved.readInt());

        choose(0);
        Emulator.waitUntil(() -> GameScreen.screenState == 6 && !GameMenu.transferring);
        assertEquals(1, World.selectedIndex);
    }

    @Test
    public void h_aLevelOfAnotherContinentLoadsOnceOpened() {
        Level.current.grid[2][0].set(2);
        World.selectedIndex = 2;
        Emulator.press(53);
        Emulator.press(53);
        play();
        assertEquals(1, World.levelIndex);
        assertEquals(0, World.levelSub);
        assertEquals(2, World.actors.length);
    }
}
