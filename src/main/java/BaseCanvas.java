import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas under {@link Screen}: paint hands on to {@link #render(Graphics)}, and the
 * canvas size is published to {@link Screen} before {@link Actor} reads it.
 */
public abstract class BaseCanvas extends GameCanvas {

    protected BaseCanvas() {
        // Full-screen mode is set before the size is read, so width and height cover the whole
        // screen.
        setFullScreenMode(true);
        Screen.width = getWidth();
        Screen.height = getHeight();
    }

    protected final void paint(Graphics g) {
        render(g);
    }

    public abstract void render(Graphics g);
}
