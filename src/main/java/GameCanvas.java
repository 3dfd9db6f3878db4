import javax.microedition.lcdui.Canvas;

/**
 * The canvas the game loop drives: {@link #refresh()} repaints and waits until the paint has run,
 * {@link #flushFrame()} shows the frame just updated.
 */
public abstract class GameCanvas extends Canvas {

    /** Repaints now and returns once paint has run. */
    public final void refresh() {
        repaint();
        // Blocks until the pending paint has run, so the frame is drawn before the loop goes on.
        serviceRepaints();
    }

    /** Shows the current frame; called once per loop. */
    public final void flushFrame() {
        // Same as refresh: each loop waits for its frame to be painted.
        refresh();
    }
}
