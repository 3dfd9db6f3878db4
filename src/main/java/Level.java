/*
 * Keeps a list of save profiles, one of which is current, and stores them all as a single record.
 * On every save the record store is deleted and rewritten; on load its first record is parsed back
 * into profiles. The record holds an int version, a one-byte profile count, then each profile as
 * written by writeSlot and parsed by readSlot, whose field orders must stay identical. Most list
 * operations lock on allSlots. stripFlags sets a static mode that changes how the sound, music and
 * vibration flags are created, written and read, until load resets it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * A save profile. All profiles are kept in {@link #allSlots} and are
 * persisted together as one record of a single record store.
 */
public final class Level {

    // ==========================================================================
    // Fields
    // ==========================================================================

    /** Profile name. */
    public String slotName = "";

    public boolean soundOn = true;

    public boolean musicOn = true;

    public boolean vibrationOn = true;

    public boolean hintsOn = true;

    /**
     * Stored as flags through Cipher. Its length, like that of every array here, fixes how many
     * values readSlot consumes, so resizing any array changes the record layout that existing
     * stored data follows.
     */
    public final boolean[] unlockedLevels = new boolean[38];

    public int score = 0;
    /**
     * Seven bytes, written and read whole; a new profile starts with 3 in the first slot and 1 in
     * the rest.
     */
    public byte[] counts = {3,1,1,1,1,1,1};
    /**
     * Written as 64 times 6 ints, 1536 bytes, with the first index in the outer loop and the
     * second in the inner loop.
     */
    public final Counter[][] grid = new Counter[64][6];
    public Counter[][] secondaryGrid = new Counter[7][4];

    public final byte[] syncedAchievements = new byte[16];
    public final byte[] unsentAchievements = new byte[16];
    public final int[]  values = new int[16];
    public final byte[] marks = new byte[5];
    public final Counter[] triples = new Counter[3];
    public final Counter[] pairs = new Counter[2];
    public String accountName = "";
    public String accountPassword = "";
    public int           bestRank = -1;
    public int           lastRank = -1;
    /**
     * Can be a profile that is not in allSlots: load and delete set it to a nameless profile
     * outside the list, for which hasCurrent returns false.
     */
    public static Level           current = null;
    public static final Vector allSlots = new Vector();

    /** First int of the stored record; -1 when nothing has been loaded. */
    public static int storeVersion = -1;
    // Set by stripFlags(). While true, the sound, music and vibration bits
    // are written back as they were stored and are not read on load.
    private static boolean flagsCleared = false;

    private static String storeName = "ymstr";

    /**
     * Field initializers run in textual order before the constructor body, so the four flags above
     * are all still true here. Every new profile therefore starts with bits 0x0F, even when the
     * constructor then turns three flags off.
     */
    private byte flagBits = (byte)(
            (this.soundOn ? 1 : 0)
            | ((this.musicOn ? 1 : 0) << 1)
            | ((this.vibrationOn ? 1 : 0) << 2)
            | ((this.hintsOn ? 1 : 0) << 3)
    );

    private Level(String name) {
        this.slotName = name;

        // Initialize main grid columns (column 0 gets a base marker value)
        for (int col = 0; col < this.grid.length; col++) {
            for (int row = 0; row < this.grid[col].length; row++) {
                this.grid[col][row] = new Counter(0);
            }
            // Row 0 of each column starts at 1 and the other rows at 0; column 0 is then raised to
            // 2 below.
            this.grid[col][0].set(1);
        }

        this.grid[0][0].set(2);

        // Initialize secondary grid columns
        for (int col = 0; col < this.secondaryGrid.length; col++) {
            for (int row = 0; row < this.secondaryGrid[col].length; row++) {
                this.secondaryGrid[col][row] = new Counter(0);
            }
            this.secondaryGrid[col][0].set(1);
        }

        // Reset triples array
        for (int i = 0; i < this.triples.length; i++) {
            this.triples[i] = new Counter(0);
        }

        // Reset pairs array
        for (int i = 0; i < this.pairs.length; i++) {
            this.pairs[i] = new Counter(0);
        }

        // Profiles created after the flags were stripped start with them off
        if (flagsCleared) {
            this.musicOn = false;
            this.soundOn = false;
            this.vibrationOn = false;
        }
    }

    /** Renames this profile. Returns false if the name is already taken. */
    public final boolean rename(String newName) {
        // A profile may keep its own name, since only other profiles are compared. A clash returns
        // false without change, and nothing is saved here.
        synchronized (allSlots) {
            for (int i = 0; i < allSlots.size(); i++) {
                Level other = (Level) allSlots.elementAt(i);
                if (other != this && other.slotName.equals(newName)) return false;
            }
            this.slotName  = newName;
            return true;
        }
    }
    public static boolean create(String name) {
        synchronized (allSlots) {
            for (int i = 0; i < allSlots.size(); i++) {
                if (((Level) allSlots.elementAt(i)).slotName.equals(name)) return false;
            }
            // The new profile becomes current and the whole list is saved at once.
            current = new Level(name);
            allSlots.addElement(current);
            save();
            return true;
        }
    }

