import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The game world: the level being played, its actors and the shared state they read, plus the
 * frame, timing, memory and sound helpers the engine calls.
 */
public final class World {

    // ==========================================================================
    // Level selection and loading
    // ==========================================================================

    /** Continent of the chosen level (index into GameConstants.levelCounts), -1 = none. */
    public static int levelIndex = -1;
    /** Level within the continent, -1 = none. */
    public static int levelSub = -1;
    public static int selectedIndex;
    public static boolean gameOver;
    public static boolean isBonus;
    public static boolean multiplayer;
    /** The loaded level's actors by board; null until loadLevel has run. */
    public static Actor[] activeBoards;

    // ==========================================================================
    // Engine state
    // ==========================================================================

    public static Random random = new Random();
    public static int frameDelay;
    public static boolean fastMode;
    public static boolean inputReady;
    /** Deferred music start: Main plays GameScreen.pendingLevel when countdown reaches 0. */
    public static boolean pendingFlag;
    public static int countdown;
    /** Frames the deferred music start waits. */
    private static final int MUSIC_DELAY = 10;

    /** The level's actors; null until a level is loaded. */
    public static Actor[] actors;
    /** The cursor (type 10), the engaged creature and the actor the cursor is locked to. */
    public static Actor player, focus, lockedTarget;
    /** Item hosts (type 11) and the other lists the cursor picks from. */
    public static Actor[] hosts, altActors, blockers;
    /** Item actors per tile row and column. */
    public static Actor[][] actorGrid;
    /** Object shown over the level that holds the input back; null when none. */
    public static Object dialog;
    public static boolean loaded;

    // Per creature path (index stats[7])
    public static SplinePath[] paths;
    public static PointList[] pathLists;
    public static Queue[] slotQueues, groupQueues;
    public static int[][] indexTable, progressTable;
    public static boolean[][] doneFlags;
    public static int[] slotValues, baseOffsets;
    // Per item (index stats[21])
    public static Queue[] ballQueue;
    public static boolean[][] hitTimestamps, visitTimestamps;
    public static int[][] timestamps, loadedTimestamps;
    // Per unit (index stats[23])
    public static Queue[] busyQueues;
    public static Point[][] pathPoints;
    public static int[] distances, metrics, defaultFrames, stepOffsets, zoneEdges, stackMetrics, spriteIds;
    public static int[] parameters, feedThreshold, numOfBallsAI;
    public static boolean isLQRemoval, isRemovalCompleted, gamesLeft;
    public static int lifePenalty, lqSpeed = 1;

    // Map geometry and view
    public static Point mapOrigin = new Point(), minBound = new Point(), maxBound = new Point();
    public static int mapWidth, mapLimit, screenWidth;
    public static int viewX, viewY, viewWidth, viewHeight, viewSize;
    public static boolean mirrored;
    public static Area[] areas;
    public static MapInfo mapInfo = new MapInfo();

    // Time and flags
    public static int elapsedTime, timeUsed, timeLimit, idleDuration;
    public static boolean paused, refresh, quitting, spawnAllowed;
    public static boolean[] flags;

    // Score, texts and drawing
    public static int score;
    public static ToastMessage[] texts;
    public static int fontHeight;
    public static Graphics offscreenGraphics;
    public static int blinkFrame, shadowFrame;
    public static boolean showIndicators, highlightMode;

    /** Spawn points of one creature path. */
    public static final class Area {
        public PointSet spawnPoints;
    }

    /** Placement of the actor grid on the screen. */
    public static final class MapInfo {
        public int top;
    }
    public static ParticleSystem particles;
    public static boolean effectsEnabled;
    public static int tileSize;
    public static int cellPixelSize;

    // ==========================================================================
    // Timing and memory
    // ==========================================================================

    /** Sleeps, ignoring interruption. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
        }
    }

    public static void pauseFor(long millis) {
        sleep(millis);
    }

    /** Gives freed memory back after images or states were dropped. */
    public static void prepareFrame() {
        System.gc();
        Thread.yield();
    }

    public static void sync() {
        prepareFrame();
    }

    public static void clearCache() {
        prepareFrame();
    }

    /** A random number from lo to hi, both included; lo when hi is below lo. */
    public static int randomRange(int lo, int hi) {
        return hi <= lo ? lo : lo + random.nextInt(hi - lo + 1);
    }

    // ==========================================================================
    // Sound
    // ==========================================================================

