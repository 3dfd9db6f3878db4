/**
 * Hidden byte strings of the licence and activation checks. Kept empty, as the game keeps its own
 * hidden values: nothing here is decoded or filled in.
 */
public final class Buffers {

    public static byte[] markerA = new byte[] {};
    public static byte[] markerB = new byte[] {};
    public static byte[] hashKey = new byte[] {};
    public static byte[] headerName = new byte[] {};
    public static byte[] headerValue = new byte[] {};
    public static byte[][] names = new byte[][] { {} };
    public static int cipherKey;
    public static Object cachedBuffer = new byte[] {};

    /** 64-bit polynomial hash of a text, as used to sign request parameters. */
    public static long hash(String text) {
        // The sum wraps silently past 64 bits; an empty text returns this start value unchanged.
        long h = 1125899906842597L;
        for (int i = 0; i < text.length(); i++) {
            // Each character is multiplied in by 31, so "ab" and "ba" hash differently.
            h = 31 * h + text.charAt(i);
        }
        return h;
    }
}
