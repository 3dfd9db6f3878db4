import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads an image pack (.pak). Layout, big-endian:
 *
 * <pre>
 * u16 count
 * count x { s32 length; length bytes of a PNG file }
 * </pre>
 *
 * Entry i is named by its index, "" + i. A missing or broken pack reads as an empty one.
 */
public final class PakReader {

    /**
     * Recolouring per palette value p: table[p*4 .. p*4+3] = red, green, blue (0..255) and the
     * channel (0 red, 1 green, 2 blue) whose brightness is tinted with them, as in
     * ImageTransform.tintImage.
     */
    public static int[] table = {
            255, 255, 255, 1, // 0 white
            255, 64, 64, 1, // 1 red
            64, 220, 64, 1, // 2 green
            64, 110, 255, 1, // 3 blue
            255, 230, 64, 1, // 4 yellow
            255, 150, 40, 1, // 5 orange
            180, 80, 255, 1, // 6 violet
            255, 110, 200, 1, // 7 pink
            64, 230, 230, 1, // 8 cyan
            170, 110, 60, 1, // 9 brown
            160, 160, 160, 1, // 10 grey
            150, 255, 64, 1, // 11 lime
            255, 80, 40, 1, // 12 scarlet
            40, 60, 200, 1, // 13 navy
            120, 200, 120, 1, // 14 sage
            250, 200, 150, 1, // 15 peach
    };

    /** Palette values of the set being loaded; null gives one plain image per entry. */
    public byte[] palette;

    private byte[][] blobs;

    public PakReader(InputStream in) {
        try {
            DataInputStream din = new DataInputStream(in);
            blobs = new byte[din.readUnsignedShort()][];
            for (int i = 0; i < blobs.length; i++) {
                // A negative length throws here. Entries read before a failure stay, and the rest
                // stay null.
                byte[] blob = new byte[din.readInt()];
                din.readFully(blob);
                blobs[i] = blob;
            }
        } catch (Exception ex) {
            // no stream (a missing resource) or a cut one
            if (blobs == null) {
                // Only when even the count could not be read.
                blobs = new byte[0][];
            }
        }
    }

    /**
     * The images named prefix + 0, prefix + 1, ... up to the first missing one (entry names are
     * bare indices, so the callers' prefix "" takes the whole pack). With a palette,
     * each image is followed by its variants, palette.length in all, variant k recoloured with
     * palette[k]. The data is kept for later loadImage calls whatever release says.
     */
    public Image[] loadImages(String prefix, boolean release) {
        Vector plain = new Vector();
        Image img;
        // Stops at the first missing or empty entry, so entries after a gap are not returned here.
        while ((img = getImage(prefix + plain.size())) != null) {
            plain.addElement(img);
        }
        int variants = palette == null ? 1 : palette.length;
        Image[] images = new Image[plain.size() * variants];
        for (int i = 0; i < plain.size(); i++) {
            img = (Image) plain.elementAt(i);
            for (int k = 0; k < variants; k++) {
                // Variant k of image i sits at i * variants + k: with 3 variants, image 2 variant
                // 1 is index 7.
                images[i * variants + k] = palette == null ? img : tint(img, palette[k]);
            }
        }
        return images;
    }

    /** The plain image named name, or null; the flags are accepted and change nothing. */
    public Image loadImage(String name, boolean cache, boolean keep) {
        return getImage(name);
    }

    /** The plain image named name, or null when the pack has no such entry. */
    public Image getImage(String name) {
        int i;
        try {
            i = Integer.parseInt(name);
        } catch (NumberFormatException ex) {
            return null;
        }
        if (i < 0 || i >= blobs.length || blobs[i] == null || blobs[i].length == 0) {
            return null;
        }
        return Image.createImage(blobs[i], 0, blobs[i].length);
    }

    /** Each opaque pixel's channel brightness / 10 times colour / 25 (at most 10). */
    private static Image tint(Image img, int pal) {
        // pal picks a row of table, so palette values must lie in 0..15. t is the row's first
        // slot: pal 3 gives 12.
        int t = pal << 2;
        int w = img.getWidth();
        int h = img.getHeight();
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        // Channel 0 reads bits 16..23 and 1 reads bits 8..15; any other value reads bits 0..7.
        int shift = table[t + 3] == 0 ? 16 : table[t + 3] == 1 ? 8 : 0;
        int fr = Math.min(table[t] / 25, 10);
        int fg = Math.min(table[t + 1] / 25, 10);
        int fb = Math.min(table[t + 2] / 25, 10);
        for (int i = 0; i < px.length; i++) {
            int a = px[i] >>> 24;
            // Fully transparent pixels are left as they are; the alpha of the others is kept.
            if (a != 0) {
                // v is 0..25 and each factor is at most 10, so every product stays within 0..250.
                // Example: green 200 with row 1 gives v = 20 and red, green, blue 200, 40, 40.
                int v = (px[i] >> shift & 0xFF) / 10;
                px[i] = a << 24 | (v * fr & 0xFF) << 16 | (v * fg & 0xFF) << 8 | (v * fb & 0xFF);
            }
        }
        return Image.createRGBImage(px, w, h, true);
    }
}
