import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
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

    /** Drags from a creature's hole to (x, y) once it rests, its next idle turn (which takes no press) a while off. */
    private static void drag(Actor creature, int x, int y) {
        Emulator.waitUntil(() -> creature.state == 1 && creature.stats[70] < 2000);
        Emulator.drag(creature.stats[2], creature.stats[3], x, y);
    }

    /** Opens the level of this map index from the map, or from play through the in-game menu. */
    private static void open(int index) {
        if (GameScreen.screenState == 2) {
            Emulator.press(-6);
            choose(3);
            Emulator.waitUntil(() -> GameScreen.screenState == 6);
        }
        Level.current.grid[index][0].set(2);
        World.selectedIndex = index;
        Emulator.press(53);
        Emulator.press(53);
        play();
    }

    @Test
    public void c_aDraggedCreatureEatsFruitOfItsColourAndNoOther() {
        Actor creature = World.actors[1];
        Actor own = World.actorGrid[8][7], other = World.actorGrid[8][5];
        assertEquals(creature.stats[1], own.stats[0]);
        assertNotEquals(creature.stats[1], other.stats[0]);
        drag(creature, 132, 228);
        Emulator.waitUntil(() -> creature.state == 1);
        assertFalse(other.isDead());
        drag(creature, 180, 200);
        Emulator.waitUntil(() -> creature.state == 3);
        Emulator.waitUntil(() -> own.isDead() && World.score >= 100);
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
    public void c_keysMoveTheCursorATileWhereNoActorLiesThatWay() {
        Emulator.waitUntil(() -> World.focus == null);
        World.lockedTarget = null;
        World.player.posX = 228;
        World.player.posY = 252;
        Emulator.press(56);
        assertEquals(276, World.player.posY);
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
                drag(creature, ends[i][0], ends[i][1]);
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
        Emulator.press(-7);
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
        World.timeLimit = World.timeUsed + 200;
        Emulator.waitUntil(() -> GameMenu.currentScreen == GameMenu.RESULTS);
        Emulator.press(-7);
        Emulator.waitUntil(() -> GameScreen.screenState == 6);
        Emulator.press(53);
        Emulator.press(53);
        play();
    }

    @Test
    public void g_aWonLevelOpensTheNextAndEarnsWhatCrossesAThreshold() throws Exception {
        Level.current.score = GameConstants.levelLimits[1];
        World.won = World.quitting = true;
        Emulator.waitUntil(() -> GameMenu.currentScreen == GameMenu.RESULTS);
        assertEquals(3, Level.current.grid[0][0].value);
        assertEquals(2, Level.current.grid[1][0].value);
        assertEquals(1, Level.current.unsentAchievements[1]);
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
        open(2);
        assertEquals(1, World.levelIndex);
        assertEquals(0, World.levelSub);
        assertEquals(2, World.actors.length);
    }

    @Test
    public void i_eatingFillsTheChargeThatWakesTheAbility() {
        // Kind 36864: awake, it swaps its hole with the first fruit it eats.
        Actor creature = World.actors[0];
        assertEquals(36864, creature.stats[0]);
        creature.stats[85] = 1024 - creature.stats[81];
        drag(creature, 36, 228);
        Emulator.waitUntil(() -> creature.stats[84] == 1 && creature.stats[3] == 228);
    }

    @Test
    public void j_theFlushBonusGivesTheFruitTheColourOfTheCreatureThatTookIt() {
        open(3);
        Actor creature = World.actors[0];
        drag(creature, 84, 252);
        Emulator.waitUntil(() -> World.actorGrid[6][7].stats[0] == creature.stats[1]
                && World.actorGrid[4][7].stats[0] == creature.stats[1]);
    }

    @Test
    public void k_theFreezingBugSpeedsUpTheFreezingOfTheFruitBesideIt() {
        open(4);
        // Ten seconds into the level, a bug makes the fruit it sits on freeze twice as fast or more.
        Emulator.waitUntil(() -> World.elapsedTime >= 10000);
        Actor bug = null, fruit = World.actorGrid[7][5];
        for (int i = 0; i < World.altActors.length; i++) {
            bug = World.altActors[i].headSprite != null && World.altActors[i].actionType == 6 ? World.altActors[i] : bug;
        }
        // Walking (state 1), it has reached its destination on the tile left of the fruit and rested 5 s.
        bug.posX = bug.stats[0] = bug.stats[2] = 104;
        bug.posY = bug.stats[1] = bug.stats[3] = 196;
        bug.stats[6] = bug.stats[7] = 0;
        bug.stats[8] = 104 << 10;
        bug.stats[9] = 196 << 10;
        bug.stats[15] = 5000;
        bug.state = 1;
        Actor freezer = bug;
        Emulator.waitUntil(() -> freezer.target == fruit && freezer.state == 4);
        assertTrue(fruit.stats[56] > 1);
        Emulator.waitUntil(() -> fruit.stats[48] == 0 && freezer.target == null);
        assertEquals(1, fruit.stats[56]);
    }

    @Test
    public void l_frozenFruitIsRefusedUntilTheFreshBonusThawsIt() {
        World.lqSpeed = 20000;
        // The freezing bug, which would make the thawed fruit freeze again within seconds, takes no fruit.
        World.spawnAllowed = false;
        Actor creature = World.actors[1], fruit = World.actorGrid[8][7];
        assertEquals(creature.stats[1], fruit.stats[0]);
        fruit.stats[46] = World.lqSpeed;
        // No insect settles on a frozen fruit, and one sitting on it leaves within 8 s. Then they keep away
        // from the paths, as under the spray bonus (which leaves an insect sitting where it sits).
        Emulator.waitUntil(() -> fruit.stats[48] == 0 && fruit.stats[55] == 0);
        World.flags[5] = true;
        drag(creature, 180, 228);
        Emulator.waitUntil(() -> creature.state == 1);
        assertFalse(fruit.isDead());
        drag(World.actors[0], 84, 252);
        Emulator.waitUntil(() -> fruit.stats[48] == fruit.stats[51]);
        drag(creature, 180, 228);
        Emulator.waitUntil(fruit::isDead);
    }

    @Test
    public void m_aBurstInRandomColoursStaysWithinItsAnimation() {
        ParticleSystem burst = new ParticleSystem();
        burst.init(120, 160, -1, 0, null);
        burst.setTimeLimit(-1);
        burst.start();
        Graphics g = Image.createImage(240, 320).getGraphics();
        for (int i = 0; i < 100; i++) {
            burst.update();
            burst.render(g);
        }
    }
}