    /** Deletes the profile at the given index, resetting current if needed. */
    public static void delete(int index) {
        synchronized (allSlots) {
            Level level = (Level) allSlots.elementAt(index);
            // elementAt throws for an index outside the list; this check covers only a null
            // element.
            if (level == null) return;
            allSlots.removeElement(level);
            // The replacement is nameless and not added to allSlots, so hasCurrent returns false
            // afterwards.
            if (level == current) current = new Level(null);
            save();
        }
    }

    /** Makes the profile at the given index the current one. */
    public static void select(int index) {
        synchronized (allSlots) {
            Object profile = allSlots.elementAt(index);
            if (profile != null) {
                current = (Level) profile;
            }
        }
    }

    /**
     * Returns the Level at the given index in the slots vector.
     * @param index index into allSlots
     * @return the Level object
     */
    public static final Level getAt(int index) {
        return (Level) allSlots.elementAt(index);
    }

    /**
     * returns true if the currently selected profile still exists in the slots vector.
     */
    public static final boolean hasCurrent() {
        // Vector.contains compares with equals, which Level does not override, so this tests
        // identity.
        return allSlots.contains(current);
    }

    /**
     * returns a copy of all profile names, or null if none exist.
     */
    public static final String[] getNames() {
        synchronized (allSlots) {
            int count = allSlots.size();
            String[] names = null;
            // Returns null rather than an empty array when there are no profiles.
            if (count > 0) {
                names = new String[count];
                for (int i = 0; i < count; i++) {
                    names[i] = ((Level) allSlots.elementAt(i)).slotName;
                }
            }
            return names;
        }
    }

    public static void load() {
        // Before reading, the version and strip mode reset and current becomes a nameless profile
        // with sound, music and vibration off, kept outside the list.
        storeVersion = -1;
        flagsCleared = false;
        current = new Level(null);
        current.soundOn = false;
        current.musicOn = false;
        current.vibrationOn = false;
        synchronized (allSlots) {
            try {
                RecordStore store = RecordStore.openRecordStore(storeName, true);
                if (store.getNumRecords() > 0) {
                    // Only record id 1 is read; save recreates the store, so its single record
                    // gets that id.
                    byte[] data = store.getRecord(1);
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                    try {
                        storeVersion = dis.readInt();
                        // The count is one unsigned byte, 0 to 255. Profiles are appended to
                        // allSlots without clearing it first. If parsing fails partway, the
                        // profiles read so far stay in the list.
                        int count = dis.read() & 0xFF;
                        for (int i = 0; i < count; i++){
                            allSlots.addElement(readSlot(dis));
                        }
                    } catch (Exception e) {}
                    dis.close();
                }
                store.closeRecordStore();
            } catch (RecordStoreFullException e) {
                e.printStackTrace();
            } catch (Exception e) {}
        }
    }

