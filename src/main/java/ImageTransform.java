/*
 * Rotates an image into a new ARGB pixel buffer using bilinear sampling, and can then recolor that
 * buffer into tinted copies. transformImage finds the rotated bounding box from the four corners
 * and fills the static dstPixels array. It keeps that array, along with dstWidth and dstHeight,
 * after returning. tintImage reads exactly that state, so it needs a prior transformImage call and
 * must run before release() drops the arrays. initCorners must run once first, because both corner
 * arrays start out holding nulls. Every working value lives in a static field, so two threads
 * transforming at once would overwrite each other's values.
 */
import javax.microedition.lcdui.Image;

public final class ImageTransform {
private static Point[] corners = new Point[4];
    private static Point[] transformedCorners = new Point[4];
    /**
     * Public, so the minimum bound from the most recent transformImage call can be read by other
     * code.
     */
    public static Point minBound = new Point();
    private static Point maxBound = new Point();
    /**
     * Holds the source ARGB pixels only while transformImage runs, and is set to null before it
     * returns.
     */
    private static int[] srcPixels;
    /**
     * Survives after transformImage returns, because tintImage builds its copies from this buffer.
     */
    private static int[] dstPixels;
    private static int srcWidth;
    private static int srcHeight;
    private static int dstWidth;
    private static int dstHeight;
    private static int halfSrcWidth;
    private static int halfSrcHeight;
    private static int halfDstWidth;
    private static int halfDstHeight;
    /**
     * Sub-pixel weights in 1/1024 units: fracX is the distance past srcX, invFracX is 1024 -
     * fracX, so each pair always sums to 1024.
     */
    private static int fracX;
    private static int fracY;
    private static int invFracX;
    private static int invFracY;
    private static int rowOffset;
    private static int srcFixedX;
    private static int srcFixedY;
    private static int srcX;
    private static int srcY;
    private static int srcX1;
    private static int srcY1;
    private static int pixelTopLeft;
    private static int pixelTopRight;
    private static int pixelBottomLeft;
    private static int pixelBottomRight;
    private static int topAlpha;
    private static int topRed;
    private static int topGreen;
    private static int topBlue;
    private static int bottomAlpha;
    private static int bottomRed;
    private static int bottomGreen;
    private static int bottomBlue;
    private static int outAlpha;
    private static int outRed;
    private static int outGreen;
    private static int outBlue;
    private static int rowBaseY;
    private static int rowBaseX;
    private static int baseYFixed;
    private static int baseXFixed;

    /**
     * Must be called before the first transformImage, which calls setXY on these elements and
     * would throw a NullPointerException on the initial nulls.
     */
    public static final void initCorners() {
        for (int i = 0; i < corners.length; i++) {
            corners[i] = new Point();
            transformedCorners[i] = new Point();
        }
    }

    /**
     * Once this runs, tintImage throws on dstPixels.length until another transformImage call
     * refills the buffer.
     */
    public static final void release() {
        srcPixels = null;
        dstPixels = null;
        World.clearCache();
    }

