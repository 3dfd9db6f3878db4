import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Plays the game's sounds through MMAPI: one player for the looping music and one for effects.
 * A sound id indexes the path table handed in; an empty path or a missing file plays nothing.
 */
public final class SoundPlayer {

    /** Device sound modes chosen by the ZTE_SOUND and CORBY settings; every mode plays WAV here. */
    public static final int MODE_ZTE = 1;
    public static final int MODE_CORBY = 2;

    private final String[] paths;
    private Player music;
    private Player effect;

    public SoundPlayer(MIDlet midlet, String type, String[] paths, int mode, boolean preload) {
        this.paths = paths;
    }

    /** Device hint from the SMPRIOR setting; MicroEmulator's MMAPI has no priorities to set. */
    public void setPriority(String priority) {
    }

    /** Plays sound id once. */
    public void play(int id) {
        play(id, 0);
    }

    /** Plays sound id; a loop of -1 plays it as music until stopped or replaced. */
    public void play(int id, int loop) {
        // An id outside the table or with an empty path plays nothing. A listed path must not be
        // null.
        if (id < 0 || id >= paths.length || paths[id].length() == 0) {
            return;
        }
        // Each call opens a new player. If the file cannot be opened or realized, nothing plays
        // and the current players keep playing.
        Player p = open(paths[id]);
        if (p == null) {
            return;
        }
        try {
            // Music replaces only the previous music, and an effect replaces only the previous
            // effect, so music and one effect can sound together.
            if (loop < 0) {
                close(music);
                music = p;
                // -1 is the MMAPI loop count for repeating without end.
                p.setLoopCount(-1);
            } else {
                close(effect);
                effect = p;
            }
            p.start();
        } catch (Exception ex) {
            // A player that fails to start is closed here. Its field still refers to it, and a
            // later close of it is caught in close().
            close(p);
        }
    }

    /** Stops and frees both players. */
    public void stop() {
        close(music);
        close(effect);
        // Clearing the fields stops the next play from closing these players a second time.
        music = effect = null;
    }

    /** A system property of the device, or def when it has none. */
    public static String getSetting(String name, String def) {
        // System.getProperty gives null for a name the device does not define, and def is returned
        // then.
        String value = System.getProperty(name);
        return value != null ? value : def;
    }

    private static Player open(String path) {
        try {
            // The table holds names without an extension; ".wav" is added here.
            InputStream in = Main.readResource(path + ".wav");
            if (in == null) {
                return null;
            }
            Player p = Manager.createPlayer(in, "audio/x-wav");
            // realize() is called here so a file that cannot be read fails inside open and plays
            // nothing.
            p.realize();
            return p;
        } catch (Exception ex) {
            return null;
        }
    }

    private static void close(Player p) {
        if (p != null) {
            try {
                p.close();
            } catch (Exception ex) {
            }
        }
    }
}