    /**
     * Stops every sound and forgets the music waiting to start. The argument is always true.
     */
    public static void setActive(boolean active) {
        Audio.stopAll();
        pendingFlag = false;
        GameScreen.levelPending = false;
    }

    /**
     * Plays sound id, an index into GameScreen.soundPaths; a loop of -1 is music, which is
     * remembered so that it can start again after a pause. The current profile's sound and music
     * switches and the NO_SOUND setting are honoured.
     */
    public static void playSound(int id, int loop) {
        Level profile = Level.current;
        if (loop < 0) {
            GameScreen.pendingLevel = id;
            GameScreen.levelPending = true;
            if (GameScreen.noSound || profile == null || !profile.musicOn) {
                return;
            }
            if (GameScreen.corbyMode) {
                countdown = MUSIC_DELAY;
                pendingFlag = true;
                return;
            }
        } else if (GameScreen.noSound || profile == null || !profile.soundOn) {
            return;
        }
        if (GameScreen.soundPlayer != null) {
            GameScreen.soundPlayer.play(id, loop);
        }
    }

    // ==========================================================================
    // Actors
    // ==========================================================================

    public static void addActor(Actor a) {
    }

    /** Marks an actor as launched. */
    public static void addActive(Actor a) {
        a.activated = true;
    }

    /** Takes a launched actor back off its launch list. */
    public static void removeActive(Actor a) {
        a.activated = false;
    }

    public static void add(Actor a) {
    }

    public static void park(Actor a) {
    }

    public static void release(Actor a) {
    }

    public static void retire(Actor a) {
    }

    public static void detach(Actor a) {
    }

    public static void link(Actor a) {
    }

    public static void unlink(Actor a) {
    }

    public static void moveActor(Actor a, int x, int y) {
    }

    public static void registerActor(Actor a) {
    }

    public static void releaseActor(Actor a) {
    }

    /** The actor of list whose box holds (x, y), or null. */
    public static Actor findActor(int x, int y, Actor[] list) {
        return null;
    }

    public static Actor findActor() {
        return null;
    }

    /** Adds the actor to the bucket unless it is there already. */
    public static void containsItem(Queue bucket, Actor a) {
        if (!bucket.contains(a)) {
            bucket.add(a);
        }
    }

    public static boolean claimSlot(Queue queue, Actor a) {
        return false;
    }

    public static int allocSlot(int kind, int x, int y, int type) {
        return -1;
    }

    public static int findSlot(int id, int n) {
        return 0;
    }

    public static int currentTick() {
        return 0;
    }

    public static String textFor(int sprite) {
        return "";
    }

    /** Index of value among the first length entries of table, -1 if absent. */
    public static int findIndexIn(int value, int length, int[] table) {
        for (int i = 0; i < length; i++) {
            if (table[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /** Value at t on the line from (t0, v0) to (t1, v1). */
    public static int interpolate(int t, int t0, int t1, int v0, int v1) {
        return t1 == t0 ? v1 : v0 + (int) ((long) (v1 - v0) * (t - t0) / (t1 - t0));
    }

    // ==========================================================================
    // Score, texts, effects
    // ==========================================================================

    public static void addScore(int points) {
        score += points;
    }

    public static int addText(int bank, String text, int x, int y, boolean moving, int anchor) {
        return 0;
    }

    public static void spawnEffect(ParticleSystem effect, int type, int x, int y, int variant) {
    }

    public static void screenReader(Actor a) {
    }

    public static void screenEffectFunc(int sprite) {
    }

    public static void setLevelFlag(int group, int index) {
    }

    public static void pulse(int strength, int millis) {
    }

    // ==========================================================================
    // Screens
    // ==========================================================================

    public static void initWorld() {
    }

    public static void syncState() {
    }

    public static void stepWorld() {
    }

    public static void drawWorld(Graphics g) {
    }

    public static void drawOverlay(Graphics g) {
    }

    public static void drawHud(Graphics g) {
    }

    public static void drawMenuLayer(Graphics g) {
    }

    public static void stepMenu() {
    }

    public static void finishLevel() {
    }

    public static void clearCaches() {
    }

    public static void loadLevel(String name, int continent, int level) {
    }

    public static void setLoading(boolean drop) {
    }

    public static void resetLevel() {
    }

    public static void reset() {
    }

    public static void setStage(int stage) {
    }

    public static void setTimeLimit(int millis) {
    }
}
