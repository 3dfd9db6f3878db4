import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The settings-and-texts table. A table file is UTF-8 text with one "KEY=VALUE" per line; the
 * value runs from the first '=' to the end of the line. Empty lines and lines starting with '#'
 * are skipped. A value "JADPRP-NAME" stands for the JAD property NAME.
 */
public final class MathUtil {

    /** Language asked for at start-up; null takes the plain table file. */
    public static String defaultLang = null;

    /** Results of the start-up checks, stored by the checks themselves. */
    public static int[] props = new int[5];

    // Hidden values of the licence checks: kept empty, as the game keeps its own hidden values.
    public static byte[] licenseBytes = new byte[] {};
    public static byte[] cacheKey = new byte[] {};
    public static Hashtable table = new Hashtable();
    public static Hashtable recordTable = new Hashtable();
    public static Hashtable cache = new Hashtable();

    private static final String JAD_PREFIX = "JADPRP-";

    /** Every key and value read so far; a later file overrides a key an earlier one set. */
    private static Hashtable values = new Hashtable();

    /**
     * Reads path + "_" + lang when that file exists, else path; a missing file leaves the table
     * as it is.
     */
    public MathUtil(String path, boolean utf8, String lang) {
        // Every instance fills the one static table, so a second file merges into the first and
        // wins on shared keys.
        InputStream in = null;
        if (lang != null && lang.length() > 0) {
            in = Main.readResource(path + "_" + lang);
        }
        if (in == null) {
            in = Main.readResource(path);
        }
        if (in == null) {
            return;
        }
        DataInputStream din = new DataInputStream(in);
        try {
            String line;
            while ((line = readLine(din, utf8)) != null) {
                int eq = line.indexOf('=');
                if (eq > 0 && line.charAt(0) != '#') {
                    // eq > 0 also skips lines without '=' (eq is -1) and lines starting with '=',
                    // whose key would be empty. A '#' line is skipped even when it holds '='.
                    values.put(line.substring(0, eq), line.substring(eq + 1));
                }
            }
        } catch (Exception ex) {
        }
        // Reached after a read error too; the pairs read before the error stay in the table.
        try {
            din.close();
        } catch (Exception ex) {
        }
    }

    /** "true", "yes", "on" or "1" give true, any other value false; an absent key gives def. */
    public boolean getBoolean(String key, boolean def) {
        String v = getProperty(key);
        if (v == null) {
            return def;
        }
        // Trimmed and lower-cased first, so " Yes " counts as true.
        v = v.trim().toLowerCase();
        return v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("1");
    }

    /** The value of key, or null when the table has none. */
    public static String getProperty(String key) {
        String v = (String) values.get(key);
        // The JAD lookup runs on every call and its result is not stored. A failing lookup gives
        // null, so the int and boolean getters fall back to def.
        if (v != null && v.startsWith(JAD_PREFIX)) {
            try {
                v = Main.instance.getAppProperty(v.substring(JAD_PREFIX.length()));
            } catch (Exception ex) {
                v = null;
            }
        }
        return v;
    }

    /** The value of key as a decimal int, or def when it is absent or not a number. */
    public static int getIntProperty(String key, int def) {
        String v = getProperty(key);
        if (v == null) {
            return def;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    /** Sets key to value; a null value removes the key. */
    public static void setProperty(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /** Splits text at every sep, keeping empty fields: "a,,b" gives {"a", "", "b"}. */
    public static String[] split(String text, char sep) {
        Vector parts = new Vector();
        int start = 0;
        int pos;
        while ((pos = text.indexOf(sep, start)) >= 0) {
            parts.addElement(text.substring(start, pos));
            start = pos + 1;
        }
        // The tail is always added: "" gives {""} and "a," gives {"a", ""}.
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * One line without its "\n" or "\r\n", decoded as UTF-8 when utf8 is set; null at the end of
     * the stream.
     */
    public static String readLine(DataInputStream in, boolean utf8) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            buf.write(b);
        }
        // A last line without '\n' is still returned. An empty line in the middle gives "", so
        // only the end of the stream gives null.
        if (b == -1 && buf.size() == 0) {
            return null;
        }
        byte[] bytes = buf.toByteArray();
        int len = bytes.length;
        if (len > 0 && bytes[len - 1] == '\r') {
            len--;
        }
        // Without utf8 the bytes are decoded in the platform's default encoding.
        return utf8 ? new String(bytes, 0, len, "UTF-8") : new String(bytes, 0, len);
    }

    /** v, but at least min. */
    public static int clampMin(int v, int min) {
        return v < min ? min : v;
    }
}
