/*
 * Shows a text label either at a fixed origin or, after start, drifting from that origin in
 * fixed-point motion until its age passes duration and it hides itself. show sets the text and
 * origin, and start switches the label to moving. update advances age and position by a fixed 40
 * per call, and draw renders through BitmapFont at whichever position applies. The class also
 * carries static byte tables and verifyLicense, which compares application properties with a
 * string decoded from MathUtil.table and records a result in the given hashtable.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class ToastMessage {
    private int fontBank;
    public String text;
    public int anchor;
    private boolean moving;
    public boolean visible;
    public boolean active;
    private int elapsed;
    /**
     * Holds the position in 10-bit fixed point while the label moves; draw shifts it down by 10.
     */
    private MotionState motion;
    private int speed;
    private int age;
    /**
     * Callers set this after show. hide resets it to 0, and with 0 the first update of a moving
     * label hides it again, since an age of 40 exceeds it.
     */
    public int duration;
    public int originX;
    public int originY;
    static byte[] propertyKey;
    static byte[] versionPropertyKey;
    static byte[] sdkPropertyKey;
    static byte[] platformPropertyKey;
    static byte[] midletVersionKey;
    static byte[] cldcPropertyKey;
    static byte[] jarSizeKey;
    static byte[] jarUrlKey;
    static byte[] midpPropertyKey;
    static byte[] manifestPath;
    static byte[] fileUrlPrefix;
    static byte[] httpUrlPrefix;
    static byte[] httpsUrlPrefix;
    static byte[] codeBytes;
    private static Random random;

    static {
        final byte[] heapSizeKey = {100, 39, 127, 76, 75, 39, 69, 124, 93, 59, 6, 72, 53, 57, 103, 103};
        propertyKey = new byte[]{77, 73, 68, 108, 101, 116, 45, 86, 101, 110, 100, 111, 114};
        versionPropertyKey = new byte[]{77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 46, 86, 101, 114, 115, 105, 111, 110};
        sdkPropertyKey = new byte[]{55, 102, 6, 89, 22, 72, 92, 8, 3, 36, 56, 14, 67, 16, 122, 36};
        platformPropertyKey = new byte[]{109, 105, 99, 114, 111, 101, 100, 105, 116, 105, 111, 110, 46, 112, 108, 97, 116, 102, 111, 114, 109};
        midletVersionKey = new byte[]{77, 73, 68, 108, 101, 116, 45, 86, 101, 114, 115, 105, 111, 110};
        cldcPropertyKey = new byte[]{77, 73, 68, 108, 101, 116, 45, 67, 76, 68, 67};
        jarSizeKey = new byte[]{77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 83, 105, 122, 101};
        jarUrlKey = new byte[]{77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 85, 82, 76};
        midpPropertyKey = new byte[]{77, 73, 68, 108, 101, 116, 45, 77, 73, 68, 80};
        final byte[] reservedBytes = {15, 18, 81, 9, 14, 21, 34, 30, 97, 17};
        manifestPath = new byte[]{47, 77, 69, 84, 65, 45, 73, 78, 70, 47, 77, 65, 78, 73, 70, 69, 83, 84, 46, 77, 70};
        fileUrlPrefix = new byte[]{102, 105, 108, 101, 58, 47, 47};
        httpUrlPrefix = new byte[]{104, 116, 116, 112, 58, 47, 47};
        httpsUrlPrefix = new byte[]{104, 116, 116, 112, 115, 58, 47, 47};
        codeBytes = new byte[]{65, 67, 68, 70, 78};
        // Seeded from the clock, so randomValue differs between runs.
        ToastMessage.random = new Random(System.currentTimeMillis());
    }

    public ToastMessage() {
        this.motion = new MotionState();
    }

    public final void draw(final Graphics g) {
        if (this.visible) {
            if (this.moving) {
                BitmapFont.drawStringFrame(g, this.fontBank, this.text, this.motion.x >> 10, this.motion.y >> 10, this.anchor, this.motion.phase);
            } else {
                BitmapFont.drawStringFrame(g, this.fontBank, this.text, this.originX, this.originY, this.anchor, 0);
            }
        }
    }

    public final void update(final int frameTime) {
        if (this.moving && this.visible) {
            // Age and motion both advance by a fixed 40 per call.
            this.age += 40;
            if (this.age > this.duration) {
                this.hide();
                return;
            }
            this.motion.timer += 40;
            this.motion.x = this.motion.x + Point.mul(40, this.motion.vx);
            this.motion.y = this.motion.y + Point.mul(40, this.motion.vy);
        }
    }

    public final void show(final String text, final int fontBank, final int originX, final int originY) {
        this.text = text;
        this.fontBank = fontBank;
        this.originX = originX;
        this.originY = originY;
        this.visible = true;
        this.active = true;
        this.age = 0;
    }

    public final void hide() {
        // Clears text, timers and flags, and restores a top-left anchor, so the object can be
        // shown again.
        this.visible = false;
        this.moving = false;
        this.active = false;
        this.elapsed = 0;
        this.text = "";
        this.age = 0;
        this.duration = 0;
        this.anchor = Graphics.TOP | Graphics.LEFT;
    }

    public final void start(final int speed, final int angle) {
        this.speed = 25;
        final int velocity = this.speed;
        // Motion starts at the origin converted to fixed point, with a velocity built from 25 and
        // the angle 225.
        this.motion.x = this.originX << 10;
        this.motion.y = this.originY << 10;
        this.motion.vx = velocity * Point.sin(225);
        this.motion.vy = velocity * Point.cos(225);
        this.motion.flag = 0;
        this.motion.phase = 0;
        this.motion.timer = 0;
        this.motion.life = 1500;
        this.moving = true;
    }

    public static final int randomValue() {
        // The remainder lies in -30110..30110, so after abs and the offset the result falls
        // between 290876 and 320986.
        return Math.abs(ToastMessage.random.nextInt() % 30111) + 290876;
    }

    static int verifyLicense(final MIDlet midlet, final Hashtable hashtable, final String key, final int seed) {
        // The result is capped by a quarter of the engine's sessionTimeout.
        final int limit = Math.min(Math.abs(randomValue()), Main.engine.sessionTimeout >> 2);
        String encoded = null;
        try {
            final String vendorKey = new String(ToastMessage.propertyKey);
            final String appProperty = midlet.getAppProperty(vendorKey);
            encoded = (String)MathUtil.table.get(key);
            final String expected = new String(Cipher.transform(encoded, seed, false));
            // limit is non-positive only when sessionTimeout >> 2 is, and in that case 10 is
            // returned at once.
            if (limit <= 0) {
                return 10;
            }
            // On a match, the vendor key entry is written with limit and then replaced by version
            // strings chosen from other properties. On a mismatch, the negated limit is stored
            // only if the property named by sdkPropertyKey matches instead.
            if (!appProperty.equals(expected)) {
                if (midlet.getAppProperty(new String(ToastMessage.sdkPropertyKey)).equals(expected)) {
                    hashtable.put(vendorKey, new StringBuffer().append("").append(-limit).toString());
                }
            } else {
                hashtable.put(vendorKey, new StringBuffer().append("").append(limit).toString());
                if (midlet.getAppProperty(new String(ToastMessage.cldcPropertyKey)).equals("1.1")) {
                    hashtable.put(vendorKey, "1.1");
                } else {
                    hashtable.put(vendorKey, "1.0");
                }
                if (midlet.getAppProperty(new String(ToastMessage.midpPropertyKey)).equals("1.0")) {
                    hashtable.put(vendorKey, "1.0");
                } else {
                    hashtable.put(vendorKey, "2.0");
                }
            }
        } catch (Exception e) {
            // An exception thrown before encoded is assigned stores and returns the negated limit.
            // An exception thrown later, such as equals on a null property, falls through to
            // return limit.
            if (encoded == null) {
                final int negated = -limit;
                hashtable.put(new String(ToastMessage.propertyKey), new StringBuffer().append("").append(negated).toString());
                return negated;
            }
        }
        return limit;
    }
}
