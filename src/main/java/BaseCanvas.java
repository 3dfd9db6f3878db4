import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas under {@link Screen}: paint hands on to {@link #render(Graphics)}, and the
 * canvas size is published to {@link Screen} before {@link Input} and {@link Actor} read it.
 */
public abstract class BaseCanvas extends GameCanvas {

    protected BaseCanvas() {
        setFullScreenMode(true);
        Screen.lastWidth = Screen.width = getWidth();
        Screen.lastHeight = Screen.height = getHeight();
    }

    protected final void paint(Graphics g) {
        render(g);
    }

    public abstract void render(Graphics g);
}