    /**
     * Rotates the image by angle using the transform matrix that Point builds, then resamples
     * every destination pixel with bilinear filtering. The result goes to dstPixels; it is wrapped
     * in an Image only when pixelsOnly is false, so null is returned otherwise.
     */
    public static final Image transformImage(Image image, int angle, int x1, int y1, boolean pixelsOnly) {
        srcWidth = image.getWidth();
        srcHeight = image.getHeight();
        corners[0].setXY(x1, y1);
        corners[1].setXY(corners[0].x + srcWidth, y1);
        corners[2].setXY(corners[1].x, corners[1].y + srcHeight);
        corners[3].setXY(corners[0].x, corners[2].y);
        // The loop below uses Point.matrix as left by these two calls, with entries 1 and 2
        // negated just after.
        Point.transformCorners(corners, transformedCorners, angle);
        Point.computeBounds(transformedCorners, minBound, maxBound);
        Point.matrix[1] = -Point.matrix[1];
        Point.matrix[2] = -Point.matrix[2];
        // The output size comes from the rotated bounds, not from the source size, so a rotated
        // rectangle gets a larger box.
        dstWidth = maxBound.x - minBound.x;
        dstHeight = maxBound.y - minBound.y;
        srcPixels = new int[srcWidth * srcHeight];
        image.getRGB(srcPixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);
        // A new int array is zero-filled, so any destination pixel the loop skips stays fully
        // transparent black.
        dstPixels = new int[dstWidth * dstHeight];
        halfSrcWidth = srcWidth >> 1;
        halfSrcHeight = srcHeight >> 1;
        halfDstWidth = dstWidth >> 1;
        halfDstHeight = dstHeight >> 1;
        // Source centre in 10-bit fixed point; destination offsets from halfDstWidth/halfDstHeight
        // are rotated around this point, so x1 and y1 play no part in sampling.
        baseYFixed = halfSrcHeight << 10;
        baseXFixed = halfSrcWidth << 10;

        // inverse-map each destination pixel into the source (10-bit fixed point) and blend bilinearly
        for (int dstY = 0; dstY < dstHeight; dstY++) {
            rowOffset = dstY * dstWidth;
            // The dstY part of the matrix product is the same for a whole row, so it is added once
            // here instead of per pixel.
            rowBaseY = (dstY - halfDstHeight) * Point.matrix[3] + baseYFixed;
            rowBaseX = (dstY - halfDstHeight) * Point.matrix[2] + baseXFixed;
            for (int dstX = 0; dstX < dstWidth; dstX++) {
                srcFixedY = (dstX - halfDstWidth) * Point.matrix[1] + rowBaseY;
                // Example: a fixed value of 5376 gives srcX = 5376 >> 10 = 5 and, below, fracX =
                // 5376 - 5120 = 256. For negative values the arithmetic shift rounds down, and the
                // range check rejects the result.
                srcX = (srcFixedX = (dstX - halfDstWidth) * Point.matrix[0] + rowBaseX) >> 10;
                srcY = srcFixedY >> 10;
                srcX1 = srcX + 1;
                srcY1 = srcY + 1;
                // Both neighbours, srcX+1 and srcY+1, must fall inside the source, so points
                // mapping onto the last source row or column are left transparent too.
                if (!(srcX < 0 || srcY < 0 || srcX >= srcWidth || srcY >= srcHeight || srcX1 < 0 || srcY1 < 0 || srcX1 >= srcWidth || srcY1 >= srcHeight)) {
                    fracX = srcFixedX - (srcX << 10);
                    fracY = srcFixedY - (srcY << 10);
                    invFracX = 1024 - fracX;
                    invFracY = 1024 - fracY;
                    pixelTopLeft = srcPixels[srcWidth * srcY + srcX];
                    pixelTopRight = srcPixels[srcWidth * srcY + srcX1];
                    pixelBottomLeft = srcPixels[srcWidth * srcY1 + srcX];
                    pixelBottomRight = srcPixels[srcWidth * srcY1 + srcX1];
                    // Horizontal blend of each channel. With fracX 256, a left red of 200 and a
                    // right red of 100 give (768*200 + 256*100) >> 10 = 175.
                    topAlpha = (invFracX * (pixelTopLeft >>> 24) + fracX * (pixelTopRight >>> 24)) >> 10;
                    topRed = (invFracX * (pixelTopLeft >> 16 & 0xff) + fracX * (pixelTopRight >> 16 & 0xff)) >> 10;
                    topGreen = (invFracX * (pixelTopLeft >> 8 & 0xff) + fracX * (pixelTopRight >> 8 & 0xff)) >> 10;
                    topBlue = (invFracX * (pixelTopLeft & 0xff) + fracX * (pixelTopRight & 0xff)) >> 10;
                    bottomAlpha = (invFracX * (pixelBottomLeft >>> 24) + fracX * (pixelBottomRight >>> 24)) >> 10;
                    bottomRed = (invFracX * (pixelBottomLeft >> 16 & 0xff) + fracX * (pixelBottomRight >> 16 & 0xff)) >> 10;
                    bottomGreen = (invFracX * (pixelBottomLeft >> 8 & 0xff) + fracX * (pixelBottomRight >> 8 & 0xff)) >> 10;
                    bottomBlue = (invFracX * (pixelBottomLeft & 0xff) + fracX * (pixelBottomRight & 0xff)) >> 10;
                    // Vertical blend of the two row results. The weights sum to 1024, so each
                    // channel stays within 0..255.
                    outAlpha = (invFracY * topAlpha + fracY * bottomAlpha) >> 10;
                    outRed = (invFracY * topRed + fracY * bottomRed) >> 10;
                    outGreen = (invFracY * topGreen + fracY * bottomGreen) >> 10;
                    outBlue = (invFracY * topBlue + fracY * bottomBlue) >> 10;
                    dstPixels[rowOffset + dstX] = ((outAlpha & 0xff) << 24) + ((outRed & 0xff) << 16) + ((outGreen & 0xff) << 8) + (outBlue & 0xff);
                }
            }
        }
        Image result = null;
        if (!pixelsOnly) {
            result = createImage(dstPixels, dstWidth, dstHeight);
        }
        // Only the source buffer is released here; dstPixels is kept for tintImage.
        srcPixels = null;
        return result;
    }

