import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the Vserv ad SDK (an outside ad service that is not rebuilt here). It shows a
 * blank ad screen with no ad content for a moment, then hands over: at start to the game
 * ({@link Main#constructorMainApp()} and {@link Main#startMainApp()}), at the end by ending the
 * MIDlet.
 */
public final class VservManager {

    /** True once the start ad has handed over to the game. */
    public static boolean startMainApp;

    private static final long SHOW_MILLIS = 1500L;

    private final MIDlet midlet;

    public VservManager(MIDlet midlet, Hashtable config) {
        this.midlet = midlet;
    }

    /** Shows the start ad screen, then starts the game. */
    public void showAtStart() {
        show(new Runnable() {
            public void run() {
                startMainApp = true;
                ((Main) midlet).constructorMainApp();
                ((Main) midlet).startMainApp();
            }
        });
    }

    /** Shows the end ad screen, then ends the MIDlet. */
    public void showAtEnd() {
        show(new Runnable() {
            public void run() {
                midlet.notifyDestroyed();
            }
        });
    }

    private void show(final Runnable then) {
        Display.getDisplay(midlet).setCurrent(new Canvas() {
            protected void paint(Graphics g) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        });
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(SHOW_MILLIS);
                } catch (InterruptedException ex) {
                }
                then.run();
            }
        }.start();
    }
}
