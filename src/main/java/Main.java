/*
 * Serves as the MIDlet entry point: it either hands a configuration table to
 * VservManager.showAtStart or starts the game, and it runs the game loop on its own thread.
 * startApp defers to startMainApp once VservManager.startMainApp is set. startMainApp builds the
 * Screen canvas, the GameScreen engine and the loop thread once, and resumes the game on every
 * call. run() drives GameScreen.update and canvas.flushFrame at about 50 ms per frame until
 * Main.running turns false, then shuts the engine down and calls destroyApp. The static instance
 * field, set in constructorMainApp, is what readResource and setScreen rely on.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet implements Runnable {

    public static boolean running = false;
    public static Main instance;
    public static GameScreen engine;
    public static Thread gameThread;
    public static Screen canvas;
    private static long lastTime;
    private static boolean firstStart = true;
    public int initState;
    private static int frameCounter = 0;
    public static String exitUrl = null;
    private long sleepMillis;

    static Hashtable configHashTable;
    static MIDlet vservMidlet;
    static boolean isStartInstanceRunning, isEndInstanceRunning;
    
    /**
     * A null argument gives false. Any other object goes to GameScreen.registerKey, and if that
     * throws, the inherited equals decides.
     */
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else {
            try {
                return GameScreen.registerKey(obj);
            } catch (Exception e) {             
                return super.equals(obj);
            }
        }
    }

    protected void startApp() {
        if (VservManager.startMainApp) {
            startMainApp();
        } else {
            // isStartInstanceRunning is only ever set to true in this class, so the start
            // configuration is built and shown at most once per run.
            if (isStartInstanceRunning) return;
            isStartInstanceRunning = true;
            configHashTable = new Hashtable();
            configHashTable.put("staticAdOnlyOnFailure", "false");
            configHashTable.put("staticAdTemplate", "staticAd_start.txt");
            configHashTable.put("zoneId", "YOUR_ZONE_ID");
            configHashTable.put("viewMandatory", "true");
            configHashTable.put("staticAdPosition", "0");
            configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
            configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
            configHashTable.put("showAds", "true");
            new VservManager(this, configHashTable).showAtStart();
        }
    }

    /**
     * Depends on instance having been set by constructorMainApp; a missing resource gives null, as
     * getResourceAsStream does.
     */
    public static final InputStream readResource(String filePath) {
        return instance.getClass().getResourceAsStream(filePath);
    }

    protected final void startMainApp() {
        // firstStart is cleared before anything is built, so a failed setup is not retried on
        // later calls.
        if (firstStart) {
            try {
                firstStart = false;
                canvas = new Screen();
                canvas.getWidth();
                canvas.getHeight();
                engine = new GameScreen();
                gameThread = new Thread(this);
                gameThread.start();
                Display.getDisplay(this).setCurrent(canvas);
            } catch (Exception ex) {
            }
        }
        // Runs on every call, including the first, so returning from a pause resumes the game.
        GameScreen.resume();
    }

    protected final void pauseMainApp() {
        GameScreen.pause();
    }

    /**
     * The end configuration is handed to VservManager.showAtEnd at most once, guarded by
     * isEndInstanceRunning; run() reaches this path through destroyApp(false) after its loop ends.
     */
    protected final void destroyApp(boolean unconditional) {
        GameScreen.clearMainRef(null);
        World.pauseFor(unconditional ? 5 : 10);
        try {
            vservMidlet = this;
            if (isEndInstanceRunning) return;
            isEndInstanceRunning = true;
            configHashTable = new Hashtable();
            configHashTable.put("staticAdOnlyOnFailure", "false");
            configHashTable.put("zoneId", "YOUR_ZONE_ID");
            configHashTable.put("viewMandatory", "true");
            configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
            configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
            configHashTable.put("staticAdPosition", "0");
            configHashTable.put("staticAdTemplate", "staticAd_end.txt");
            configHashTable.put("showAds", "true");
            new VservManager(vservMidlet, configHashTable).showAtEnd();
        } catch (Exception ex) { }
    }

    /**
     * Passing null switches back to the game canvas.
     */
    public static void setScreen(Displayable nextDisplay) {
        if (nextDisplay == null) Display.getDisplay(instance).setCurrent(canvas);
        else Display.getDisplay(instance).setCurrent(nextDisplay);
    }

    /**
     * Game loop body of gameThread. A failing engine.init is printed and the loop starts anyway,
     * and any Throwable inside the loop ends it but still reaches the shutdown steps below.
     */
    public final void run() {
        try { engine.init();
        } catch (Exception e) { e.printStackTrace(); }
        
        Main.lastTime = System.currentTimeMillis();
        Main.running = true;
        
        try {
        while (Main.running) {
            // Queued music waits until the engine is not busy, then counts one frame per
            // iteration; at zero it plays once and clears the flag.
            if (World.pendingFlag && !GameScreen.busy && GameScreen.corbyMode) {
                if (World.countdown == 0) {
                    if (GameScreen.soundPlayer != null) {
                        GameScreen.soundPlayer.play(GameScreen.pendingMusic, -1);
                    }
                    World.pendingFlag = false;
                } else if (World.countdown > 0) {
                    World.countdown--;
                }
            }
            GameScreen.update();
            // Re-checked after update so that a stop requested during the frame skips drawing and
            // sleeping.
            if (!Main.running) {
                break;
            }
            Thread.yield();

            canvas.flushFrame();

            if (GameScreen.levelStarting && MathUtil.clampMin( Point.angleTable[4], 1) <= 0) {
                Level.save();
                GameScreen.levelStarting = false;
            }
            World.inputReady = false;
            // aim for roughly 50 ms per frame, but never sleep less than 3 ms
            sleepMillis = 50L - (System.currentTimeMillis() - lastTime);
            // Example: a frame that took 20 ms sleeps 30 ms; one that took 60 ms gives -10, which
            // is raised to 3.
            if (sleepMillis < 3L) {
                sleepMillis = 3L;
            }

            // The action waits 80 loop iterations, about 4 s at the 50 ms target. Without syncing
            // it stops audio and clears the main reference; with syncing it saves and resolves the
            // result.
            if (GameMenu.menuAction == 41 || GameMenu.syncing && GameMenu.transferring) {
                if (frameCounter >= 80) {

                    if (!GameMenu.syncing) {
                        Audio.stopAll();
                        GameScreen.clearMainRef(null);
                    } else {
                        Audio.stopAll();
                        Level.save();
                        GameMenu.syncing = false;
                        GameScreen.resolveResult();

                        if (GameScreen.screenState == 7) {
                            // Searches the grid rows from the last index down and selects the
                            // first row whose first cell has value 2.
                            for (int i = Level.current.grid.length - 1; i >= 0; i--) {
                                if (Level.current.grid[i][0].value == 2) {
                                    GameScreen.setScreenState(6);
                                    GameMenu.reset();
                                    World.reset();
                                    World.selectedIndex = i;
                                    World.setStage(1);
                                    break;
                                }
                            }
                        } 
                    }
                    frameCounter = 0;
                    GameMenu.transferring = false;
                } else {
                    frameCounter++;
                }
            }
            try {
                // Halving the sleep makes the loop run faster while this flag is set; flipScreen
                // overrides both with a fixed 100 ms.
                if (GameScreen.otherTransform) {
                    sleepMillis = sleepMillis / 2L;
                }
                if (GameScreen.flipScreen) {
                    Thread.sleep(100L);
                } else {
                    Thread.sleep(sleepMillis);
                }
            } catch (InterruptedException ex) { }
            // lastTime was set at the end of the previous iteration, so this measures one whole
            // iteration; a gap over 4 s on screen state 2 pauses the game.
            if (GameScreen.d600Timeout && System.currentTimeMillis() - lastTime > 4000L
                    && GameScreen.screenState == 2) {
                GameScreen.pause();
            }
            // Taken after the sleep, so the next frame's sleep calculation counts only update and
            // drawing time.
            lastTime = System.currentTimeMillis();
        }
        } catch (Throwable t) {t.printStackTrace(); 
        }

        if (engine != null) {
            GameScreen.shutdown();
        }
        System.gc();
        Main.gameThread = null;
        System.gc();
        if (Main.exitUrl != null) {
            GameScreen.openPlatformUrl(Main.exitUrl);
        }
        // Ends the application path through destroyApp once the loop has stopped and any exit URL
        // has been opened.
        destroyApp(false);
    }

    /**
     * Lifecycle pauses are ignored until the main app has been started.
     */
    protected final void pauseApp() {
        if (!VservManager.startMainApp) return;
        pauseMainApp();
    }
 
    /**
     * Must run before readResource or setScreen, which use instance. GameScreen.cachedBytes has to
     * hold a byte[] here; it is replaced by a String decoded with the platform default charset.
     */
    public void constructorMainApp() {
        initState = 1;
        instance = this;
        GameScreen.cachedBytes = new String((byte[]) GameScreen.cachedBytes);
    }
}
