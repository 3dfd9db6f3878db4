/**
 * Look-up of the game's hidden strings by name. The strings stay hidden: every look-up gives the
 * empty string.
 */
public final class Strings {

    /**
     * Every name gives the empty string, never null.
     */
    public static String lookup(String name) {
        return "";
    }
}
