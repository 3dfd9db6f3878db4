/**
 * Settings of the online score service and the sound stop used on the way out.
 */
public final class Audio {

    public static boolean onlineEnabled;
    public static boolean secondaryFlag;
    public static boolean multiLink;
    public static boolean warnFlag;
    public static String baseUrl;
    public static String authUrl;
    public static String scoresUrl;
    public static String networkId;
    public static String language;
    public static String email;
    public static String phone;
    /** Hidden key of the tracking entry; kept empty, as the game keeps its own hidden values. */
    public static byte[] trackingKey = new byte[] {};

    public static void init() {
    }

    /** Stops every sound that is playing. */
    public static void stopAll() {
        if (GameScreen.soundPlayer != null) {
            GameScreen.soundPlayer.stop();
        }
    }

    public static byte[] decodeBase(String text) {
        return new byte[0];
    }

    public boolean connect() {
        return onlineEnabled;
    }

    public static void release() {
    }
}