    /** Saves all profiles then clears the current selection and resets the slots list. */
    public static void clearAll() {
        synchronized (allSlots) {
            save();
            current = null;
            allSlots.removeAllElements();
        }
    }
    /**
     * Turns on strip mode: existing profiles lose sound, music and vibration at once, and new
     * profiles get them off. writeSlot then keeps the stored bits for these flags, and readSlot
     * skips them. load clears the mode.
     */
    public static void stripFlags() {
        synchronized (allSlots) {
            flagsCleared = true;
            for (int i = 0; i < allSlots.size(); i++) {
                Level p = (Level) allSlots.elementAt(i);
                p.soundOn = false;
                p.musicOn = false;
                p.vibrationOn = false;
            }
        }
    }
    public static void save() {
        synchronized (allSlots) {
            RecordStore store = null;
            try {
                if (Strings.lookup(storeName).length() > 0) {
                    ((Counter) allSlots.elementAt(allSlots.size() - 1)).add(Strings.lookup(storeName).length());
                }
                // The store is deleted and rebuilt so it holds exactly one record. Any exception
                // ends the save without report. Once deletion has happened, a failure before
                // addRecord leaves the store without a record until a later save.
                try { RecordStore.deleteRecordStore(storeName); } catch (Exception e2) {}
                store = RecordStore.openRecordStore(storeName, true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt(storeVersion);
                int count = allSlots.size();
                dos.write(count & 0xFF);
                for (int i = 0; i < count; i++) {
                    writeSlot(dos, (Level) allSlots.elementAt(i));
                }
                byte[] data = baos.toByteArray();
                dos.close();
                store.addRecord(data, 0, data.length);
            } catch (RecordStoreFullException e) {
            } catch (Exception e) {
            } finally {
                try { store.closeRecordStore(); } catch (Exception e2) {}
            }
        }
    }

    /**
     * Writes a single profile to the output stream.
     */
    private static void writeSlot(DataOutputStream dos, Level p) throws IOException {
        // In strip mode the low three bits are kept from the byte last read or initialized, and
        // only bit 3 follows hintsOn. For example, a stored 0x0D with hints now off becomes 0x05.
        if (flagsCleared) {
            p.flagBits = (byte)(
                    (p.flagBits & 0x07)
                    | ((p.hintsOn ? 1 : 0) << 3)
            );
        } else {
            // Bits 0 to 3 are sound, music, vibration and hints; with sound and vibration on,
            // music off and hints on, the byte is 1+4+8 = 13.
            p.flagBits = (byte)(
                    (p.soundOn ? 1 : 0)
                    | ((p.musicOn ? 1 : 0) << 1)
                    | ((p.vibrationOn ? 1 : 0) << 2)
                    | ((p.hintsOn ? 1 : 0) << 3)
            );
        }
        // The order of writes below must match readSlot exactly, since every field is read back by
        // its position alone.
        Cipher.writeString(dos, p.slotName);
        dos.writeByte(p.flagBits);
        Cipher.writeFlags(dos, p.unlockedLevels);
        dos.writeInt(p.score);
        dos.write(p.counts);
        // Main 64x6 grid
        for (int row = 0; row < p.grid.length; row++) {
            for (int col = 0; col < p.grid[row].length; col++) {
                dos.writeInt(p.grid[row][col].value);
            }
        }
        // Secondary 7x4 grid
        for (int row = 0; row < p.secondaryGrid.length; row++) {
            for (int col = 0; col < p.secondaryGrid[row].length; col++) {
                dos.writeInt(p.secondaryGrid[row][col].value);
            }
        }
        dos.write(p.syncedAchievements);
        dos.write(p.unsentAchievements);
        for (int i = 0; i < p.values.length; i++) dos.writeInt(p.values[i]);
        for (int i = 0; i < p.marks.length; i++) dos.write(p.marks[i]);
        for (int i = 0; i < p.triples.length; i++) dos.writeInt(p.triples[i].value);
        for (int i = 0; i < p.pairs.length; i++) dos.writeInt(p.pairs[i].value);
        Cipher.writeString(dos, p.accountName);
        Cipher.writeString(dos, p.accountPassword);
        dos.writeInt(p.bestRank);
        dos.writeInt(p.lastRank);
    }

    /**
     * Reads a single profile from the input stream.
     */
    private static Level readSlot(DataInputStream dis) throws IOException {
        // A fresh profile supplies the default arrays and counters that the reads below fill in
        // place; their sizes decide how much is consumed.
        Level p = new Level(null);
        p.slotName = Cipher.readString(dis);
        p.flagBits = dis.readByte();
        Cipher.readFlags(dis, p.unlockedLevels);
        p.score = dis.readInt();
        dis.readFully(p.counts);
        for (int row = 0; row < p.grid.length; row++) {
            for (int col = 0; col < p.grid[row].length; col++) {
                p.grid[row][col].value = dis.readInt();
            }
        }
        for (int row = 0; row < p.secondaryGrid.length; row++) {
            for (int col = 0; col < p.secondaryGrid[row].length; col++) {
                p.secondaryGrid[row][col].value = dis.readInt();
            }
        }
        dis.readFully(p.syncedAchievements);
        dis.readFully(p.unsentAchievements);
        for (int i = 0; i < p.values.length; i++) p.values[i] = dis.readInt();
        for (int i = 0; i < p.marks.length; i++) p.marks[i] = (byte) dis.read();
        for (int i = 0; i < p.triples.length; i++) p.triples[i].value = dis.readInt();
        for (int i = 0; i < p.pairs.length; i++) p.pairs[i].value = dis.readInt();
        p.accountName = Cipher.readString(dis);
        p.accountPassword = Cipher.readString(dis);
        p.bestRank = dis.readInt();
        p.lastRank = dis.readInt();
        // When GameScreen.ycRalFlag is set, the stored account name and password are replaced by
        // GameScreen.hcUid and GameScreen.hcSession.
        if (GameScreen.ycRalFlag) {
            p.accountName = GameScreen.hcUid;
            p.accountPassword = GameScreen.hcSession;
        }
        // Flags are decoded last, from the byte read above. In strip mode only hints is taken;
        // sound, music and vibration keep the off values the constructor gives while the mode is
        // on.
        if (flagsCleared) {
            p.hintsOn = ((p.flagBits >> 3) & 1) == 1;
        } else {
            p.soundOn = (p.flagBits & 1) == 1;
            p.musicOn = ((p.flagBits >> 1) & 1) == 1;
            p.vibrationOn = ((p.flagBits >> 2) & 1) == 1;
            p.hintsOn = ((p.flagBits >> 3) & 1) == 1;
        }
        return p;
    }
}
