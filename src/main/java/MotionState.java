/**
 * Motion record of one particle or floating text. Positions and velocities are in 10-bit fixed
 * point (velocity in pixels per second x 1024); times are milliseconds.
 */
public final class MotionState {
    public int x;
    public int y;
    public int vx;
    /**
     * Example: vx = 2048 moves two pixels per second, and x = 5120 is pixel 5.
     */
    public int vy;
    /** Time since launch. */
    public int age;
    /** Lifetime. */
    public int life;
    /** Current animation frame. */
    public int frame;
    /** First animation frame (types 5 and 8: bounce floor offset in pixels). */
    public int baseFrame;
    /** Palette slot passed to AnimatedSprite.drawFrame. */
    public int paletteIndex;
    /** Animation index (set << 10 | entry). */
    public int textureId;
    /** Bounce floor (fixed point). */
    public int limitY;
    /** Slot in use. */
    public boolean alive;
    public int flag;
    /** Frame argument of BitmapFont.drawStringFrame. */
    public int phase;
    public int timer;
}
