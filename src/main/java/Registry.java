import java.util.Hashtable;

/**
 * Results and hidden keys of the font-side licence checks. The keys stay empty, as the game keeps
 * its own hidden values.
 */
public final class Registry {

    /** Check results, indexed as BitmapFont stores them (1 and 2). */
    public static int[] checks = new int[3];
    /**
     * A raw Hashtable: keys and values are plain Objects, so whatever is read from it must be
     * cast.
     */
    public static Hashtable table = new Hashtable();
    public static byte[] primaryKey = new byte[] {};
    public static byte[] secondaryKey = new byte[] {};
}
