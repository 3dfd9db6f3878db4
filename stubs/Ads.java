/**
 * Stand-in for the banner ad service (an outside ad service that is not rebuilt here). Starting
 * it reserves the banner strip at the bottom of the screen for good: the game's height, and the
 * height setScreenState(1) gives back, both lose the strip. The strip stays empty: no ad content
 * is shown.
 */
public final class Ads {

    /** Height in pixels of the reserved banner strip. */
    public static final int BANNER_HEIGHT = 50;

    public static void start() {
        Screen.screenHeight = Screen.baseHeight = Screen.lastHeight - BANNER_HEIGHT;
    }
}