    /**
     * Returns a new image in which every non-transparent pixel of the last transform result gets a
     * color scaled by the brightness of one of its own channels. The channel is chosen by channel:
     * 0 is red, 1 is green, 2 is blue.
     */
    public static final Image tintImage(Image image, int red, int green, int blue, int channel, boolean pixelsOnly) {
        // The pixels are copied so that dstPixels stays unchanged, and repeated calls with other
        // colors all start from the same transform result.
        int[] pixels = new int[dstWidth * dstHeight];
        for (int i = 0; i < dstPixels.length; i++) {
            pixels[i] = dstPixels[i];
        }
        // Each color component becomes a factor in steps of 25. For example, 255 gives 10 and 100
        // gives 4. Factors above 10 are capped just below.
        int[] tintFactors = {red / 25, green / 25, blue / 25};
        int shift = 0;
        // Any channel value other than 0, 1 or 2 leaves shift at 0, which samples blue just like
        // channel 2.
        switch (channel) {
            case 0:
                shift = 16;
                break;
            case 1:
                shift = 8;
                break;
            case 2:
                shift = 0;
                break;
            default:
                break;
        }
        for (int j = tintFactors.length - 1; j >= 0; j--) {
            if (tintFactors[j] > 10) {
                tintFactors[j] = 10;
            }
        }
        for (int dstY = 0; dstY < dstHeight; dstY++) {
            rowOffset = dstY * dstWidth;
            for (int dstX = 0; dstX < dstWidth; dstX++) {
                int pixel;
                int alpha;
                // Pixels with zero alpha are skipped, so the transparent area around the rotated
                // shape stays transparent.
                if ((alpha = (pixel = pixels[rowOffset + dstX]) >>> 24) != 0) {
                    int colorBrightness;
                    // Brightness is the chosen channel divided by 10, so it runs 0..25, and the
                    // product with a factor of at most 10 is at most 250. Example: a channel value
                    // of 200 with red 255 gives 20 * 10 = 200.
                    int newRed = (colorBrightness = (pixel >> shift & 0xff) / 10) * tintFactors[0];
                    int newGreen = colorBrightness * tintFactors[1];
                    int newBlue = colorBrightness * tintFactors[2];
                    pixels[rowOffset + dstX] = ((alpha & 0xff) << 24) + ((newRed & 0xff) << 16) + ((newGreen & 0xff) << 8) + (newBlue & 0xff);
                }
            }
        }

        return createImage(pixels, dstWidth, dstHeight);
    }

    /**
     * Builds an image with alpha processing. On OutOfMemoryError it runs the garbage collector,
     * waits 20 ms and tries once more; a second failure propagates to the caller.
     */
    private static Image createImage(int[] pixels, int width, int height) {
        Image image;
        try {
            image = Image.createRGBImage(pixels, width, height, true);
        } catch (OutOfMemoryError e) {
            System.gc();
            try {
                Thread.sleep(20L);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            image = Image.createRGBImage(pixels, width, height, true);
        }
        return image;
    }
}
