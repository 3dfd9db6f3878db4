import java.io.ByteArrayOutputStream;

import javax.microedition.io.Connector;

/**
 * Settings of the online score service and the sound stop used on the way out.
 */
public final class Audio {

    public static boolean onlineEnabled;
    public static boolean secondaryFlag;
    /** Set for a registration instead of a log-in (screen 17 sets it). */
    public static boolean registering;
    public static boolean warnFlag;
    public static String baseUrl;
    public static String authUrl;
    public static String scoresUrl;
    public static String networkId;
    public static String language;
    public static String email = "";
    public static String phone = "";
    /** Hidden key of the tracking entry; kept empty, as the game keeps its own hidden values. */
    public static byte[] trackingKey = new byte[] {};

    /**
     * Alphabet order gives each character its 6-bit value: 'A' is 0, 'a' is 26, '0' is 52 and '/'
     * is 63.
     */
    private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Reads the service settings: HCOC switches online play on; the score server is
     * http://HCHOST:HCPORT/ (session text at "session", requests at "game", web table at
     * "scores"); LANG_ID is the language sent at log-in. The shipped settings take HCOC and HCPORT
     * from the JAD (HC-Online, HC-Port) and name localhost.
     */
    public static void init() {
        onlineEnabled = GameScreen.settings.getBoolean("HCOC", false);
        // One root serves all three paths, so HCHOST and HCPORT are read once and a change to them
        // moves session, requests and scores together.
        String root = "http://" + MathUtil.getProperty("HCHOST") + ":" + MathUtil.getProperty("HCPORT") + "/";
        authUrl = root + "session";
        baseUrl = root + "game";
        scoresUrl = root + "scores";
        // The network id is the request URL itself.
        networkId = baseUrl;
        language = MathUtil.getProperty("LANG_ID");
    }

    /** Stops every sound that is playing. */
    public static void stopAll() {
        // With no player there is nothing to stop.
        if (GameScreen.soundPlayer != null) {
            GameScreen.soundPlayer.stop();
        }
    }

    /** Base64 text to bytes; characters outside the alphabet ('=', line breaks) are skipped. */
    public static byte[] decodeBase(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bits = 0;
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            int v = BASE64.indexOf(text.charAt(i));
            if (v >= 0) {
                // Each character adds 6 bits. The int overflows after a few characters, but only
                // the low bits not yet written are ever read, so the result stays right.
                bits = bits << 6 | v;
                count += 6;
                // A byte is written once 8 bits are waiting. Four characters give 24 bits, so 3
                // bytes; two characters give 12 bits, so 1 byte, and the last 4 bits are dropped.
                if (count >= 8) {
                    count -= 8;
                    out.write(bits >> count & 0xFF);
                }
            }
        }
        return out.toByteArray();
    }

    /**
     * Asks for the network before the account step: false (online play off, a refused network
     * permission or a server setting that is no URL) sends the task on offline. The connection is
     * only opened, not used.
     */
    public boolean connect() {
        try {
            // Opened and closed at once: only the permission and the URL form are tried.
            Connector.open(authUrl).close();
            // Even when the network answers, online play switched off still gives false.
            return onlineEnabled;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Ends the account step. Nothing stays open: connect closes its connection and every request
     * closes its own (Network.sendRequest).
     */
    public static void release() {
    }
}
