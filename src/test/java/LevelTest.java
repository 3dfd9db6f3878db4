/*
 * Tests Level's profile list against a real record store. Each test starts from an empty saved
 * list, and restart reloads from the store so the assertions check what was persisted. The tests
 * cover create, rename, delete, duplicate names, the record layout and stripFlags.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class LevelTest {

    @BeforeClass
    public static void device() {
        // The record store needs an emulated device.
        org.microemu.app.Headless.main(new String[0]);
    }

    @Before
    public void noProfiles() throws Exception {
        // Load, empty and save, so the stored record holds no profiles left by an earlier test.
        Level.load();
        Level.allSlots.removeAllElements();
        Level.save();
    }

    private static void restart() {
        Level.clearAll();
        Level.load();
    }

    @Test
    public void profilesAndOptionsSurviveARestart() {
        assertTrue(Level.create("Ann"));
        assertTrue(Level.create("Bob"));
        // The latest create made Bob current, so Bob becomes Cid.
        assertTrue(Level.current.rename("Cid"));
        Level.current.musicOn = false;
        Level.save();
        restart();
        assertArrayEquals(new String[] {"Ann", "Cid"}, Level.getNames());
        assertFalse(Level.getAt(1).musicOn);
        assertTrue(Level.getAt(0).musicOn);
        // No save follows, yet after the restart Ann is gone, so delete writes the record itself.
        Level.delete(0);
        restart();
        assertArrayEquals(new String[] {"Cid"}, Level.getNames());
    }

    @Test
    public void aTakenNameIsRefused() {
        Level.create("Ann");
        Level.create("Bob");
        assertFalse(Level.create("Ann"));
        assertFalse(Level.current.rename("Ann"));
        assertArrayEquals(new String[] {"Ann", "Bob"}, Level.getNames());
    }

    @Test
    public void theRecordHoldsVersionCountThenEachProfile() throws Exception {
        Level.create("Ann");
        Level.current.musicOn = false;
        Level.current.score = 1234;
        Level.save();
        RecordStore store = RecordStore.openRecordStore("ymstr", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // The record holds an int of -1, a one-byte profile count, then for each profile its name,
        // a byte (0x0D here), the 38 flags and the score.
        assertEquals(-1, in.readInt());
        assertEquals(1, in.read());
        assertEquals("Ann", Cipher.readString(in));
        assertEquals(0x0D, in.readByte());
        // Read only to step over the flags so the score lines up.
        Cipher.readFlags(in, new boolean[38]);
        assertEquals(1234, in.readInt());
    }

    @Test
    public void strippedFlagsAreOffButStoredAsTheyWere() {
        Level.create("Ann");
        Level.stripFlags();
        assertFalse(Level.current.soundOn || Level.current.musicOn || Level.current.vibrationOn);
        assertTrue(Level.current.hintsOn);
        Level.create("Bob");
        assertFalse(Level.current.soundOn);
        restart();
        // Stripping changed only memory: the reloaded profile has sound and music on.
        assertTrue(Level.getAt(0).soundOn && Level.getAt(0).musicOn);
    }
}
