/*
 * Turns raw key events from a Canvas into static pressed flags that the rest of the game polls,
 * and holds other shared statics such as the screen center and the play actions. handleKey first
 * advances a key-sequence counter and records the code. It then tests soft keys, device-specific
 * qwerty codes and digit keys before falling back to the canvas game action, so a code matched by
 * an earlier test never reaches a later one. resetKeys clears most flags at once. checkLicense and
 * verifyEntry compare deciphered entries of the shared MathUtil.cache table with expected values,
 * and Network.post calls verifyEntry before it adds identifiers to requests.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class Input
{
    /**
     * Each soft key has a primary and an alternative code, and handleKey treats the two codes as
     * the same key.
     */
    public static int keyLeftSoft = -6;
    public static int keyRightSoft = -7;
    public static int keyLeftSoftAlt = 21;
    public static int keyRightSoftAlt = 22;
    /**
     * An extra code that sets firePressed, alongside digit 5 and the FIRE game action.
     */
    public static int keyFire = 23;
    /**
     * Raw code of the latest event, pressed or released, stored before handleKey does any
     * remapping.
     */
    public static int lastKeyCode;
    /**
     * Follows the latest event only, so releasing any key clears it even while another key is
     * still held.
     */
    public static boolean anyKeyPressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean upPressed;
    public static boolean firePressed;
    public static boolean downPressed;
    public static boolean starPressed;
    public static boolean leftSoftPressed;
    public static boolean rightSoftPressed;
    /**
     * handleKey never sets menuPressed, okPressed or backPressed; in this class only resetKeys and
     * the static initializer write them.
     */
    public static boolean menuPressed;
    public static boolean okPressed;
    public static boolean backPressed;
    /**
     * Half the screen width and height, computed once when the class loads.
     */
    public static Point screenCenter;
    /** Play actions: leave the held creature, restart its path, follow the cursor with the view. */
    public static boolean escape, restart, follow;
    /** View x the camera moves to while following. */
    public static int cameraTarget;
    /**
     * Codes that must be pressed in this order; cheatIndex is the position of the next expected
     * code.
     */
    private static int cheatSequence[];
    private static int cheatIndex;
    private static boolean cheatEnabled;

    /**
     * Called with pressed true on key down and false on key up, so each flag mirrors the key's
     * current state; the canvas is used only to map codes that no explicit test matched.
     */
    public static final void handleKey(int keyCode, boolean pressed, Canvas canvas)
    {
        // entering the full key sequence toggles cheatEnabled
        if(pressed) {
            // Only presses advance the sequence; releases leave cheatIndex alone. Pressing 4, 1, 3
            // moves the index 0, 1, 2, 3, which equals the length, so it resets to 0 and the flag
            // flips. A wrong code resets it to 0 without being counted as a new start, so 4, 4, 1,
            // 3 never completes.
            if(cheatSequence[cheatIndex] == keyCode) {
                cheatIndex++;
                if (cheatIndex == cheatSequence.length) {
                    cheatIndex = 0;
                    cheatEnabled = !cheatEnabled;
                }
            } else {
                cheatIndex = 0;
            }
        }
        anyKeyPressed = pressed;
        lastKeyCode = keyCode;
        // Soft keys return before any remapping or game-action lookup.
        if(keyCode == keyLeftSoft || keyCode == keyLeftSoftAlt)
        {
            leftSoftPressed = pressed;
            return;
        }
        if(keyCode == keyRightSoft || keyCode == keyRightSoftAlt)
        {
            rightSoftPressed = pressed;
            return;
        }
        // When identFlag is set, code -23 is rewritten to -14, which the fire test below accepts
        // under the same flag; lastKeyCode keeps -23.
        if(GameScreen.identFlag && keyCode == -23)
        {
            keyCode = -14;
        }
        // There is no return here, so a star code goes on through the later tests and can still
        // match a game action.
        if(keyCode == Canvas.KEY_STAR || GameScreen.qwertyAlcatel && keyCode == 97 || GameScreen.qwertyNokia && keyCode == 117)
        {
            starPressed = pressed;
        }
        if(keyCode == Canvas.KEY_NUM2 || GameScreen.qwertyAlcatel && keyCode == 101 || GameScreen.qwertyNokia && keyCode == 116)
        {
            upPressed = pressed;
            return;
        }
        // Digits 3, 7 and 9 and their qwerty counterparts return without setting a flag, which
        // also keeps them from being mapped by getGameAction below.
        if(keyCode == Canvas.KEY_NUM3 || GameScreen.qwertyAlcatel && keyCode == 114 || GameScreen.qwertyNokia && keyCode == 121)
        {
            return;
        }
        if(keyCode == Canvas.KEY_NUM4 || GameScreen.qwertyAlcatel && keyCode == 115 || GameScreen.qwertyNokia && keyCode == 102)
        {
            leftPressed = pressed;
            return;
        }
        if(keyCode == Canvas.KEY_NUM5 || keyCode == keyFire || GameScreen.identFlag && keyCode == -14 || GameScreen.qwertyAlcatel && keyCode == 100 || GameScreen.qwertyNokia && keyCode == 103)
        {
            firePressed = pressed;
            return;
        }
        if(keyCode == Canvas.KEY_NUM6 || GameScreen.qwertyAlcatel && keyCode == 102 || GameScreen.qwertyNokia && keyCode == 104)
        {
            rightPressed = pressed;
            return;
        }
        if(keyCode == Canvas.KEY_NUM7 || GameScreen.qwertyAlcatel && keyCode == 122 || GameScreen.qwertyNokia && keyCode == 118)
        {
            return;
        }
        if(keyCode == Canvas.KEY_NUM8 || GameScreen.qwertyAlcatel && keyCode == 120 || GameScreen.qwertyNokia && keyCode == 98)
        {
            downPressed = pressed;
            return;
        }
        if(keyCode == Canvas.KEY_NUM9 || GameScreen.qwertyAlcatel && keyCode == 99 || GameScreen.qwertyNokia && keyCode == 110)
        {
            return;
        }
        int action;
        // The game actions set the same flags as the digits above: 2 up, 4 left, 6 right, 8 down.
        if((action = canvas.getGameAction(keyCode)) == Canvas.UP)
        {
            upPressed = pressed;
            return;
        }
        if(action == Canvas.LEFT)
        {
            leftPressed = pressed;
            return;
        }
        if(action == Canvas.RIGHT)
        {
            rightPressed = pressed;
            return;
        }
        if(action == Canvas.DOWN)
        {
            downPressed = pressed;
            return;
        }
        // Any other action, or none, leaves every flag unchanged.
        if(action == Canvas.FIRE)
        {
            firePressed = pressed;
            return;
        } else
            return;
    }

    /**
     * Leaves starPressed, lastKeyCode and the key-sequence progress as they are. A key still held
     * down reads false until its next press event arrives.
     */
    public static final void resetKeys()
    {
        rightSoftPressed = false;
        leftSoftPressed = false;
        downPressed = false;
        upPressed = false;
        rightPressed = false;
        leftPressed = false;
        firePressed = false;
        anyKeyPressed = false;
        okPressed = false;
        backPressed = false;
        menuPressed = false;
    }

    /**
     * Produces a value from ToastMessage.randomValue(), negated or offset depending on a cached
     * entry and on the app property named by the jarUrlKey text, and writes the result back into
     * MathUtil.cache.
     */
    static int checkLicense()
    {
        int value = ToastMessage.randomValue();
        String stored;

        // With no cached entry, the random value is negated, stored under the jarUrlKey text and
        // returned without reading any property.
        if ((stored = (String)MathUtil.cache.get(new String(MathUtil.cacheKey))) == null)
        {
            value = -value;
            MathUtil.cache.put(new String(ToastMessage.jarUrlKey), (new StringBuffer("")).append(value).toString());
            return value;
        }

        try
        {
            // The same key text serves as the property name and, below, as the mask that is
            // repeated over the property value.
            String key = new String(ToastMessage.jarUrlKey);
            String jarApp = ((MIDlet)Main.instance).getAppProperty(key);
            String delimitersStr = new String(Cipher.decrypt(stored, Main.engine.providerWidth, false));
            int zeroCount = 0;
            boolean licenseVerified = false;

            // If the deciphered entry equals the fileUrlPrefix text, the value is returned
            // unchanged and nothing is written to the cache.
            if (delimitersStr.equals(new String(ToastMessage.fileUrlPrefix)))
                return value;

            if (jarApp.startsWith(new String(ToastMessage.httpUrlPrefix)) && jarApp.startsWith(new String(ToastMessage.httpUrlPrefix)))
            {
                if (jarApp.startsWith(new String(ToastMessage.httpUrlPrefix)))
                {
                    jarApp = jarApp.substring(ToastMessage.httpUrlPrefix.length);
                }

                if (jarApp.startsWith(new String(ToastMessage.httpsUrlPrefix)))
                {
                    jarApp = jarApp.substring(ToastMessage.httpsUrlPrefix.length);
                }

                // hostParts[0] is the text before the first '/', and the deciphered entry is split
                // on '$'. Any piece found inside that text sets licenseVerified.
                String hostParts[] = MathUtil.split(jarApp, '/');
                String delimiters[] = MathUtil.split(delimitersStr, '$');

                for (int j = 0; j < delimiters.length; j++)
                {
                    if (hostParts[0].indexOf(delimiters[j]) >= 0)
                    {
                        licenseVerified = true;
                        break;
                    }
                }
            }

            // counts the positions where the key masked with the property value gives zero
            byte masked[] = new byte[jarApp.length()];
            int index = 0;
            int keyIndex = 0;

            while (index < masked.length)
            {
                // The key text repeats over the property value; for a key of length 3 and a value
                // of length 7, the key indices run 0, 1, 2, 0, 1, 2, 0.
                if (keyIndex >= key.length())
                {
                    keyIndex = 0;
                }
                if ((masked[index] = (byte)(key.charAt(keyIndex) & jarApp.charAt(index))) == 0)
                {
                    zeroCount++;
                }
                index++;
                keyIndex++;
            }

            // Only a matched host changes the value. With 5 zero positions, a key of length 10 and
            // a random value of 7, the value becomes -(5*10)-7 = -57.
            if (licenseVerified)
                value = -(zeroCount * key.length()) - value;

            MathUtil.cache.put(key, (new StringBuffer("")).append(value).toString());
        }

        catch (Exception exception)
        {
            // Any exception, such as a null property making jarApp.startsWith throw, returns the
            // current value without writing to the cache.
            return value;
        }

        return value;
    }

    /**
     * True only when the table entry for s, deciphered with i, equals Main.engine.emptyPayload as
     * text; any exception on the way yields false.
     */
    public static boolean verifyEntry(Hashtable hashtable, String s, int i)
    {
        boolean flag = false;

        try
        {
            String s1 = (String)hashtable.get(s);
            String s2 = new String(Cipher.decrypt(s1, i, false));
            flag = s2.equals(new String(Main.engine.emptyPayload));
        }

        catch (Exception exception)
        {
            return flag;
        }

        return flag;
    }

    /**
     * Runs when the class is first used. A Screen is constructed before screenCenter reads
     * Screen.lastWidth and Screen.lastHeight; a 240 by 320 screen gives a center of (120, 160).
     */
    static
    {
        new Screen();
        lastKeyCode = 0;
        anyKeyPressed = false;
        leftPressed = false;
        rightPressed = false;
        upPressed = false;
        firePressed = false;
        downPressed = false;
        starPressed = false;
        leftSoftPressed = false;
        rightSoftPressed = false;
        menuPressed = false;
        okPressed = false;
        backPressed = false;
        screenCenter = new Point(Screen.lastWidth >> 1, Screen.lastHeight >> 1);
        cheatSequence = new int[] {
            Canvas.KEY_NUM4, Canvas.KEY_NUM1, Canvas.KEY_NUM3
        };
        cheatIndex = 0;
        cheatEnabled = false;
    }
}
