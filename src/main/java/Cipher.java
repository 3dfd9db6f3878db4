import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

/**
 * Text helpers for the score-server protocol and the save record.
 */
public final class Cipher {
    /**
     * Lower-case digits shared by digest, transform and encode; encode upper-cases its own.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * URL parameter encoding of s's UTF-8 bytes: letters, digits and "-_.*" stay, a space becomes
     * '+', every other byte %XX. null gives "".
     */
    public static String encode(String s) {
        if (s == null) {
            return "";
        }
        byte[] b = utf8(s);
        StringBuffer out = new StringBuffer(b.length + 8);
        for (int i = 0; i < b.length; i++) {
            // Masked to 0..255, so UTF-8 bytes above 0x7F compare and index correctly. For
            // example, 'é' gives 0xC3 0xA9, written "%C3%A9".
            int c = b[i] & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '*') {
                out.append((char) c);
            } else if (c == ' ') {
                out.append('+');
            } else {
                // HEX holds lower-case digits, so each one is upper-cased to give the %XX form.
                out.append('%').append(Character.toUpperCase(HEX[c >> 4])).append(Character.toUpperCase(HEX[c & 15]));
            }
        }
        return out.toString();
    }

    /**
     * MD5 of s's UTF-8 bytes as 32 lower-case hex digits ("" if MD5 is missing). Uses
     * java.security, which the game's host JVM (MicroEmulator on a desktop) provides.
     */
    public static String digest(String s) {
        try {
            // String.valueOf turns null into "null", so a null text gives the MD5 of those four
            // letters.
            return hex(MessageDigest.getInstance("MD5").digest(utf8(String.valueOf(s))));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Scrambles a payload into printable text, so it survives new String(..) and encode().
     * Layout: for input byte i, two lower-case hex digits of (in[i] ^ ((0x5A + 31 * i) & 0xFF));
     * the output is twice as long. Decode: parse the hex pairs and XOR with the same key.
     */
    public static byte[] transform(byte[] in) {
        byte[] out = new byte[in.length << 1];
        for (int i = 0; i < in.length; i++) {
            // The key grows by 31 per byte and only its low 8 bits count. i = 0 uses 0x5A, i = 1
            // uses 0x79, and i = 10 uses 0x190, whose low byte is 0x90.
            int v = (in[i] ^ (0x5A + 31 * i)) & 0xFF;
            out[i << 1] = (byte) HEX[v >> 4];
            out[(i << 1) + 1] = (byte) HEX[v & 15];
        }
        return out;
    }

    /** Hidden-string member: decodes nothing (null), so no check can match its result. */
    public static byte[] transform(String s, int seed, boolean flag) {
        return null;
    }

    /** Hidden-string member: decodes nothing (null), so no check can match its result. */
    public static byte[] decrypt(String s, int key, boolean flag) {
        return null;
    }

    /**
     * Splits line at sep into out; fields past out's length are dropped, slots past the last
     * field become null.
     */
    public static void split(String line, String[] out, char sep) {
        int start = 0;
        for (int i = 0; i < out.length; i++) {
            // start is -1 once the last field has been taken, so the remaining slots become null.
            if (start < 0) {
                out[i] = null;
                continue;
            }
            int end = line.indexOf(sep, start);
            out[i] = end < 0 ? line.substring(start) : line.substring(start, end);
            // "a,,b" into four slots gives "a", "", "b", null; an empty line gives "" and then
            // nulls.
            start = end < 0 ? -1 : end + 1;
        }
    }

    /** Reads a string written by writeString (null included). */
    public static String readString(DataInputStream in) throws IOException {
        // The presence flag comes first, as writeString writes it; a UTF without the flag would be
        // misread.
        return in.readBoolean() ? in.readUTF() : null;
    }

    /** Writes a presence flag, then s as UTF. */
    public static void writeString(DataOutputStream out, String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    /** Reads flags written by writeFlags into a flag array of the same length. */
    public static void readFlags(DataInputStream in, boolean[] flags) throws IOException {
        int b = 0;
        for (int i = 0; i < flags.length; i++) {
            // A new byte is read every eight flags. The array must have the writer's length, or
            // later fields are read from the wrong place.
            if ((i & 7) == 0) {
                b = in.readUnsignedByte();
            }
            flags[i] = (b >> (i & 7) & 1) != 0;
        }
    }

    /** Packs flags eight to a byte, flag i in bit i % 8 of byte i / 8. */
    public static void writeFlags(DataOutputStream out, boolean[] flags) throws IOException {
        int b = 0;
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) {
                b |= 1 << (i & 7);
            }
            // A partly filled last byte is still written: 10 flags take 2 bytes, and no flags
            // write nothing.
            if ((i & 7) == 7 || i == flags.length - 1) {
                out.writeByte(b);
                b = 0;
            }
        }
    }

    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform's default encoding.
            return s.getBytes();
        }
    }

    private static String hex(byte[] b) {
        StringBuffer out = new StringBuffer(b.length << 1);
        for (int i = 0; i < b.length; i++) {
            // The byte is sign-extended, so "& 15" after the shift keeps only the high nibble;
            // 0xF0 gives "f0".
            out.append(HEX[b[i] >> 4 & 15]).append(HEX[b[i] & 15]);
        }
        return out.toString();
    }
}
