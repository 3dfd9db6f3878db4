/*
 * Draws and measures text in one of two modes: bitmap glyph images loaded from numbered .dat/.pak
 * resource pairs, or the system font in a fixed color over a one-pixel black outline. All state
 * lives in static arrays indexed by bank, so initBanks must run before anything else; it sizes
 * them for one bank, after which loadBanks fills bank 0 with glyphs or initFont switches it to the
 * system font. Bitmap glyphs are sorted by character so indexOfGlyph can binary-search them, and
 * their three metric bytes give the x offset, y offset and advance that the draw and width methods
 * use. drawWrapped and getWrappedHeight share one row-breaking loop that breaks after spaces, at
 * the '^' escape character, or mid-word when no space fits.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BitmapFont {
    private static boolean loaded = false;
    /**
     * initBanks sets this to 1, so every per-bank array has length one and only bank index 0 is
     * valid.
     */
    private static int bankCount;
    private static boolean[] useFont = null;
    /**
     * Per bank, the non-space characters in ascending order; entry i matches glyphMetrics[bank][i]
     * and the image run that starts at glyphImages[bank][i * frameCounts[bank]].
     */
    private static char[][] charTable = null;
    /**
     * Per glyph three signed bytes, read straight from the .dat records: x offset, y offset and
     * advance width.
     */
    private static byte[][][] glyphMetrics = null;
    private static Image[][] glyphImages = null;
    private static int[] lineHeights = null;
    private static int[] spaceWidths = null;
    private static String[] charSets = null;
    /**
     * Images per glyph. loadBanks sets it to 1, so index idx * frameCount + frame picks one image
     * per character.
     */
    private static int[] frameCounts = null;
    private static Font[] fonts = null;
    private static int[] fontColors = null;
    private static int[] fontHeights = null;
    private static int[] fontSpaceWidths = null;
    /**
     * Scratch buffers for the .dat file being parsed; each file read in loadBanks overwrites them.
     */
    private static byte[][] recordMetrics = null;
    private static int recordCount = 0;
    private static char[] recordChars = null;
    private static boolean paletteInitDone = false;
    private static boolean textInitDone = false;
    /**
     * In drawWrapped and getWrappedHeight this character ends the current row and is never drawn.
     */
    private static char escapeChar = '^';

    static {
        new StringBuffer().append("").append(escapeChar).toString();
    }

    // initialize font banks (adaptive font or bitmap font)
    static void initBanks(int unused) {
        if (!paletteInitDone) {
            paletteInitDone = true;
            Registry.checks[1] = resolveAppProperty(Main.instance, Registry.table, new String(Registry.primaryKey), Main.engine.providerWidth);
        }
        // Calling this again discards any glyphs or font already set up, because every array is
        // reallocated.
        bankCount = 1;
        useFont = new boolean[bankCount];
        charTable = new char[bankCount][];
        glyphMetrics = new byte[bankCount][][];
        glyphImages = new Image[bankCount][];
        lineHeights = new int[bankCount];
        spaceWidths = new int[bankCount];
        charSets = new String[bankCount];
        fonts = new Font[bankCount];
        fontColors = new int[bankCount];
        fontHeights = new int[bankCount];
        fontSpaceWidths = new int[bankCount];
        frameCounts = new int[bankCount];
    }

    // load bitmap font data from resource files
    static void loadBanks(int bank, String prefix, byte[] data) {
        int finished2 = 0;
        int fileIdx = 0;
        Vector imageVec = new Vector();
        Vector metricsVec = new Vector();
        charSets[0] = ""; // start with an empty character set
        frameCounts[0] = 1; // one image frame per glyph
        int finished = 0;
        if (!textInitDone) {
            textInitDone = true;
            Registry.checks[2] = AnimatedSprite.checkOnline(Registry.table, new String(Registry.secondaryKey), Main.engine.providerWidth);
        }
        // Reads prefix0.dat, prefix1.dat and so on until a resource is missing, and appends the
        // glyphs of all files in file order into bank 0. The bank and data arguments are not used.
        while (finished == 0) {
            InputStream datStream = null;
            if ((datStream = Main.readResource("" + prefix + Integer.toString(fileIdx) + ".dat")) == null) {
                finished = 1;
                continue;
            }
            DataInputStream dis = new DataInputStream(datStream);
            try {
                // File layout: one unsigned count byte, then for each record a two-byte char and
                // three metric bytes, then one line-height byte; the last file read decides
                // lineHeights[0].
                recordCount = dis.readByte() & 0xFF;
                recordChars = new char[recordCount];
                recordMetrics = new byte[recordCount][3];
                int i = 0;
                while (i < recordCount) {
                    recordChars[i] = dis.readChar();
                    recordMetrics[i][0] = dis.readByte();
                    recordMetrics[i][1] = dis.readByte();
                    recordMetrics[i][2] = dis.readByte();
                    i++;
                }
                lineHeights[0] = dis.readByte();
                dis.close();
            } catch (Exception e) {
                e.printStackTrace();
                // A malformed .dat ends the load before the arrays at the bottom are built, so
                // charTable[0] and glyphImages[0] keep their earlier values, which are null right
                // after initBanks.
                return;
            }
            // Images in a .pak are named by the record's index within its own file, so "0" in
            // prefix1.pak is a different glyph from "0" in prefix0.pak.
            InputStream pakStream = Main.readResource("" + prefix + Integer.toString(fileIdx) + ".pak");
            PakReader loader = new PakReader(pakStream);
            int i = 0;
            while (i < recordCount) {
                // A space gets no image or table entry; only its advance is kept, and a space
                // record in a later file replaces an earlier one.
                if (recordChars[i] == ' ') {
                    spaceWidths[0] = recordMetrics[i][2];
                } else {
                    charSets[0] += recordChars[i];
                    metricsVec.addElement(recordMetrics[i]);
                    imageVec.addElement(loader.getImage("" + i));
                }
                i++;
            }
            fileIdx++;
            try {
                pakStream.close();
            } catch (Exception e) {
            }
        }
        // charTable, glyphImages and glyphMetrics are filled in the same append order, so index i
        // refers to the same glyph in all three until the sort below moves them together.
        int nChars = charSets[0].length();
        charTable[0] = new char[nChars];
        charSets[0].getChars(0, nChars, charTable[0], 0);
        glyphImages[0] = new Image[imageVec.size()];
        imageVec.copyInto(glyphImages[0]);
        glyphMetrics[0] = new byte[metricsVec.size()][];
        // With identFlag set, glyphMetrics[0] is filled by reading every .dat file again in the
        // same order, instead of being copied from metricsVec.
        if (GameScreen.identFlag) {
            int glyphIdx = 0;
            int fileIdx2 = 0;
            finished2 = 0;
            while (finished2 == 0) {
                InputStream datStream2 = Main.readResource("" + prefix + Integer.toString(fileIdx2) + ".dat");
                if (datStream2 == null) {
                    finished2 = 1;
                    continue;
                }
                DataInputStream dis2 = new DataInputStream(datStream2);
                try {
                    recordCount = dis2.readByte() & 0xFF;
                    recordChars = new char[recordCount];
                    recordMetrics = new byte[recordCount][3];
                    int i = 0;
                    while (i < recordCount) {
                        recordChars[i] = dis2.readChar();
                        recordMetrics[i][0] = dis2.readByte();
                        recordMetrics[i][1] = dis2.readByte();
                        recordMetrics[i][2] = dis2.readByte();
                        i++;
                    }
                    lineHeights[0] = dis2.readByte();
                    dis2.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A read failure here returns with glyphMetrics[0] only partly filled and the
                    // table left unsorted.
                    return;
                }
                InputStream pakStream2 = Main.readResource("" + prefix + Integer.toString(fileIdx2) + ".pak");
                new PakReader(pakStream2);
                int i = 0;
                while (i < recordCount) {
                    if (recordChars[i] != ' ') {
                        // glyphIdx counts non-space glyphs over all files, which matches the order
                        // the first pass used, so it stays within the array size.
                        glyphMetrics[0][glyphIdx] = recordMetrics[i];
                        glyphIdx++;
                    }
                    i++;
                }
                fileIdx2++;
                try {
                    pakStream2.close();
                } catch (Exception e) {
                }
            }
        } else {
            metricsVec.copyInto(glyphMetrics[0]);
        }
        // sort characters by value (selection sort)
        int i = 0;
        // Each swap moves the character, its metrics and all frameCounts[0] images of that glyph
        // together; for example the table "ba" becomes "ab" with images 0 and 1 exchanged. The
        // sorted order is what indexOfGlyph's binary search relies on.
        while (i < nChars) {
            char minChar = charTable[0][i];
            int minIdx = i;
            int j = i + 1;
            while (j < nChars) {
                if (minChar > charTable[0][j]) {
                    minChar = charTable[0][j];
                    minIdx = j;
                }
                j++;
            }
            if (i != minIdx) {
                char tmpChar = charTable[0][i];
                byte[] tmpMetrics = glyphMetrics[0][i];
                charTable[0][i] = charTable[0][minIdx];
                int k = 0;
                while (k < frameCounts[0]) {
                    Image tmpImg = glyphImages[0][i * frameCounts[0] + k];
                    glyphImages[0][i * frameCounts[0] + k] = glyphImages[0][minIdx * frameCounts[0] + k];
                    glyphImages[0][minIdx * frameCounts[0] + k] = tmpImg;
                    k++;
                }
                glyphMetrics[0][i] = glyphMetrics[0][minIdx];
                charTable[0][minIdx] = tmpChar;
                glyphMetrics[0][minIdx] = tmpMetrics;
            }
            i++;
        }
    }

    // configure adaptive font with size
    static void initFont(int a, int color, int c, int d, int fontSize) {
        // Switches the bank to the system font. a, color, c and d are ignored, and the color is
        // fixed to the yellow 0xFCE865.
        useFont[0] = true;
        // System face, bold style and the given size constant.
        fonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, fontSize);
        fontColors[0] = 0xFCE865;
        // Height and space width are cached here for getLineHeight and the row-breaking code in
        // drawWrapped and getWrappedHeight.
        fontHeights[0] = fonts[0].getHeight();
        fontSpaceWidths[0] = fonts[0].charWidth(' ');
    }

    // get line height for bank
    static int getLineHeight(int bank) {
        // Font mode reports the font's height; bitmap mode reports the last line-height byte that
        // loadBanks read.
        if (useFont[bank]) {
            return fontHeights[bank];
        } else {
            return lineHeights[bank];
        }
    }

    // binary search for character index
    private static int indexOfGlyph(char ch, int bank) {
        // Font-mode banks have no glyph table, so every character is reported missing there.
        if (useFont[bank]) {
            return -1;
        }
        char[] chars = charTable[bank];
        int lo = 0;
        // Needs at least one glyph in the table, because hi starts at the last index.
        int hi = chars.length - 1;
        // The loop keeps lo below hi and stops once they are adjacent, so it never checks hi
        // itself; this test covers the last character in advance.
        if (chars[hi] == ch) {
            lo = hi;
        }
        // Example with "aceg" and 'e': lo=0, hi=3; mid=1 ('c') sets lo=1; mid=2 ('e') sets
        // lo=hi=2; the loop ends and 2 is returned.
        while (hi - lo > 1) {
            int mid = (hi + lo) >> 1;
            char c;
            if ((c = chars[mid]) > ch) {
                hi = mid;
            } else if (c < ch) {
                lo = mid;
            } else {
                hi = mid;
                lo = mid;
            }
        }
        // Only lo is checked at the end, so a character that is absent, or smaller than chars[0],
        // gives -1.
        if (ch == chars[lo]) {
            return lo;
        }
        return -1;
    }

    // get string pixel width for bank
    static int getStringWidth(int bank, String str) {
        if (useFont[bank]) {
            return fonts[bank].stringWidth(str);
        }
        int width = 0;
        byte[][] metrics = glyphMetrics[bank];
        int i = 0;
        while (i < str.length()) {
            char ch;
            // A space adds spaceWidths and then also misses the table, since spaces are never
            // stored, so it counts once; a character without a glyph adds nothing. With advances
            // a=5 and b=6 and a space width of 3, "a b" measures 14.
            if ((ch = str.charAt(i)) == ' ') {
                width += spaceWidths[bank];
            }
            int idx;
            if ((idx = indexOfGlyph(ch, bank)) != -1) {
                width += metrics[idx][2];
            }
            i++;
        }
        return width;
    }

    // draw string with anchor alignment
    static void drawString(Graphics g, int bank, String str, int x, int y, int anchor) {
        if (useFont[bank]) {
            try {
                // For BASELINE the system font gets pushed down half a line, while bitmap text is
                // shifted up by the same amount further below.
                if ((anchor & Graphics.BASELINE) == Graphics.BASELINE) {
                    y += getLineHeight(bank) >> 1;
                }
                g.setFont(fonts[bank]);
                // draw black outline
                g.setColor(0, 0, 0);
                // The four diagonal black copies are drawn before the colored text, so the text
                // covers their middle and only a one-pixel rim shows.
                g.drawString(str, x - 1, y - 1, anchor);
                g.drawString(str, x + 1, y - 1, anchor);
                g.drawString(str, x - 1, y + 1, anchor);
                g.drawString(str, x + 1, y + 1, anchor);
                // draw main text
                g.setColor(fontColors[bank]);
                g.drawString(str, x, y, anchor);
                return;
            } catch (Exception ex) {
                // Any exception in the font path is swallowed and nothing more is drawn.
                return;
            }
        }
        // For example, width 40 with HCENTER moves x left by 20.
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            x -= getStringWidth(bank, str) >> 1;
        }
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            x -= getStringWidth(bank, str);
        }
        // VCENTER and BASELINE both center on half the line height; BOTTOM raises by the full
        // height.
        if ((anchor & Graphics.BASELINE) == Graphics.BASELINE || (anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            y -= getLineHeight(bank) >> 1;
        }
        // BOTTOM adds to a BASELINE or VCENTER shift, so an anchor holding both raises the text by
        // one and a half lines.
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            y -= getLineHeight(bank);
        }
        Image[] images = glyphImages[bank];
        int frameCnt = frameCounts[bank];
        byte[][] metrics = glyphMetrics[bank];
        int i = 0;
        // The advance rules are the same as in getStringWidth, so centered or right-aligned text
        // spans exactly the width it was aligned by.
        while (i < str.length()) {
            char ch;
            if ((ch = str.charAt(i)) == ' ') {
                x += spaceWidths[bank];
            }
            int idx;
            if ((idx = indexOfGlyph(ch, bank)) != -1) {
                // The glyph offsets place the image relative to the pen position.
                g.drawImage(images[idx * frameCnt], x + metrics[idx][0], y + metrics[idx][1], Graphics.TOP | Graphics.LEFT);
                x += metrics[idx][2];
            }
            i++;
        }
    }

    // draw string with specific frame
    static void drawStringFrame(Graphics g, int bank, String str, int x, int y, int anchor, int frame) {
        // Works like drawString except that each glyph's image is taken at offset frame within its
        // run of frameCounts images.
        if (useFont[bank]) {
            try {
                if ((anchor & Graphics.BASELINE) == Graphics.BASELINE) {
                    y += getLineHeight(bank) >> 1;
                }
                g.setFont(fonts[bank]);
                // draw black outline
                g.setColor(0, 0, 0);
                g.drawString(str, x - 1, y - 1, anchor);
                g.drawString(str, x + 1, y - 1, anchor);
                g.drawString(str, x - 1, y + 1, anchor);
                g.drawString(str, x + 1, y + 1, anchor);
                // draw main text
                g.setColor(fontColors[bank]);
                g.drawString(str, x, y, anchor);
                return;
            } catch (Exception ex) {
                return;
            }
        }
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            x -= getStringWidth(bank, str) >> 1;
        }
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            x -= getStringWidth(bank, str);
        }
        if ((anchor & Graphics.BASELINE) == Graphics.BASELINE || (anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            y -= getLineHeight(bank) >> 1;
        }
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            y -= getLineHeight(bank);
        }
        Image[] images = glyphImages[bank];
        int frameCnt = frameCounts[bank];
        byte[][] metrics = glyphMetrics[bank];
        // Only frames past the end are clamped; with frameCounts of 1, any frame of 1 or more
        // becomes 0.
        if (frame > frameCounts[bank] - 1) {
            frame = frameCounts[bank] - 1;
        }
        int i = 0;
        while (i < str.length()) {
            char ch;
            if ((ch = str.charAt(i)) == ' ') {
                x += spaceWidths[bank];
            }
            int idx;
            if ((idx = indexOfGlyph(ch, bank)) != -1) {
                g.drawImage(images[idx * frameCnt + frame], x + metrics[idx][0], y + metrics[idx][1], Graphics.TOP | Graphics.LEFT);
                x += metrics[idx][2];
            }
            i++;
        }
    }

    // draw wrapped/flowed text
    static int drawWrapped(Graphics g, int bank, String text, int lineOffset, int x, int y, int width, int height, int align) {
        // Sets the font on g for the drawString calls below; widths are measured through
        // fonts[bank] directly.
        if (useFont[bank]) {
            g.setFont(fonts[bank]);
        }
        // The caller's clip is saved here and restored before returning, so the narrower clip set
        // below does not stay on g.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // The clip reaches 7 pixels past each side of the box and spans exactly y to y + height
        // vertically.
        g.setClip(x - 7, y, width + 14, height);
        int drawX = x;
        // lineOffset shifts every row, and a negative value moves text up; rows that end up
        // outside the box are skipped by the visibility test below.
        int drawY = y + lineOffset;
        int clipBottom = y + height;
        int wordStart = 0;
        int wordEnd = 0;
        int textLen = text.length();
        Image[] images = glyphImages[bank];
        int frameCnt = frameCounts[bank];
        byte[][] metrics = glyphMetrics[bank];
        int spaceW = useFont[bank] ? fontSpaceWidths[bank] : spaceWidths[bank];
        // The space width and row height are chosen once per call according to whether the bank is
        // in font mode.
        int rowH = useFont[bank] ? fontHeights[bank] : lineHeights[bank];
        // Each outer pass lays out one row: wordStart up to wordEnd is the slice drawn, and
        // wordEnd becomes the start of the next row.
        while (wordStart < textLen) {
            int lineWidth = 0;
            int lineTotal = 0;
            wordStart = wordEnd;
            int pos = wordEnd;
            // Adds widths while the total is still below width, so the last character can take a
            // row past it; wordEnd sits just after the latest space and lineTotal holds the width
            // up to that point, so rows normally end after a whole word.
            while (lineWidth < width && pos < textLen) {
                char ch;
                // An escape ends the row at once, and wordEnd steps past it so the next row begins
                // after it.
                if ((ch = text.charAt(pos)) == escapeChar) {
                    lineTotal = lineWidth;
                    wordEnd = pos + 1;
                    break;
                }
                if (ch == ' ') {
                    wordEnd = pos + 1;
                    lineWidth += spaceW;
                    lineTotal = lineWidth;
                    pos++;
                    continue;
                }
                if (!useFont[bank]) {
                    int idx;
                    if ((idx = indexOfGlyph(ch, bank)) != -1) {
                        lineWidth += metrics[idx][2];
                    }
                } else {
                    lineWidth += fonts[bank].charWidth(ch);
                }
                pos++;
            }
            // At the end of text that fits, or when no space was found (a single word wider than the row),
            // the row is cut at pos even mid-word.
            if (pos == textLen && lineWidth <= width || wordStart == wordEnd) {
                lineTotal = lineWidth;
                wordEnd = pos;
            }
            // If the whole text is a single space, no row is drawn or counted, and the result is
            // 0.
            if (!text.equals(" ")) {
                if (!useFont[bank]) {
                    // The trailing space is taken out of lineTotal so that aligned rows line up on
                    // their last letter. With width 20, advance 5 and space 3, "ab cd ef" first
                    // takes "ab " at 13, which becomes 10, and HCENTER then starts that row at x +
                    // 5.
                    if (text.charAt(wordEnd - 1) == ' ') {
                        lineTotal -= spaceW;
                    }
                    if ((align & Graphics.HCENTER) == Graphics.HCENTER) {
                        drawX = x + ((width - lineTotal) >> 1);
                    } else if ((align & Graphics.RIGHT) == Graphics.RIGHT) {
                        drawX = x + (width - lineTotal);
                    } else {
                        drawX = x;
                    }
                }
                // Only rows that overlap the box vertically are drawn, but drawY advances for
                // every row, so the returned height covers all the text.
                if (drawY + lineHeights[bank] > y && drawY < clipBottom - 1) {
                    if (!useFont[bank]) {
                        int i = wordStart;
                        while (i < wordEnd) {
                            char ch;
                            // Drawing stops at the escape character that ended the row; spaces add
                            // spaceW and miss the table, just as in getStringWidth.
                            if ((ch = text.charAt(i)) != escapeChar) {
                                if (ch == ' ') {
                                    drawX += spaceW;
                                }
                                int idx;
                                if ((idx = indexOfGlyph(ch, bank)) != -1) {
                                    g.drawImage(images[idx * frameCnt], drawX + metrics[idx][0], drawY + metrics[idx][1], Graphics.TOP | Graphics.LEFT);
                                    drawX += metrics[idx][2];
                                }
                                i++;
                                continue;
                            }
                            break;
                        }
                    } else {
                        String subStr = text.substring(wordStart, text.charAt(wordEnd - 1) == escapeChar ? wordEnd - 1 : wordEnd);
                        // draw black outline
                        g.setColor(0, 0, 0);
                        // Font mode always centers each row (TOP|HCENTER) whatever align is, and
                        // leaves a closing escape character out of the substring.
                        drawX = x + (width >> 1);
                        g.drawString(subStr, drawX - 1, drawY - 1, Graphics.TOP | Graphics.HCENTER);
                        g.drawString(subStr, drawX + 1, drawY - 1, Graphics.TOP | Graphics.HCENTER);
                        g.drawString(subStr, drawX - 1, drawY + 1, Graphics.TOP | Graphics.HCENTER);
                        g.drawString(subStr, drawX + 1, drawY + 1, Graphics.TOP | Graphics.HCENTER);
                        // draw main text
                        g.setColor(fontColors[bank]);
                        g.drawString(subStr, drawX, drawY, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                drawY += rowH;
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
        // Returns the height of all rows whatever lineOffset and clipping are; for example three
        // rows of height 12 return 36.
        return drawY - lineOffset - y;
    }

    // measure wrapped text height (no actual draw)
    static int getWrappedHeight(int bank, String text, int lineOffset, int x, int y, int width, int height) {
        // Repeats drawWrapped's row breaking without drawing, so for the same bank, text and width
        // it gives the same height; x and height are not used.
        int drawY = y + lineOffset;
        int wordStart = 0;
        int wordEnd = 0;
        int textLen = text.length();
        int spaceW = useFont[bank] ? fontSpaceWidths[bank] : spaceWidths[bank];
        int rowH = useFont[bank] ? fontHeights[bank] : lineHeights[bank];
        while (wordStart < textLen) {
            int lineWidth = 0;
            wordStart = wordEnd;
            int pos = wordEnd;
            while (lineWidth < width && pos < textLen) {
                char ch;
                if ((ch = text.charAt(pos)) == escapeChar) {
                    wordEnd = pos + 1;
                    break;
                }
                if (ch == ' ') {
                    wordEnd = pos + 1;
                    lineWidth += spaceW;
                    pos++;
                    continue;
                }
                if (!useFont[bank]) {
                    int idx;
                    if ((idx = indexOfGlyph(ch, bank)) != -1) {
                        lineWidth += glyphMetrics[bank][idx][2];
                    }
                } else {
                    lineWidth += fonts[bank].charWidth(ch);
                }
                pos++;
            }
            // The break rule is the same as in drawWrapped: the row is cut at pos when the text
            // ends within width, or when no space or escape was seen.
            if (pos == textLen && lineWidth <= width || wordStart == wordEnd) {
                wordEnd = pos;
            }
            if (!text.equals(" ")) {
                text.charAt(wordEnd - 1);
                drawY += rowH;
            }
        }
        return drawY - lineOffset - y;
    }

    // format string by replacing {N} with args[N]
    static String formatString(String template, Object[] args) {
        // braceOpen is set on a '{' that starts a placeholder, and the next pass then reads the
        // index from there up to the next '}'.
        int braceOpen = 0;
        StringBuffer buf = new StringBuffer();
        int len = template.length();
        int i = 0;
        while (i < len) {
            if (braceOpen != 0) {
                braceOpen = 0;
                int closeIdx;
                // With args {"x"}, "hi {0}!" gives "hi x!", and an index at or past args.length is
                // dropped, so "a{2}b" with two args gives "ab".
                if ((closeIdx = template.indexOf('}', i)) >= 0) {
                    try {
                        int argIdx;
                        if ((argIdx = Integer.parseInt(template.substring(i, closeIdx))) < args.length) {
                            buf.append(args[argIdx]);
                        }
                        i = closeIdx;
                    } catch (Exception ex) {
                        // A non-numeric index puts back the '{' and the character after it, and
                        // the rest is then copied as it is, so "{ab}" comes out unchanged.
                        buf.append('{').append(template.charAt(i));
                    }
                } else {
                    buf.append('{').append(template.charAt(i));
                }
            } else if (template.charAt(i) == '{') {
                int nextBrace;
                // A '{' followed by another '{' before the next '}' is copied literally, so in
                // "{{0}" only the second brace opens a placeholder.
                if ((nextBrace = template.indexOf('{', i + 1)) < 0 || nextBrace >= template.indexOf('}', i)) {
                    braceOpen = 1;
                } else {
                    buf.append(template.charAt(i));
                }
            } else {
                buf.append(template.charAt(i));
            }
            i++;
        }
        return buf.toString();
    }

    // set font mode for all banks (except bank 5)
    static void setFontMode(boolean mode, int unused) {
        // Changes every bank except index 5; with the single bank from initBanks only bank 0
        // changes. Font mode needs initFont to have set fonts[bank] first.
        int i = 0;
        while (i < useFont.length) {
            if (i != 5) {
                useFont[i] = mode;
            }
            i++;
        }
    }

    // resolve platform check value from app properties
    private static int resolveAppProperty(MIDlet midlet, Hashtable table, String key, int off) {
        // val starts as the absolute value of a random number, capped at a quarter of
        // sessionTimeout.
        int val = Math.min(Math.abs(ToastMessage.randomValue()), Main.engine.sessionTimeout >> 2);
        try {
            String eos = System.getProperty(new String(ToastMessage.platformPropertyKey));
            String as = midlet.getAppProperty(new String(ToastMessage.midletVersionKey));
            if (eos == null) {
                eos = as;
            }
            boolean decrypted = false;
            String encrypted;
            // When the key has no entry in the table, the negated val is stored under the platform
            // property key and returned; otherwise val is returned unchanged.
            if ((encrypted = (String) Registry.table.get(key)) == null) {
                val = -val;
                table.put(new String(ToastMessage.platformPropertyKey), "" + val);
                return val;
            } else if (encrypted != null) {
                return val;
            }
            decrypted = false;
            String[] parts = MathUtil.split(new String(Cipher.decrypt(encrypted, off, false)), '@');
            int i = 0;
            while (i < parts.length - 1) {
                if (eos.startsWith(parts[i])) {
                    decrypted = true;
                    break;
                }
                i++;
            }
            if (!decrypted) {
                i = 0;
                while (i < parts.length) {
                    if (parts[i].equals(eos)) {
                        decrypted = true;
                        break;
                    }
                    i++;
                }
            }
            if (decrypted) {
                val = decrypted ? -val : val;
                table.put(new String(ToastMessage.platformPropertyKey), "" + val);
            }
            if (eos.equals(midlet.getAppProperty(new String(ToastMessage.versionPropertyKey)))) {
                return ToastMessage.randomValue();
            }
            table.put(as, "" + val);
            return val;
        } catch (Exception ex) {
        }
        // Any exception inside the lookup leaves val as it was and returns it.
        return val;
    }
}
