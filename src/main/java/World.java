import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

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
    /** Map index of the chosen level. */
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
    /** Deferred music start: Main plays GameScreen.pendingMusic when countdown reaches 0. */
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
    public static boolean[][] hitFlags, visitFlags;
    public static int[][] slotProgress, shiftedKinds;
    // Per unit (index stats[23])
    public static Queue[] busyQueues;
    public static Point[][] pathPoints;
    public static int[] distances, metrics, defaultFrames, stepOffsets, zoneEdges, stackMetrics, spriteIds;
    public static int[] parameters, feedThreshold, numOfBallsAI;
    public static boolean isLQRemoval, isRemovalCompleted, gamesLeft;
    /**
     * lqSpeed holds the freeze time in ms when a level has a freeze record, and 1 otherwise.
     */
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

    // Level rules and the level's own counts.
    private static final int TICK = 40, TEXTS = 12, SLOTS = 32, EFFECT_MILLIS = 600, SWEEP_MILLIS = 3000,
            BONUS_MILLIS = 10000, END_MILLIS = 1500, APPEAR_MILLIS = 500, ITEM_POINTS = 100,
            EATING_SPEED = 6144;
    /** Animations: hole, shadow under items, path segments; polygon cells of the item kinds. */
    private static final int HOLE_SPRITE = 3072, SHADOW_SPRITE = 1109, SEGMENT_SPRITE = 14336, ITEM_SHAPES = 600;
    /** Animation sets a level draws besides those loaded at start and those of its creatures' kinds. */
    private static final int[] LEVEL_SETS = {2, 3, 7, 13, 14, 24, 29, 38};
    private static final String SHAPES = "/shapes";
    /**
     * The order must match the index constants below. readLevel files each line under the position
     * of its first word in this table.
     */
    private static final String[] RECORDS = {"tile", "map", "time", "kinds", "bar", "creature", "hole", "item",
            "unit", "wanderer", "bonus", "colours", "obstacle", "freeze"};
    /**
     * Indexes into RECORDS and into the array that readLevel returns.
     */
    private static final int TILE = 0, MAP = 1, TIME = 2, KINDS = 3, BAR = 4, CREATURE = 5, HOLE = 6, ITEM = 7,
            UNIT = 8, WANDERER = 9, BONUS = 10, COLOUR = 11, OBSTACLE = 12, FREEZE = 13;
    /** Polygon type (and boundary) of an obstacle in the table SHAPES. */
    private static final int OBSTACLE_SHAPE = 1;
    /** Every actor but the creatures and the cursor: item bar, items, units, wanderers. */
    private static Actor[] others = new Actor[0];
    /**
     * eaten reaching itemCount ends the level as won. ticket is the next item index; loadLevel
     * resets it to 0.
     */
    private static int itemCount, eaten, ticket, endTimer, levelFlags;
    /**
     * Time left of each collected bonus, by its sprite less 1026 (double, feed, flush, fresh,
     * reverse, spray, stop); a bonus in the item bar leaves it when its time is up.
     */
    private static int[] bonusTimes = new int[7];
    /**
     * Makes finishLevel run once per level. loadLevel clears it.
     */
    private static boolean finished;
    /** True when the last level ended with every item eaten. */
    public static boolean won;
    /** Achievements first earned by the last finished level. */
    public static int newAchievements;

    /** Spawn points of one creature path. */
    public static final class Area {
        public PointSet spawnPoints;
    }

    /** Placement of the actor grid on the screen. */
    public static final class MapInfo {
        public int top;
    }
    public static ParticleSystem particles = new ParticleSystem();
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
        // Both ends are included: (3, 5) calls nextInt(3) and gives 3, 4 or 5.
        return hi <= lo ? lo : lo + random.nextInt(hi - lo + 1);
    }

    // ==========================================================================
    // Sound
    // ==========================================================================

    /**
     * Stops every sound and forgets the music waiting to start. The argument is always true.
     */
    public static void setActive(boolean active) {
        // Clearing both deferred-music flags stops Main's countdown from starting the stopped
        // music afterwards.
        Audio.stopAll();
        pendingFlag = false;
        GameScreen.musicPending = false;
    }

    /**
     * Plays sound id, an index into GameScreen.soundPaths; a loop of -1 is music, which is
     * remembered so that it can start again after a pause. The current profile's sound and music
     * switches and the NO_SOUND setting are honoured.
     */
    public static void playSound(int id, int loop) {
        Level profile = Level.current;
        // The music id is recorded before the switches are checked, so it is remembered even while
        // music is off or muted.
        if (loop < 0) {
            GameScreen.pendingMusic = id;
            GameScreen.musicPending = true;
            if (GameScreen.noSound || profile == null || !profile.musicOn) {
                return;
            }
            // In Corby mode the music is not started now. Main starts it MUSIC_DELAY (10) frames
            // later.
            if (GameScreen.corbyMode) {
                countdown = MUSIC_DELAY;
                pendingFlag = true;
                return;
            }
        } else if (GameScreen.noSound || profile == null || !profile.soundOn) {
            return;
        }
        // Without a player the call stays silent.
        if (GameScreen.soundPlayer != null) {
            GameScreen.soundPlayer.play(id, loop);
        }
    }

    // ==========================================================================
    // Actors
    // ==========================================================================

    /** Adds an actor to the level's other actors (everything but the creatures and the cursor). */
    public static void addActor(Actor a) {
        // Duplicates are ignored by identity. Each add copies others into a new array one slot
        // longer.
        for (int i = others.length - 1; i >= 0; i--) {
            if (others[i] == a) {
                return;
            }
        }
        Actor[] grown = new Actor[others.length + 1];
        System.arraycopy(others, 0, grown, 0, others.length);
        grown[others.length] = a;
        others = grown;
    }

    /**
     * Marks an actor as settled. Creatures stay unmarked: a settled creature is drawn only into a
     * back buffer, and the level is drawn straight to the screen.
     */
    public static void addActive(Actor a) {
        // actionType 1 is a creature; creatures are never marked.
        if (a.actionType != 1) {
            a.activated = true;
        }
    }

    /** Takes a settled actor back off its list. */
    public static void removeActive(Actor a) {
        a.activated = false;
    }

    /** A moving creature has let go of an item: it settles again. */
    public static void releaseActor(Actor a) {
        a.activated = true;
    }

    /** An eaten item has left the board: it counts and scores. */
    public static void retire(Actor a) {
        eaten++;
        addScore(ITEM_POINTS);
        addText(0, "+" + ITEM_POINTS, a.stats[3], a.stats[4], true, Graphics.TOP | Graphics.HCENTER);
    }

    /** An item leaving the board: its own update runs its exit and effect. */
    public static void add(Actor a) {
    }

    /** An item leaving the board stays among the others, which draw and update it until it is gone. */
    public static void park(Actor a) {
    }

    /** A creature lets go of the cursor or its path: its own state change does the work. */
    public static void release(Actor a) {
    }

    /** A creature has eaten: it keeps its slot among the actors. */
    public static void detach(Actor a) {
    }

    /** A hole has moved: its position and bounds are the caller's; nothing else refers to it. */
    public static void link(Actor a) {
    }

    /** A hole or item about to move: nothing keeps its old place but the grids the caller updates. */
    public static void unlink(Actor a) {
    }

    /** A frozen item near a unit joins that unit's queue (the unit's search is the current one). */
    public static void registerActor(Actor a) {
        // Precondition: Constants.currentObject is a unit. loadLevel sets unit i's stats[23] to i,
        // its index into busyQueues.
        addIfAbsent(busyQueues[Constants.currentObject.stats[23]], a);
    }

    /** Moves an item's place in the tile grid to the tile at (x, y); its position is the caller's. */
    public static void moveActor(Actor a, int x, int y) {
        // Clears every cell that holds a, so a sits in at most one cell afterwards.
        for (int r = actorGrid.length - 1; r >= 0; r--) {
            for (int c = actorGrid[r].length - 1; c >= 0; c--) {
                if (actorGrid[r][c] == a) {
                    actorGrid[r][c] = null;
                }
            }
        }
        // Java division truncates toward zero, so a point less than one tile left of or above the
        // origin still maps to row or column 0.
        int r = (y - mapOrigin.y) / tileSize;
        int c = (x - mapOrigin.x) / tileSize;
        // A position off the grid leaves a out of the grid entirely.
        if (r >= 0 && r < actorGrid.length && c >= 0 && c < actorGrid[r].length) {
            actorGrid[r][c] = a;
        }
    }

    /**
     * The nearest actor of list in the direction of the arrow pressed this frame, seen from (x, y),
     * or null when there is none that way.
     */
    public static Actor findActor(int x, int y, Actor[] list) {
        // When both arrows of an axis are pressed, right wins over left and down wins over up.
        int dx = Input.rightPressed ? 1 : Input.leftPressed ? -1 : 0;
        int dy = Input.downPressed ? 1 : Input.upPressed ? -1 : 0;
        Actor best = null;
        long bestDistance = Long.MAX_VALUE;
        // A null list gives null.
        for (int i = list == null ? -1 : list.length - 1; i >= 0; i--) {
            Actor a = list[i];
            int ax = a.posX, ay = a.posY;
            if (a.actionType == 1) {
                // A creature in state 3 is judged by the first point of its path; other creatures
                // by stats[2] and stats[3].
                ax = a.state == 3 ? paths[a.stats[7]].points.items[0].x : a.stats[2];
                ay = a.state == 3 ? paths[a.stats[7]].points.items[0].y : a.stats[3];
            } else if (a.actionType == 2) {
                ax = a.stats[1];
                ay = a.stats[2];
            }
            int ox = ax - x, oy = ay - y;
            // A candidate must lie strictly inside the 90-degree cone of the arrow. Pressing right
            // from (0,0), (10,4) qualifies but (5,5) and (4,10) do not. With no arrow, or with a
            // horizontal and a vertical arrow both pressed, no actor passes.
            if ((dx != 0 && ox * dx <= Math.abs(oy)) || (dy != 0 && oy * dy <= Math.abs(ox)) || (dx == 0 && dy == 0)) {
                continue;
            }
            // The squares are taken in long so large offsets cannot overflow. On a tie the first
            // actor found, the one with the higher index, is kept.
            long d = (long) ox * ox + (long) oy * oy;
            if (d < bestDistance) {
                bestDistance = d;
                best = a;
            }
        }
        return best;
    }

    /** A live item a wanderer can settle on, or null. */
    public static Actor findActor() {
        for (int i = others.length - 1; i >= 0; i--) {
            // Picks with repetition, others.length times. It can return null even when a match
            // exists, and an empty list never reaches nextInt.
            Actor a = others[random.nextInt(others.length)];
            if (a.actionType == 3 && !a.isDead() && a.state == 1 && a.stats[48] != 0 && a.stats[55] == 0) {
                return a;
            }
        }
        return null;
    }

    /** Adds the actor to the bucket unless it is there already. */
    public static void addIfAbsent(Queue bucket, Actor a) {
        if (!bucket.contains(a)) {
            bucket.add(a);
        }
    }

    /** Takes a out of the queue; true when it was there. */
    public static boolean claimSlot(Queue queue, Actor a) {
        // The cursor is rewound before and after the search, so any iteration over this queue that
        // is in progress is lost.
        queue.reset();
        for (Actor b = queue.next(); b != null; b = queue.next()) {
            if (b == a) {
                queue.removeCurrent();
                queue.reset();
                return true;
            }
        }
        queue.reset();
        return false;
    }

    /** Never reached: an item's stats[40] is never -1, the guard of its only caller. */
    public static int allocSlot(int kind, int x, int y, int type) {
        return -1;
    }

    /** Path index of the creature with this id: its place in actors. */
    public static int findSlot(int id, int fallback) {
        // Searches from the end; a repeated id gives the highest index. fallback is returned when
        // no actor has the id.
        for (int i = actors.length - 1; i >= 0; i--) {
            if (actors[i].id == id) {
                return i;
            }
        }
        return fallback;
    }

    /** The next free item index of the level. */
    public static int currentTick() {
        // Post-increment: the first call after a level loads returns 0.
        return ticket++;
    }

    /** Stem of the polygon table of the level. */
    public static String textFor(int sprite) {
        return SHAPES;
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
        // The product is taken in long to avoid overflow, and the division truncates. (5, 0, 10,
        // 0, 100) gives 50. t outside t0..t1 is not clamped: t = 20 gives 200.
        return t1 == t0 ? v1 : v0 + (int) ((long) (v1 - v0) * (t - t0) / (t1 - t0));
    }

    // ==========================================================================
    // Score, texts, effects
    // ==========================================================================

    public static void addScore(int points) {
        // bonusTimes[0] is the double bonus (sprite 1026). While it runs, 100 points score 200.
        score += bonusTimes[0] > 0 ? points << 1 : points;
    }

    /**
     * Shows a text from the pool and returns its slot: a moving text rises and fades, a still one
     * stays until hidden. A full pool reuses slot 0.
     */
    public static int addText(int bank, String text, int x, int y, boolean moving, int anchor) {
        // Takes the inactive slot with the highest index. When every slot is active, slot 0 is
        // overwritten.
        int slot = 0;
        for (int i = texts.length - 1; i >= 0; i--) {
            if (!texts[i].active) {
                slot = i;
                break;
            }
        }
        ToastMessage t = texts[slot];
        t.show(text, bank, x, y);
        // MIDP text anchors do not allow VCENTER, so it is swapped for BASELINE. VCENTER|HCENTER
        // (2|1) becomes BASELINE|HCENTER (64|1).
        t.anchor = (anchor & Graphics.VCENTER) != 0 ? anchor - Graphics.VCENTER | Graphics.BASELINE : anchor;
        if (moving) {
            t.start(0, 0);
            // A moving text lasts 1500 ms.
            t.duration = 1500;
        }
        return slot;
    }

    /**
     * Starts effect type at (x, y); it runs at most EFFECT_MILLIS, a sweep over the screen longer.
     * An item thawing (type 6) scatters the particles and texture of its last effect, each living
     * about EFFECT_MILLIS.
     */
    public static void spawnEffect(ParticleSystem effect, int type, int x, int y, int variant) {
        effect.baseLife = EFFECT_MILLIS;
        effect.init(x, y, variant, type, null);
        // Type 7 is the sweep over the screen and is given SWEEP_MILLIS (3000 ms); every other
        // type gets 600 ms.
        effect.setTimeLimit(type == 7 ? SWEEP_MILLIS : EFFECT_MILLIS);
    }

    /** The flush bonus: the fruit takes the colour of the creature that took it, where a kind has it. */
    public static void applyFlush(Actor a) {
        // kind is the position of the creature's colour (stats[1]) in the colours record, or -1.
        // At -1 no fruit changes, but the sound still plays.
        int kind = findIndexIn(a.stats[1], feedThreshold.length, feedThreshold);
        for (int i = others.length - 1; i >= 0; i--) {
            if (kind >= 0 && isFruit(others[i]) && others[i].stats[42] != kind) {
                others[i].transform(kind);
            }
        }
        playSound(15, 0);
    }

    /**
     * A collected bonus runs for a while: double points, or the insects flee (spray). Feed fills
     * every creature's charge, which wakes its ability; fresh thaws the fruit.
     */
    public static void startBonus(int sprite) {
        // sprite must be 1026 to 1032, or the index falls outside bonusTimes. 1031 (spray) is
        // index 5, 1027 (feed) is 1, 1029 (fresh) is 3.
        bonusTimes[sprite - 1026] = BONUS_MILLIS;
        if (sprite == 1031) {
            flags[5] = true;
        } else if (sprite == 1027) {
            for (int i = 0; i < actors.length; i++) {
                // 1024 is the charge value written as full.
                actors[i].stats[85] = 1024;
                actors[i].beginAction();
            }
            playSound(12, 0);
        } else if (sprite == 1029) {
            for (int i = others.length - 1; i >= 0; i--) {
                if (isFruit(others[i])) {
                    others[i].setDrifting(false);
                }
            }
            playSound(11, 0);
        }
    }

    /** True for an item to eat that is still on the board (not a bonus). */
    private static boolean isFruit(Actor a) {
        return a.actionType == 3 && !a.isDead() && a.state != 7;
    }

    /** Marks achievement index as earned in this level (group 1 = the achievement list). */
    public static void setLevelFlag(int group, int index) {
        // index must be 0 to 31: Java uses only the low five bits of a shift count, so 1 << 32
        // sets bit 0.
        levelFlags |= 1 << index;
    }

    /** Vibrates for millis when the profile allows it. */
    public static void pulse(int strength, int millis) {
        // Level.current must not be null here.
        if (Level.current.vibrationOn) {
            javax.microedition.lcdui.Display.getDisplay(Main.instance).vibrate(millis);
        }
    }

    // ==========================================================================
    // Screens
    // ==========================================================================

    /** Makes the pool of texts the level shows. */
    public static void initWorld() {
        // Must run before addText or stepWorld, since both walk the texts array.
        texts = new ToastMessage[TEXTS];
        for (int i = 0; i < TEXTS; i++) {
            texts[i] = new ToastMessage();
        }
        fontHeight = BitmapFont.getLineHeight(0);
        screenWidth = Screen.screenWidth;
    }

    /** Nothing to bring in line at start-up: the world is built when a level loads. */
    public static void syncState() {
    }

    /**
     * One frame of play. The cursor follows the pointer and the arrows; then the pointer and keys
     * become the creatures' play actions: a press or 5 reaches for the creature under the cursor
     * (and ends a path being drawn), dragging or an arrow draws its path, a tap without dragging
     * picks it up and a tap on a hole puts it down; the right soft key lets go. A tap on a unit
     * or wanderer hits it; any other tap while nothing is held is the creatures' own tap, which
     * opens the in-game menu; so does the left soft key. Then the other actors and the creatures
     * run their own code, time passes, and the level ends when every item is eaten or time is up.
     */
    public static void stepWorld() {
        // The raw key states are read once, because the lines below overwrite menuPressed and
        // okPressed for the actors that follow.
        boolean press = Input.menuPressed, drag = Input.backPressed, lift = Input.okPressed;
        // The left soft key opens the menu and skips the rest of the frame: no actor runs and no
        // time passes. It is ignored while the level ends.
        if (!quitting && Input.leftSoftPressed) {
            GameScreen.screenState = 10;
            GameMenu.openScreen(GameMenu.IN_GAME);
            return;
        }
        // Any press, drag or lift breaks the lock.
        if (press || drag || lift) {
            lockedTarget = null;
        }
        // The cursor runs first so that the others and the creatures see its new place this frame.
        player.update();
        // Something is held when the cursor is out of state 1 or a creature is in state 2 or has
        // stats[45] == 1.
        boolean holding = player.state != 1;
        for (int i = 0; i < actors.length; i++) {
            holding |= actors[i].state == 2 || actors[i].stats[45] == 1;
        }
        // A tap on a unit or wanderer is theirs: they run first and see it; the creatures do not.
        boolean onUnit = false;
        for (int i = others.length - 1; i >= 0; i--) {
            Actor a = others[i];
            // The tap counts as on a unit or wanderer when either one lies less than one tile from
            // the cursor on both axes.
            onUnit |= (a.actionType == 6 || a.actionType == 7) && Math.abs(a.posX - player.posX) < tileSize
                    && Math.abs(a.posY - player.posY) < tileSize;
        }
        Input.restart = !quitting && (press || lift || Input.firePressed);
        Input.escape = !quitting && Input.rightSoftPressed;
        // Read as drag || (lift && onUnit). Otherwise firePressed keeps its own value.
        Input.firePressed |= drag || lift && onUnit;
        // The press is consumed here, so no actor sees menuPressed this frame.
        Input.menuPressed = false;
        // The other actors see any lift, but not while the level ends.
        Input.okPressed = lift && !quitting;
        for (int i = 0; i < others.length; i++) {
            others[i].update();
        }
        // The creatures see the lift only as their own tap: nothing held, not over a unit or
        // wanderer, and the level not ending.
        Input.okPressed = lift && !holding && !onUnit && !quitting;
        for (int i = 0; i < actors.length; i++) {
            actors[i].update();
        }
        for (int i = texts.length - 1; i >= 0; i--) {
            texts[i].update(TICK);
        }
        // restart and escape last one frame only.
        Input.restart = Input.escape = false;

        elapsedTime += TICK;
        // Advances one frame every 200 ms, which is 5 ticks. At 1000 ms with 4 frames, frame 1
        // shows. AnimatedSprite.getFrameCount(1033) must not be 0.
        blinkFrame = elapsedTime / 200 % AnimatedSprite.getFrameCount(1033);
        for (int i = 0; i < bonusTimes.length; i++) {
            // Only running bonuses count down. On expiry the bonus sprite 1026+i leaves the item
            // bar.
            if (bonusTimes[i] > 0 && (bonusTimes[i] -= TICK) <= 0) {
                hosts[0].removeItem(1026 + i);
                // The spray over, the insects come back.
                flags[5] &= i != 5;
            }
        }
        if (!quitting) {
            timeUsed += TICK;
            // Both conditions are checked each tick. If the last item is eaten on the tick the
            // time runs out, the level still counts as won.
            if (eaten >= itemCount || timeUsed >= timeLimit) {
                won = eaten >= itemCount;
                quitting = true;
                isRemovalCompleted = true;
                endTimer = END_MILLIS;
                playSound(won ? 33 : 29, 0);
            }
        } else if ((endTimer -= TICK) <= 0) {
            finishLevel();
        }
    }

    /** Draws the level: the board, every actor by layer, the texts, the score and time, the cursor. */
    public static void drawWorld(Graphics g) {
        int w = Screen.screenWidth;
        g.setClip(0, 0, w, Screen.screenHeight);
        g.setColor(0x203018);
        g.fillRect(0, 0, w, Screen.screenHeight);
        g.setColor(0x304828);
        // The fill reaches one tile below the map's last row, since Screen.maxY is the map's
        // bottom pixel.
        g.fillRect(mapOrigin.x, mapOrigin.y, mapWidth, Screen.maxY - mapOrigin.y + tileSize);
        for (int layer = 0; layer < 4; layer++) {
            for (int i = 0; i < others.length; i++) {
                // The item bar (actionType 11) is left out here and painted at the end, above the
                // markers.
                if (others[i].actionType != 11) {
                    others[i].paintState(g, layer);
                }
            }
            // Creatures paint only in layer 1, above the others' layers 0 and 1 and below layers 2
            // and 3.
            if (layer == 1) {
                for (int i = 0; i < actors.length; i++) {
                    actors[i].paintState(g, layer);
                }
            }
        }
        for (int i = 0; i < others.length; i++) {
            others[i].paintMarker(g);
        }
        hosts[0].paintState(g, 0);
        if (particles.active) {
            particles.render(g);
        }
        for (int i = texts.length - 1; i >= 0; i--) {
            texts[i].draw(g);
        }
        BitmapFont.drawString(g, 0, MathUtil.getProperty("SCORE") + " " + score, 4, 2, Graphics.TOP | Graphics.LEFT);
        // Time left in whole seconds, truncated and never below 0: 47500 ms left shows 47.
        BitmapFont.drawString(g, 0, eaten + "/" + itemCount + "  " + Math.max(0, timeLimit - timeUsed) / 1000,
                w - 4, 2, Graphics.TOP | Graphics.RIGHT);
        // The cursor is painted last, on top of everything.
        player.paintState(g, 0);
    }

    /**
     * Draws the level map: one row per continent with a box per level; open levels are light,
     * closed ones dark, and the chosen one is framed.
     */
    public static void drawOverlay(Graphics g) {
        int w = Screen.screenWidth;
        // Each box is row-4 pixels wide with a pitch of row. levelAt must use the same layout.
        int row = BitmapFont.getLineHeight(0) + 8;
        g.setClip(0, 0, w, Screen.screenHeight);
        g.setColor(0x102030);
        g.fillRect(0, 0, w, Screen.screenHeight);
        int index = 0;
        int y = Screen.textYOffset;
        for (int c = 0; c < GameConstants.levelCounts.length; c++) {
            BitmapFont.drawString(g, 0, MathUtil.getProperty(GameConstants.continentKeys[c]), 6, y + 4, Graphics.TOP | Graphics.LEFT);
            for (int l = 0; l < GameConstants.levelCounts[c]; l++, index++) {
                // The boxes of a continent start at the screen's horizontal centre.
                int x = (w >> 1) + l * row;
                // The fill shows whether a level is won (value above 2), open, or closed.
                g.setColor(isOpen(index) ? (Level.current.grid[index][0].value > 2 ? 0x40A040 : 0xC0C060) : 0x404040);
                g.fillRect(x, y, row - 4, row - 4);
                // + binds tighter than >>, so this is (row-4) >> 1, the box's centre.
                BitmapFont.drawString(g, 0, "" + (l + 1), x + (row - 4 >> 1), y + 2, Graphics.TOP | Graphics.HCENTER);
                if (index == selectedIndex) {
                    g.setColor(0xFFFFFF);
                    // The frame lies 2 pixels outside the row-4 box.
                    g.drawRect(x - 2, y - 2, row, row);
                }
            }
            y += row;
        }
    }

    /** Map index of the level box at (x, y), -1 for none; the boxes are laid out as drawOverlay draws them. */
    static int levelAt(int x, int y) {
        int row = BitmapFont.getLineHeight(0) + 8;
        int c = (y - Screen.textYOffset) / row;
        int l = (x - (Screen.screenWidth >> 1)) / row;
        // Division truncates toward zero, so these explicit checks keep points above or left of
        // the grid out. The 4-pixel gap after a box still counts as that box.
        if (y < Screen.textYOffset || x < Screen.screenWidth >> 1 || c >= GameConstants.levelCounts.length
                || l >= GameConstants.levelCounts[c]) {
            return -1;
        }
        return levelNumber(c, l);
    }

    /** Number of levels on the map. */
    static int levelTotal() {
        // Summing every continent's count gives the total number of levels.
        return levelNumber(GameConstants.levelCounts.length, 0);
    }

    /** Map index of level sub (from 0) of a continent. */
    static int levelNumber(int continent, int sub) {
        for (int c = 0; c < continent; c++) {
            sub += GameConstants.levelCounts[c];
        }
        return sub;
    }

    /** Continent of a map index. */
    static int continentOf(int index) {
        int c = 0;
        // index must be below levelTotal(), or the loop reads past levelCounts. With counts {5,
        // 6}, index 7 gives continent 1.
        while (index >= GameConstants.levelCounts[c]) {
            index -= GameConstants.levelCounts[c++];
        }
        return c;
    }

    /** True when the current profile has opened the level: its map value is 2, or 3 once won. */
    static boolean isOpen(int index) {
        // Map values: 1 closed, 2 open, 3 won.
        return Level.current.grid[index][0].value >= 2;
    }

    /** The finished level behind the achievement screen. */
    public static void drawHud(Graphics g) {
        drawWorld(g);
    }

    public static void drawMenuLayer(Graphics g) {
    }

    public static void stepMenu() {
    }

    /**
     * Ends the level once: a won level is marked won (map value 3) and opens the next one (1 to 2),
     * the earned achievements are kept, the profile is saved and the results are shown. Safe to
     * call again.
     */
    public static void finishLevel() {
        if (finished) {
            return;
        }
        // Set before any work, so a call made while finishing returns at once.
        finished = true;
        // levelIndex and levelSub must hold the played level, both counted from 0.
        int index = levelNumber(levelIndex, levelSub);
        Level p = Level.current;
        if (won) {
            p.grid[index][0].set(3);
            // The next level opens only while it is closed (1). An open or won next level is left
            // as it is, and the last level has no next level.
            if (index + 1 < levelTotal() && p.grid[index + 1][0].value == 1) {
                p.grid[index + 1][0].set(2);
            }
            // grid[index][1] keeps the best score of this level.
            p.grid[index][1].set(Math.max(p.grid[index][1].value, score));
            spawnEffect(particles, 12, Screen.screenWidth >> 1, Screen.screenHeight >> 1, 0);
            particles.start();
        }
        // The profile's total grows whether or not the level was won.
        p.score += score;
        p.triples[0].set(score);
        // Achievement counts: total score for the three money tiers, the most items eaten in one
        // level and all items eaten; flags set during the level earn the others.
        int[] v = p.values;
        v[1] = v[2] = v[3] = p.score;
        v[6] = Math.max(v[6], eaten);
        v[7] += eaten;
        newAchievements = 0;
        for (int i = 0; i < GameConstants.levelLimits.length; i++) {
            // Achievement i is new when it is neither unsent nor synced already, and it was either
            // flagged this level or its limit was reached. A limit of 0 means only the flag earns
            // it. At most 32 fit in newAchievements.
            if (p.unsentAchievements[i] == 0 && p.syncedAchievements[i] == 0 && ((levelFlags >> i & 1) != 0
                    || GameConstants.levelLimits[i] > 0 && v[i] >= GameConstants.levelLimits[i])) {
                p.unsentAchievements[i] = 1;
                newAchievements |= 1 << i;
            }
        }
        // The profile is saved before the results screen opens.
        Level.save();
        GameScreen.setScreenState(7);
        GameMenu.openScreen(GameMenu.RESULTS);
    }

    /** The map needs no level: drop it. */
    public static void clearCaches() {
        // Drops the level only while one is loaded.
        if (activeBoards != null) {
            setLoading(true);
        }
    }

    /**
     * Loads level (from 1) of a continent from /levelC_L.txt while the loading bar fills, builds
     * its actors and opens its intro dialog. The file holds one record a line (numbers in pixels):
     * tile size; map origin and size; time in ms; the item sprite of each kind and, in colours,
     * the colour of each kind; the item bar's box; creatures (kind, colour, hole corner), free
     * holes, items (kind, tile corner), bonuses (variant, tile corner), units (sprite, centre,
     * boundary: 4 walks, 2 also freezes fruit), wanderers (corner), obstacles (sprite, tile
     * corner) and, where fruit freezes, freeze (its time in ms).
     */
    public static void loadLevel(String name, int continent, int level) {
        // The old level is dropped first, so loaded stays false while loading.
        setLoading(true);
        // Continent 2, level 3 reads "/level2_3.txt". A missing record kind is an empty Vector,
        // and number() on it throws.
        Vector[] records = readLevel("/level" + continent + "_" + level + ".txt");
        progress(20);
        for (int i = 0; i < LEVEL_SETS.length; i++) {
            loadSet(LEVEL_SETS[i]);
        }
        for (int i = 0; i < records[CREATURE].size(); i++) {
            // A creature's set is its kind shifted right by 10: a kind of 5120 loads set 5.
            loadSet(number(records, CREATURE, i)[0] >> 10);
        }
        Actor.loadData(SHAPES);
        progress(50);

        // map holds x, y, width and height in pixels.
        int[] map = number(records, MAP, 0);
        tileSize = number(records, TILE, 0)[0];
        timeLimit = number(records, TIME, 0)[0];
        mapOrigin.set(map[0], map[1]);
        mapWidth = map[2];
        mapLimit = map[0];
        mapInfo.top = map[1];
        minBound.set(map[0], map[1]);
        // maxBound is the top-left of the last tile. Origin (0,32), size 320x256 and tile 32 give
        // (288,256).
        maxBound.set(map[0] + map[2] - tileSize, map[1] + map[3] - tileSize);
        Screen.maxX = map[0] + map[2] - 1;
        Screen.maxY = map[1] + map[3] - 1;
        mirrored = true;
        // Rows are height / tile and columns width / tile, rounded down.
        actorGrid = new Actor[map[3] / tileSize][map[2] / tileSize];
        cellPixelSize = tileSize - 1;
        viewWidth = Screen.screenWidth;
        viewHeight = Screen.screenHeight;
        viewX = viewY = 0;
        viewSize = tileSize << 1;
        // The grid reaches one tile beyond the map's right and bottom edges.
        Constants.initGrid(0, 0, map[0] + map[2] + tileSize, map[1] + map[3] + tileSize, tileSize);

        // Creatures, each in its hole, and the free holes.
        int n = records[CREATURE].size();
        actors = new Actor[n];
        Actor[] holes = new Actor[n + records[HOLE].size()];
        for (int i = 0; i < holes.length; i++) {
            // The first n holes belong to the creatures in order, so hole i is creature i's hole.
            // Its corner is always the record's last two numbers.
            int[] r = i < n ? number(records, CREATURE, i) : number(records, HOLE, i - n);
            int x = r[r.length - 2], y = r[r.length - 1];
            holes[i] = new Actor(HOLE_SPRITE, x, y, tileSize, tileSize, 0, 8);
            if (i < n) {
                actors[i] = new Actor(37888, x, y, tileSize, tileSize, r[1], 7);
                actors[i].initialize(r[0], 1, 0, 0);
            }
        }
        paths = new SplinePath[n];
        pathLists = new PointList[n];
        slotQueues = new Queue[n];
        groupQueues = new Queue[n];
        indexTable = new int[n][SLOTS];
        progressTable = new int[n][SLOTS];
        doneFlags = new boolean[n][SLOTS];
        slotValues = new int[n];
        baseOffsets = new int[n];
        distances = new int[n];
        areas = new Area[n];
        for (int i = 0; i < n; i++) {
            paths[i] = new SplinePath();
            pathLists[i] = new PointList();
            slotQueues[i] = new Queue();
            groupQueues[i] = new Queue();
            // Creatures are staggered APPEAR_MILLIS apart: 0, 500, 1000 ms and so on.
            slotValues[i] = i * APPEAR_MILLIS;
            baseOffsets[i] = SEGMENT_SPRITE;
            areas[i] = new Area();
            areas[i].spawnPoints = new PointSet();
            // The spawn point is the creature's own hole, which relies on hole i belonging to
            // creature i.
            areas[i].spawnPoints.items = new Point[] {new Point(holes[i].posX, holes[i].posY)};
            areas[i].spawnPoints.count = 1;
        }
        metrics = new int[] {0, 10, 0, 0, 4};
        zoneEdges = BaseConstants.stepSizes;
        stepOffsets = new int[] {12, 11, 9, 7, 6, 4};
        stackMetrics = BaseConstants.stepSizes;
        flags = new boolean[6];
        player = new Actor(1034, 0, 0, tileSize, tileSize, 0, -1);
        player.initState();
        for (int i = 0; i < holes.length; i++) {
            holes[i].initState();
        }
        for (int i = 0; i < n; i++) {
            actors[i].initState();
        }
        blockers = holes;
        progress(70);

        // The holes, the item bar, the items, the units and the wanderers.
        others = holes;
        int[] bar = number(records, BAR, 0);
        // The bar record gives x, y, width and height.
        hosts = new Actor[] {new Actor(-1, bar[0], bar[1], bar[2], bar[3], 0, 11)};
        hosts[0].initState();
        addActor(hosts[0]);
        // The kinds record gives the item sprite of each kind, and its length is the number of
        // kinds.
        parameters = number(records, KINDS, 0);
        int kinds = parameters.length;
        feedThreshold = number(records, COLOUR, 0);
        numOfBallsAI = new int[kinds];
        defaultFrames = new int[kinds << 1];
        for (int k = 0; k < defaultFrames.length; k++) {
            // Two shapes per kind: 3 kinds use 600 to 605.
            defaultFrames[k] = ITEM_SHAPES + k;
        }
        // Items to eat, then bonuses (kind 0 turned into a bonus of the given variant).
        itemCount = records[ITEM].size();
        // Items to eat come first and bonuses after; i < itemCount marks an item.
        int all = itemCount + records[BONUS].size();
        ticket = 0;
        ballQueue = new Queue[all];
        slotProgress = new int[all][25];
        shiftedKinds = new int[all][kinds];
        hitFlags = new boolean[all][n];
        visitFlags = new boolean[all][n];
        shadowFrame = SHADOW_SPRITE;
        for (int i = 0; i < all; i++) {
            int[] r = i < itemCount ? number(records, ITEM, i) : number(records, BONUS, i - itemCount);
            ballQueue[i] = new Queue();
            // A bonus starts from kind 0's sprite, and setVariant then turns it into the bonus.
            Actor item = new Actor(parameters[i < itemCount ? r[0] : 0], r[1], r[2], tileSize, tileSize, 0, -1);
            item.initState();
            if (i < itemCount) {
                item.setMode(r[0], false, false);
                // An item's kind r[0] must be below the number of kinds.
                numOfBallsAI[r[0]]++;
            } else {
                item.setVariant(r[0]);
            }
            // Items and bonuses must lie inside the map, or the grid index is out of range.
            actorGrid[(r[2] - map[1]) / tileSize][(r[1] - map[0]) / tileSize] = item;
        }
        Actor[] units = new Actor[records[UNIT].size() + records[WANDERER].size()];
        busyQueues = new Queue[records[UNIT].size()];
        for (int i = 0; i < units.length; i++) {
            if (i < busyQueues.length) {
                int[] r = number(records, UNIT, i);
                units[i] = new Actor(r[0], r[1], r[2], 0, 0, 0, r[3]);
                units[i].initState();
                // A unit's stats[23] is its index into busyQueues, which registerActor uses.
                units[i].stats[23] = i;
                busyQueues[i] = new Queue();
            } else {
                int[] r = number(records, WANDERER, i - busyQueues.length);
                // A wanderer record gives only its corner.
                units[i] = new Actor(7168, r[0], r[1], 0, 0, 0, 3);
                units[i].initState();
            }
            addActor(units[i]);
        }
        for (int i = 0; i < records[OBSTACLE].size(); i++) {
            int[] r = number(records, OBSTACLE, i);
            Actor obstacle = new Actor(r[0], r[1], r[2], tileSize, tileSize, 0, OBSTACLE_SHAPE);
            obstacle.initState();
            addActor(obstacle);
        }
        // Fruit freezes in a level with a freeze record (its time in ms); the freezing bugs act
        // there only, and the fruit shows how far it has frozen.
        isLQRemoval = spawnAllowed = showIndicators = records[FREEZE].size() > 0;
        lqSpeed = isLQRemoval ? number(records, FREEZE, 0)[0] : 1;
        // The creatures come first, then the units and then the wanderers.
        altActors = new Actor[n + units.length];
        System.arraycopy(actors, 0, altActors, 0, n);
        System.arraycopy(units, 0, altActors, n, units.length);

        focus = lockedTarget = null;
        elapsedTime = timeUsed = score = eaten = levelFlags = 0;
        bonusTimes = new int[7];
        lifePenalty = EATING_SPEED;
        refresh = true;
        quitting = finished = won = isRemovalCompleted = false;
        loaded = true;
        // Set near the end, so activeBoards is non-null only once the level is built.
        activeBoards = actors;
        progress(100);
        isBonus = true;
        // A restart starts at once; a first start shows the intro until it is closed.
        if (!gameOver) {
            GameMenu.openScreen(GameMenu.INTRO);
        }
    }

    /**
     * Loads an animation set once. The sets drawn in a creature's colour (its ability, the hole and
     * item marks, its head) get a picture per colour: the colours of the effects' set 10, which
     * the level files' colours are.
     */
    private static void loadSet(int set) {
        if (AnimatedSprite.cellData[set] == null) {
            // Only sets 2, 29 and 38 get the per-colour palettes of set 10. Each set loads once,
            // while its cellData entry is null.
            AnimatedSprite.loadSet("/anims", set, set == 2 || set == 29 || set == 38 ? AnimatedSprite.paletteTables[10] : null);
        }
    }

    /** Drops the loaded level; the next state-5 frame loads it again. */
    public static void setLoading(boolean drop) {
        activeBoards = null;
        loaded = false;
    }

    /** The records of a level file, by kind. */
    private static Vector[] readLevel(String path) {
        // Every record kind gets a Vector, empty when the file has no such line.
        Vector[] records = new Vector[RECORDS.length];
        for (int i = 0; i < records.length; i++) {
            records[i] = new Vector();
        }
        try {
            DataInputStream in = new DataInputStream(Main.readResource(path));
            for (String line = MathUtil.readLine(in, true); line != null; line = MathUtil.readLine(in, true)) {
                // Words are split on single spaces. A line whose first word is not in RECORDS is
                // skipped.
                String[] words = MathUtil.split(line.trim(), ' ');
                for (int i = 0; i < RECORDS.length; i++) {
                    if (RECORDS[i].equals(words[0])) {
                        int[] values = new int[words.length - 1];
                        for (int j = 0; j < values.length; j++) {
                            values[j] = Integer.parseInt(words[j + 1]);
                        }
                        records[i].addElement(values);
                    }
                }
            }
            in.close();
        } catch (IOException ex) {
        }
        return records;
    }

    /** The numbers of the index-th record of a kind. */
    private static int[] number(Vector[] records, int kind, int index) {
        return (int[]) records[kind].elementAt(index);
    }

    /** Shows the loading bar at percent. */
    private static void progress(int percent) {
        GameScreen.progress = percent;
        // Repaints now, so the bar moves while the load blocks.
        Main.canvas.refresh();
    }

    /** Builds the map again: the newest open level is chosen. */
    public static void resetLevel() {
        reset();
        // Searching from the end chooses the open (2) level with the highest index. If no level is
        // open, selectedIndex stays 0 as reset() left it.
        for (int i = levelTotal() - 1; i >= 0; i--) {
            if (Level.current.grid[i][0].value == 2) {
                selectedIndex = i;
                break;
            }
        }
        setStage(1);
    }

    /** Drops the loaded level and the map choice. */
    public static void reset() {
        setLoading(true);
        selectedIndex = 0;
    }

    /** Map stage: 1 once the map shows with a chosen level, which ends the map's loading bar. */
    public static void setStage(int value) {
        GameScreen.transitionMode = -1;
    }

    /** Time limit of the effect shown over the results. */
    public static void setTimeLimit(int millis) {
        particles.setTimeLimit(millis);
    }
}
