/*
 * Loads animation sets from paired .dat and .pak resources into static tables indexed by set,
 * derives extra rotated and mirrored frames from them, and draws and times sprite instances
 * against those tables. An animation index packs the set in the bits above 10 and the entry in the
 * low 10 bits, so every static and instance method splits it the same way. loadSet for set 0 must
 * run before any other set, because set 0's file supplies the set count and allocates all five
 * per-set tables. Each drawn frame is a list of packed cells whose image index is scaled by the
 * set's palette count to reach a tinted image slot. Two further static routines read a record
 * store, a property table and an HTTP reply, and return an int whose sign changes along different
 * paths.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class AnimatedSprite {
	// Each cell is packed into a long: x (14 bits, +8000), y (14 bits, +8000),
	// image index (10 bits) and sprite transform (3 bits).
	static long[][][][] cellData;
	/**
	 * Ticks per frame, indexed [set][entry][frame]; draw adds the instance's tickOffset to the
	 * value.
	 */
	static byte[][][] frameTimings;
	/**
	 * Flat image list per set; with a palette table, each base image takes palCount consecutive
	 * slots, so a slot is imgIdx * palCount + paletteIdx.
	 */
	private static Image[][] frameImages;
	private static int[][] sourceIds;
	/**
	 * Read from the first byte of set 0's data file; clearLoaded walks sets 0 to setCount - 1.
	 */
	private static int setCount;
	public int frame;
	/**
	 * Refreshed from frameTimings on every playing draw, so the value set here only matters before
	 * the first draw.
	 */
	private int ticksPerFrame = 1;
	/**
	 * +1 or -1 added to frame on each step; set by setReverse and reset.
	 */
	private int direction = 1;
	public boolean playing = true;
	public boolean visible = true;
	public boolean stopAtEnd = false;
	public boolean autoAdvance = true;
	/**
	 * Static gate checked by draw for every instance; when false, no sprite refreshes its timing
	 * or advances.
	 */
	private static boolean enabled = true;
	public int tickCounter;
	public int animIndex;
	public int paletteIndex;
	/**
	 * Palette values for each set, or null when the set has one image per slot; the array length
	 * is the set's palCount.
	 */
	public static byte[][] paletteTables;
	private int startFrame = 0;
	private int endFrame;
	private boolean reverse = false;
	private boolean hasRange = false;
	public int tickOffset = 0;
	/**
	 * Default anchors are Graphics.TOP (16) and Graphics.LEFT (4), OR'ed together in drawFrame, so
	 * cell offsets place each image's top-left corner.
	 */
	private int anchorX = 16;
	private int anchorY = 4;
	/**
	 * Shared result buffer [left, top, width, height] returned by measureFrame and measureSet;
	 * each call overwrites it, so a caller keeping values across calls must copy them.
	 */
	private static int[] bounds = new int[4];

	/**
	 * Reads <path><setId>.dat for frame layout and timings, then <path><setId>.pak for images, and
	 * stores both in the set's slot. An EOFException in the .dat stops parsing but keeps what was
	 * read; an IOException anywhere ends the load silently.
	 */
	public static void loadSet(String path, int setId, byte[] palette) {
		// Set 3 from "/anims" switches to the "/anims_BIG_" prefix on screens wider than 500,
		// giving "/anims_BIG_3.dat" and "/anims_BIG_3.pak".
		if (path.equals("/anims") && setId == 3
				&& Screen.width > 500) {
			path = "/anims_BIG_";
		}
		long[][][] entries = null;
		byte[][] timings = null;
		int[][] mirrorData = null;
		short mirrorCount = 0;
		short flipCount = 0;
		int[][] flipData = null;
		try {
			// For example, path "/anims" and set 2 give "/anims2.dat".
			String resource = new StringBuffer(path).append(setId).append(".dat").toString();
			DataInputStream in = new DataInputStream(Main.readResource(resource));
			try {
				if (setId == 0) {
					// Only set 0's file carries the count and allocates the tables; loading
					// another set first finds these tables null.
					cellData = new long[setCount = in.readByte()][][][];
					frameTimings = new byte[setCount][][];
					frameImages = new Image[setCount][];
					sourceIds = new int[setCount][];
					paletteTables = new byte[setCount][];
					World.sync();
				}
				// Each mirror definition holds a packed animation index, an angle step byte and an
				// end angle short, used by addMirroredFrames.
				if ((mirrorCount = in.readShort()) > 0) {
					mirrorData = new int[mirrorCount][3];
					for (int i = 0; i < mirrorCount; i++) {
						mirrorData[i][0] = in.readInt();
						mirrorData[i][1] = in.readByte();
						mirrorData[i][2] = in.readShort();
					}
				}
				// Flip definitions use the same three-field layout and feed addFlippedFrames.
				if ((flipCount = in.readShort()) > 0) {
					flipData = new int[flipCount][3];
					for (int i = 0; i < flipCount; i++) {
						flipData[i][0] = in.readInt();
						flipData[i][1] = in.readByte();
						flipData[i][2] = in.readShort();
					}
				}
				short groupCount = in.readByte();
				entries = new long[groupCount][][];
				timings = new byte[groupCount][];
				for (int i = 0; i < groupCount; i++) {
					int frameCount = in.readByte();
					// The frame count is an unsigned byte: a stored 0xC8 reads as -56 and becomes
					// 200.
					if (frameCount < 0) frameCount += 256;
					entries[i] = new long[frameCount][];
					timings[i] = new byte[frameCount];
					for (int j = 0; j < frameCount; j++) {
						timings[i][j] = in.readByte();
						short cellCount = in.readByte();
						entries[i][j] = new long[cellCount];
						for (int k = 0; k < cellCount; k++) {
							entries[i][j][k] = in.readLong();
						}
					}
				}
			} catch (EOFException ex) {
				;
			}
			in.close();
			World.sync();
			String res = new StringBuffer(path).append(setId).append(".pak").toString();
			DataInputStream din = new DataInputStream(Main.readResource(res));
			PakReader pak;
			(pak = new PakReader(din)).palette = palette;
			// The set's slot is written only after the .dat has been read and the .pak opened, so
			// an IOException before this point leaves the slot as it was.
			cellData[setId] = entries;
			frameTimings[setId] = timings;
			if (mirrorCount == 0) {
				frameImages[setId] = pak.loadImages("", true);
			} else {
				frameImages[setId] = pak.loadImages("", false);
			}
			sourceIds[setId] = null;
			paletteTables[setId] = palette;
			// Mirroring and flipping read the cellData, frameImages and paletteTables just stored
			// for the set, so they must come after those assignments; mirroring runs before
			// flipping.
			if (mirrorCount > 0) {
				World.sync();
				addMirroredFrames(mirrorData, pak);
			}
			if (flipCount > 0) {
				addFlippedFrames(flipData, pak);
			}
			World.sync();
		} catch (IOException ex) {
		}
		return;
	}

	/**
	 * For each definition, builds limit / step - 1 new entries, one per angle from step up to
	 * below the limit, and inserts them after the source entry. Angles under 90 render new rotated
	 * (and tinted) images; larger angles reuse those images or the originals through a sprite
	 * transform and only recompute cell offsets.
	 */
	private static void addMirroredFrames(int[][] mirrorDefs, PakReader pak) {
		ImageTransform.initCorners();
		int refCell = 0;
		int shared = 0;
		Vector sourceImages = new Vector();
		Vector mirroredImages = new Vector();
		Point minCorner = new Point();
		Point maxCorner = new Point();
		Point[] corners = new Point[4];
		for (int i = 0; i < corners.length; i++) {
			corners[i] = new Point();
		}
		for (int i = 0; i < mirrorDefs.length; i++) {
			// The definition's first field is an animation index: 0x0C05 gives set 3, entry 5. It
			// is resolved against the current table, which earlier definitions may already have
			// extended.
			int setIdx = mirrorDefs[i][0] >> 10;
			int entryIdx = mirrorDefs[i][0] & 0x3FF;
			long[][] entry = cellData[setIdx][entryIdx];
			int palCount = paletteTables[setIdx] == null ? 1 : paletteTables[setIdx].length;
			byte[] palette = paletteTables[setIdx];
			// Collects each distinct image index used by the source entry into a slot of the same
			// number; with a palette the untinted image is loaded again from the pak, otherwise
			// the set's stored image is reused.
			for (int j = 0; j < entry.length; j++) {
				for (int k = 0; k < entry[j].length; k++) {
					long v = entry[j][k];
					int imgIdx = (int) ((v >> 28) & 0x3FFL);
					if (imgIdx >= sourceImages.size()) sourceImages.setSize(imgIdx + 1);
					if (paletteTables[setIdx] == null) {
						sourceImages.setElementAt(frameImages[setIdx][imgIdx], imgIdx);
					} else {
						sourceImages.setElementAt(pak.loadImage(new StringBuffer().append("").append(imgIdx).toString(), false, true), imgIdx);
					}
				}
			}
			// Count of base image indices before new images are appended; new images get indices
			// from here up. For example, 40 slots with palCount 4 give 10, so the first new image
			// is index 10.
			int imagesPerLayer = frameImages[setIdx].length / palCount;
			// With step 10 and limit 360, this makes 35 entries for angles 10 through 350, each
			// with as many frames as the source.
			long[][][] newEntry = new long[mirrorDefs[i][2] / mirrorDefs[i][1] - 1][entry.length][];
			int j = 0;
			for (int angle = mirrorDefs[i][1]; angle < mirrorDefs[i][2]; angle += mirrorDefs[i][1]) {
				for (int k = 0; k < entry.length; k++) {
					newEntry[j][k] = new long[entry[k].length];
					for (int l = 0; l < entry[k].length; l++) {
						long v = entry[k][l];
						int x = (int) (v & 16383L);
						x -= 8000;
						int y = (int) ((v >> 14) & 16383L);
						y -= 8000;
						int imgIdx = (int) ((v >> 28) & 0x3FFL);
						int outImgIdx;
						int transformType;
						// Only these angles produce new bitmaps; ImageTransform.minBound then
						// holds the rotated image's top-left offset, read just below.
						if (angle < 90) {
							// an image already used by an earlier layer is not rendered again
							shared = 0;
							int layer;
							for (layer = 0; layer < k; layer++) {
								for (refCell = 0; refCell < entry[layer].length; refCell++) {
									long ref = entry[layer][refCell];
									int refImgIdx = (int) ((ref >> 28) & 0x3FFL);
									if (refImgIdx == imgIdx) {
										shared = 1;
										break;
									}
								}
								if (shared != 0) break;
							}
							if (shared == 0) {
								if (palette == null) {
									mirroredImages.addElement(ImageTransform.transformImage((Image) sourceImages.elementAt(imgIdx), angle, x, y,
											false));
									outImgIdx = mirroredImages.size() - 1;
								} else {
									Image rotated = ImageTransform.transformImage((Image) sourceImages.elementAt(imgIdx), angle, x, y, true);
									// Each palette value selects four consecutive bytes of
									// PakReader.table as tint arguments: value 3 uses entries 12
									// to 15.
									int tintBase = palette[0] << 2;
									mirroredImages.addElement(ImageTransform.tintImage(rotated, PakReader.table[tintBase],
											PakReader.table[tintBase + 1], PakReader.table[tintBase + 2],
											PakReader.table[tintBase + 3], true));
									// Every rendered image adds palCount variants, so dividing the
									// first variant's position by palCount gives its base index:
									// with palCount 3, position 9 gives 3.
									outImgIdx = (mirroredImages.size() - 1) / palCount;
									for (int slot = 1; slot < palette.length; slot++) {
										tintBase = palette[slot] << 2;
										mirroredImages.addElement(ImageTransform.tintImage(rotated, PakReader.table[tintBase],
												PakReader.table[tintBase + 1], PakReader.table[tintBase + 2],
												PakReader.table[tintBase + 3], true));
									}
								}
								// Adds 8000 back so the offset matches the packed encoding.
								x = ImageTransform.minBound.x + 8000;
								y = ImageTransform.minBound.y + 8000;
							} else {
								// The image was already rendered for an earlier frame at this
								// angle, so only its rotated bounding box is computed here, and
								// its index is copied from that frame's packed cell.
								Image sharedImg = (Image) sourceImages.elementAt(imgIdx);
								corners[0].set(x, y);
								corners[1].set(corners[0].x + sharedImg.getWidth(), corners[0].y);
								corners[2].set(corners[1].x, corners[1].y + sharedImg.getHeight());
								corners[3].set(corners[0].x, corners[2].y);
								Point.rotate(corners, corners, angle);
								Point.bounds(corners, minCorner, maxCorner);
								// This index already includes imagesPerLayer, which is why the
								// offset is added below only when shared is 0.
								outImgIdx = (int) (newEntry[j][layer][refCell] >> 28 & 0x3FFL);
								x = minCorner.x + 8000;
								y = minCorner.y + 8000;
							}
							transformType = 0;
						} else {
							// At 180 - step, the original image is drawn with transform 2
							// (mirror), and x is reflected: x 5 with width 20 becomes -25.
							if (angle == 180 - mirrorDefs[i][1]) {
								Image mirrorImage = (Image) sourceImages.elementAt(imgIdx);
								outImgIdx = (int) ((entry[k][l]) >> 28 & 0x3FFL);
								transformType = 2;
								minCorner.x = -x - mirrorImage.getWidth();
								minCorner.y = y;
							} else if (angle == 270 - mirrorDefs[i][1]) {
								Image mirrorImage = (Image) sourceImages.elementAt(imgIdx);
								outImgIdx = (int) ((entry[k][l]) >> 28 & 0x3FFL);
								transformType = 7;
								minCorner.y = -x - mirrorImage.getWidth();
								minCorner.x = -y - mirrorImage.getHeight();
							} else if (angle == 270) {
								Image mirrorImage = (Image) sourceImages.elementAt(imgIdx);
								corners[0].set(x, y);
								corners[1].set(corners[0].x + mirrorImage.getWidth(), corners[0].y);
								corners[2].set(corners[1].x, corners[1].y + mirrorImage.getHeight());
								corners[3].set(corners[0].x, corners[2].y);
								Point.rotate(corners, corners, angle);
								Point.bounds(corners, minCorner, maxCorner);
								outImgIdx = (int) ((entry[k][l]) >> 28 & 0x3FFL);
								transformType = 6;
							} else if (angle >= 90 && angle < 180 - mirrorDefs[i][1]) {
								long src = newEntry[(180 - angle) / mirrorDefs[i][1] - 2][k][l];
								int x2 = (int) (src & 16383L);
								int y2 = (int) ((src >> 14) & 16383L);
								x2 -= 8000;
								y2 -= 8000;
								outImgIdx = (int) (src >> 28 & 0x3FFL);
								transformType = 2;
								// Recovers the first variant's position in mirroredImages from the
								// stored index: imagesPerLayer 10, index 13 and palCount 2 give
								// position 6.
								minCorner.x = -x2 - ((Image) mirroredImages.elementAt((outImgIdx - imagesPerLayer) * palCount)).getWidth();
								minCorner.y = y2;
							} else if (angle > 170 && angle < 270 - mirrorDefs[i][1]) {
								// Same scheme as the mirror case, located from 270 - angle and
								// drawn with transform 7.
								long src = newEntry[(270 - angle) / mirrorDefs[i][1] - 2][k][l];
								int x2 = (int) (src & 16383L);
								int y2 = (int) ((src >> 14) & 16383L);
								x2 -= 8000;
								y2 -= 8000;
								outImgIdx = (int) (src >> 28 & 0x3FFL);
								transformType = 7;
								Image mirrorImage = (Image) mirroredImages.elementAt((outImgIdx - imagesPerLayer) * palCount);
								minCorner.y = -x2 - mirrorImage.getWidth();
								minCorner.x = -y2 - mirrorImage.getHeight();
							} else {
								Image mirrorImage = (Image) sourceImages.elementAt(imgIdx);
								corners[0].set(x, y);
								corners[1].set(corners[0].x + mirrorImage.getWidth(), corners[0].y);
								corners[2].set(corners[1].x, corners[1].y + mirrorImage.getHeight());
								corners[3].set(corners[0].x, corners[2].y);
								Point.rotate(corners, corners, angle);
								Point.bounds(corners, minCorner, maxCorner);
								outImgIdx = (int) (newEntry[(angle - 270) / mirrorDefs[i][1] - 1][k][l] >> 28 & 0x3FFL);
								transformType = 6;
							}
							x = minCorner.x + 8000;
							y = minCorner.y + 8000;
						}
						if (angle < 90 && shared == 0) {
							outImgIdx += imagesPerLayer;
						}
						// Bits 0-13 hold x + 8000, bits 14-27 y + 8000, bits 28-37 the image index
						// and bits 38-40 the transform; an x offset of -3 is stored as 7997.
						long packed = (x & 16383L) | ((y & 16383L) << 14) | ((outImgIdx & 0x3FFL) << 28) | ((transformType & 7L) << 38);
						newEntry[j][k][l] = packed;
					}
				}
				j++;
			}
			// Copies the set's entries and inserts the new ones right after the source entry, all
			// sharing the source entry's timing array. With 5 entries, source 1 and 35 new ones,
			// old entry 2 moves to 37.
			long[][][] mergedData = new long[cellData[setIdx].length + newEntry.length][][];
			byte[][] mergedTimings = new byte[cellData[setIdx].length + newEntry.length][];
			j = 0;
			for (int k = 0; k < mergedData.length; k++) {
				mergedData[k] = cellData[setIdx][j];
				mergedTimings[k] = frameTimings[setIdx][j];
				if (j == entryIdx) {
					for (int n = 0; n < newEntry.length; n++) {
						k++;
						mergedData[k] = newEntry[n];
						mergedTimings[k] = frameTimings[setIdx][j];
					}
				}
				j++;
			}
			cellData[setIdx] = mergedData;
			frameTimings[setIdx] = mergedTimings;
			int l = 0;
			// New images go after all existing ones, which matches the imagesPerLayer offset used
			// in the packed indices.
			Image[] imgs = new Image[frameImages[setIdx].length + mirroredImages.size()];
			for (int n = 0; n < frameImages[setIdx].length; n++) {
				imgs[l++] = frameImages[setIdx][n];
			}
			for (int n = 0; n < mirroredImages.size(); n++) {
				imgs[l++] = (Image) mirroredImages.elementAt(n);
			}
			frameImages[setIdx] = imgs;
			mirroredImages.removeAllElements();
		}
		sourceImages.removeAllElements();
		ImageTransform.release();
		World.sync();
	}

	/**
	 * Replaces the source entry with limit / step frames, each built from the source's first frame
	 * turned by 0, step, 2*step and so on: step 10 and limit 360 give 36 frames from 0 to 350
	 * degrees. Unlike mirroring there is no check for images shared between cells, and the angle
	 * bands are fixed numbers.
	 */
	private static void addFlippedFrames(int[][] flipDefs, PakReader pak) {
		ImageTransform.initCorners();
		Vector sourceImages = new Vector();
		Vector flippedImages = new Vector();
		Point minCorner = new Point();
		Point maxCorner = new Point();
		Point[] corners = new Point[4];
		for (int i = 0; i < corners.length; i++) {
			corners[i] = new Point();
		}
		for (int i = 0; i < flipDefs.length; i++) {
			int setIdx = flipDefs[i][0] >> 10;
			int entryIdx = flipDefs[i][0] & 0x3FF;
			long[][] srcEntry = cellData[setIdx][entryIdx];
			int palCount = paletteTables[setIdx] == null ? 1 : paletteTables[setIdx].length;
			byte[] palette = paletteTables[setIdx];
			for (int j = 0; j < srcEntry.length; j++) {
				for (int k = 0; k < srcEntry[j].length; k++) {
					long v = srcEntry[j][k];
					int cellImgIdx = (int) ((v >> 28) & 0x3FFL);
					// Grows the vector first so slot cellImgIdx exists; each image keeps its own slot.
					if (cellImgIdx >= sourceImages.size()) sourceImages.setSize(cellImgIdx + 1);
					if (paletteTables[setIdx] == null) {
						sourceImages.setElementAt(frameImages[setIdx][cellImgIdx], cellImgIdx);
					} else {
						sourceImages.setElementAt(pak.loadImage(new StringBuffer().append("").append(cellImgIdx).toString(), false, true), cellImgIdx);
					}
				}
			}
			int imagesPerLayer = frameImages[setIdx].length / palCount;
			long[][][] newEntry = new long[1][(flipDefs[i][2] / flipDefs[i][1])][];
			int angle = 0;
			for (int j = 0; j < newEntry[0].length; j++) {
				newEntry[0][j] = new long[srcEntry[0].length];
				for (int k = 0; k < srcEntry[0].length; k++) {
					long v = srcEntry[0][k];
					int x = (int) (v & 16383L);
					x -= 8000;
					int y = (int) ((v >> 14) & 16383L);
					y -= 8000;
					int imgIdx = (int) ((v >> 28) & 0x3FFL);
					int outImgIdx;
					int transformType;
					// Includes angle 0, so the first frame also gets a newly rendered copy.
					if (angle < 90) {
						if (palette == null) {
							flippedImages.addElement(ImageTransform.transformImage((Image) sourceImages.elementAt(imgIdx), angle, x, y, false));
							outImgIdx = flippedImages.size() - 1;
						} else {
							Image rotated = ImageTransform.transformImage((Image) sourceImages.elementAt(imgIdx), angle, x, y, true);
							int tintBase = palette[0] << 2;
							flippedImages.addElement(ImageTransform.tintImage(rotated, PakReader.table[tintBase],
									PakReader.table[tintBase + 1], PakReader.table[tintBase + 2],
									PakReader.table[tintBase + 3], true));
							outImgIdx = (flippedImages.size() - 1) / palCount;
							for (int m = 1; m < palette.length; m++) {
								int variantTintBase = palette[m] << 2;
								flippedImages.addElement(ImageTransform.tintImage(rotated, PakReader.table[variantTintBase],
										PakReader.table[variantTintBase + 1], PakReader.table[variantTintBase + 2],
										PakReader.table[variantTintBase + 3], true));
							}
						}
						x = ImageTransform.minBound.x + 8000;
						y = ImageTransform.minBound.y + 8000;
						transformType = 0;
					} else {
						if (angle == 170) {
							Image mirrorImage = (Image) sourceImages.elementAt(imgIdx);
							outImgIdx = (int) ((srcEntry[0][k]) >> 28 & 0x3FFL);
							transformType = 2;
							minCorner.x = -x - mirrorImage.getWidth();
							minCorner.y = y;
						} else if (angle >= 260 && angle < 270) {
							Image mirrorImage = (Image) sourceImages.elementAt(imgIdx);
							outImgIdx = (int) ((srcEntry[0][k]) >> 28 & 0x3FFL);
							transformType = 7;
							minCorner.y = -x - mirrorImage.getWidth();
							minCorner.x = -y - mirrorImage.getHeight();
						} else if (angle == 270) {
							Image mirrorImage = (Image) sourceImages.elementAt(imgIdx);
							corners[0].set(x, y);
							corners[1].set(corners[0].x + mirrorImage.getWidth(), corners[0].y);
							corners[2].set(corners[1].x, corners[1].y + mirrorImage.getHeight());
							corners[3].set(corners[0].x, corners[2].y);
							Point.rotate(corners, corners, angle);
							Point.bounds(corners, minCorner, maxCorner);
							outImgIdx = (int) ((srcEntry[0][k]) >> 28 & 0x3FFL);
							transformType = 6;
						} else if (angle >= 90 && angle < 170) {
							// Frame j holds angle j * step, so with step 10 and angle 120 this
							// reads frame 4 and mirrors it with transform 2.
							long src = newEntry[0][(180 - angle) / flipDefs[i][1] - 2][k];
							int x2 = (int) (src & 16383L);
							int y2 = (int) ((src >> 14) & 16383L);
							x2 -= 8000;
							y2 -= 8000;
							outImgIdx = (int) (src >> 28 & 0x3FFL);
							transformType = 2;
							minCorner.x = -x2 - ((Image) flippedImages.elementAt((outImgIdx - imagesPerLayer) * palCount)).getWidth();
							minCorner.y = y2;
						} else if (angle > 170 && angle < 260) {
							// With step 10 and angle 200 this reads frame 5 and draws it with
							// transform 7.
							long src = newEntry[0][(270 - angle) / flipDefs[i][1] - 2][k];
							int x2 = (int) (src & 16383L);
							int y2 = (int) ((src >> 14) & 16383L);
							x2 -= 8000;
							y2 -= 8000;
							outImgIdx = (int) (src >> 28 & 0x3FFL);
							transformType = 7;
							Image flipped = (Image) flippedImages.elementAt((outImgIdx - imagesPerLayer) * palCount);
							minCorner.y = -x2 - flipped.getWidth();
							minCorner.x = -y2 - flipped.getHeight();
						} else {
							Image mirrorImage = (Image) sourceImages.elementAt(imgIdx);
							corners[0].set(x, y);
							corners[1].set(corners[0].x + mirrorImage.getWidth(), corners[0].y);
							corners[2].set(corners[1].x, corners[1].y + mirrorImage.getHeight());
							corners[3].set(corners[0].x, corners[2].y);
							Point.rotate(corners, corners, angle);
							Point.bounds(corners, minCorner, maxCorner);
							// With step 10 and angle 300 this reads the index stored in frame 2.
							outImgIdx = (int) ((newEntry[0][(angle - 270) / flipDefs[i][1] - 1][k]) >> 28 & 0x3FFL);
							transformType = 6;
						}
						x = minCorner.x + 8000;
						y = minCorner.y + 8000;
					}
					// Every cell at these angles was rendered here, so each new index is offset
					// past the existing base images.
					if (angle < 90) outImgIdx += imagesPerLayer;
					long packed = (x & 16383L) | ((y & 16383L) << 14) | ((outImgIdx & 0x3FFL) << 28) | ((transformType & 7L) << 38);
					newEntry[0][j][k] = packed;
				}
				angle += flipDefs[i][1];
			}
			int next = 0;
			// The entry count of the set does not change, so other animation indices in the set
			// stay valid.
			cellData[setIdx][entryIdx] = newEntry[0];
			// Every generated frame takes the duration of the source's first frame.
			byte firstTiming = frameTimings[setIdx][entryIdx][0];
			frameTimings[setIdx][entryIdx] = new byte[newEntry[0].length];
			for (int m = 0; m < newEntry[0].length; m++) {
				frameTimings[setIdx][entryIdx][m] = firstTiming;
			}
			Image[] imgs = new Image[frameImages[setIdx].length + flippedImages.size()];
			for (int n = 0; n < frameImages[setIdx].length; n++) {
				imgs[next++] = frameImages[setIdx][n];
			}
			for (int n = 0; n < flippedImages.size(); n++) {
				imgs[next++] = (Image) flippedImages.elementAt(n);
			}
			frameImages[setIdx] = imgs;
			flippedImages.removeAllElements();
		}
	}

	/**
	 * paletteIdx is a slot position, not a palette value; setPalette and findPaletteIndex convert
	 * a value to a slot. Image 3 with palCount 4 and paletteIdx 2 draws slot 14.
	 */
	public static void drawFrame(Graphics g, int x, int y, int animIndex, int frameIndex, int paletteIdx, int anchorH, int anchorV) {
		int setIdx = animIndex >> 10;
		long[] cells = cellData[setIdx][animIndex & 0x3FF][frameIndex];
		Image[] imgs = frameImages[setIdx];
		int palCount;
		if (paletteTables[setIdx] != null) {
			palCount = paletteTables[setIdx].length;
		} else {
			palCount = 1;
		}
		for (int i = 0; i < cells.length; i++) {
			long v = cells[i];
			int cx = (int) (v & 16383L);
			cx -= 8000;
			int cy = (int) ((v >> 14) & 16383L);
			cy -= 8000;
			int imgIdx = (int) ((v >> 28) & 0x3FFL) * palCount;
			int transform = (int) ((v >> 38) & 7L);
			// A nonzero transform draws the whole image through drawRegion, with the transform
			// codes that addMirroredFrames and addFlippedFrames stored.
			if (transform != 0) {
				g.drawRegion(imgs[imgIdx + paletteIdx], 0, 0, imgs[imgIdx + paletteIdx].getWidth(), imgs[imgIdx + paletteIdx].getHeight(),
						transform, x + cx, y + cy, anchorH | anchorV);
			} else {
				g.drawImage(imgs[imgIdx + paletteIdx], x + cx, y + cy, anchorH | anchorV);
			}
		}
	}

	/**
	 * animIndex is packed as set << 10 | entry.
	 */
	public AnimatedSprite(int animIndex) {
		this.animIndex = animIndex;
	}

	/**
	 * Draws the current frame, then loads the duration of the frame just drawn plus tickOffset, so
	 * advance times that frame. With autoAdvance false the caller must call advance itself.
	 */
	public final void draw(Graphics g, int x, int y) {
		if (!visible) return;
		drawFrame(g, x, y, animIndex, frame, paletteIndex, anchorX, anchorY);
		if (playing && enabled) {
			ticksPerFrame = frameTimings[animIndex >> 10][animIndex & 0x3FF][frame] + tickOffset;
			if (autoAdvance) advance();
		}
	}

	/**
	 * Only the stepping direction changes; the current frame stays where it is.
	 */
	public final void setReverse(boolean rev) {
		direction = rev ? -1 : 1;
		reverse = rev;
	}

	/**
	 * Jumps to start. When frame reaches end while looping, it is replaced by start, so with start
	 * 2 and end 5 going forward the frames run 2, 3, 4, 2. With stopAtEnd, playback halts showing
	 * end.
	 */
	public final void setRange(int start, int end) {
		startFrame = start;
		frame = start;
		endFrame = end;
		hasRange = true;
	}

	public final void setAnchor(int ax, int ay) {
		anchorX = ax;
		anchorY = ay;
	}

	/**
	 * Steps once tickCounter reaches ticksPerFrame: with 3 the frame changes on every third call,
	 * and with 0 or less it changes on every call.
	 */
	public final void advance() {
		tickCounter++;
		if (tickCounter >= ticksPerFrame) {
			long[][][] entries = cellData[animIndex >> 10];
			int entryIdx = animIndex & 0x3FF;
			tickCounter = 0;
			frame += direction;
			if (!hasRange) {
				if (!reverse) {
					// Without a range, running past either end stops on the last frame shown or
					// wraps to the other end.
					if (frame >= entries[entryIdx].length) {
						if (stopAtEnd) {
							playing = false;
							frame = entries[entryIdx].length - 1;
						} else {
							frame = 0;
						}
					}
				} else if (frame < 0) {
					if (stopAtEnd) {
						playing = false;
						frame = 0;
					} else {
						frame = entries[entryIdx].length - 1;
					}
				}
			} else {
				// With a range, the frame first wraps at the entry's ends and is only then
				// compared with endFrame, so a range may cross the end of the entry.
				if (!reverse) {
					frame = frame >= entries[entryIdx].length ? 0 : frame;
				} else {
					frame = frame < 0 ? entries[entryIdx].length - 1 : frame;
				}
				if (frame == endFrame) {
					if (stopAtEnd) {
						playing = false;
						frame = endFrame;
					} else {
						frame = startFrame;
					}
				}
			}
		}
	}

	/**
	 * Both size helpers pass palette value 0, which measureFrame maps to the slot holding 0, or to
	 * slot 0.
	 */
	public static int getFrameWidth(int animIndex, int frameIndex) {
		return measureFrame(animIndex, frameIndex, 0)[2];
	}

	public static int getFrameHeight(int animIndex, int frameIndex) {
		return measureFrame(animIndex, frameIndex, 0)[3];
	}

	public static int getFrameCount(int animIndex) {
		return cellData[animIndex >> 10][animIndex & 0x3FF].length;
	}

	/**
	 * Returns the box around all cells of one frame, relative to the drawing point, as [left, top,
	 * width, height] in the shared bounds array. Cells at (-10, -20) sized 20x30 and at (5, 0)
	 * sized 10x10 give [-10, -20, 25, 30]; a frame with no cells gives width and height -19998.
	 */
	public static int[] measureFrame(int animIndex, int frameIndex, int paletteIdx) {
		int left = 9999;
		int top = 9999;
		int right = -9999;
		int bottom = -9999;
		int setIdx = animIndex >> 10;
		int entryIdx = animIndex & 0x3FF;
		long[] cells = cellData[setIdx][entryIdx][frameIndex];
		Image[] imgs = frameImages[setIdx];
		// Unlike drawFrame, this takes a palette value and converts it to a slot.
		paletteIdx = findPaletteIndex(setIdx, paletteIdx);
		int palCount = paletteTables[setIdx] != null ? paletteTables[setIdx].length : 1;
		for (int i = 0; i < cells.length; i++) {
			long v = cells[i];
			int x = (int) (v & 16383L);
			x -= 8000;
			int y = (int) ((v >> 14) & 16383L);
			y -= 8000;
			int imgIdx = (int) ((v >> 28) & 0x3FFL) * palCount;
			int w = imgs[imgIdx + paletteIdx].getWidth();
			int h = imgs[imgIdx + paletteIdx].getHeight();
			int transform = (int) ((v >> 38) & 7L);
			// rotating transforms swap width and height
			if (transform == 5 || transform == 7 || transform == 6 || transform == 4) {
				int oldWidth = w;
				w = h;
				h = oldWidth;
			}
			if (x < left) left = x;
			if (y < top) top = y;
			if (x + w > right) right = x + w;
			if (y + h > bottom) bottom = y + h;
		}
		bounds[0] = left;
		bounds[1] = top;
		bounds[2] = right - left;
		bounds[3] = bottom - top;
		return bounds;
	}

	/**
	 * Unions the boxes of every frame in the entry into the same shared array; each measureFrame
	 * result is read before the next call overwrites it.
	 */
	public static int[] measureSet(int animIndex, int xOffset) {
		int left = 9999;
		int top = 9999;
		int right = -9999;
		int bottom = -9999;
		int entryCount = getFrameCount(animIndex);
		for (int i = 0; i < entryCount; i++) {
			int[] frameBounds = measureFrame(animIndex, i, 0);
			if (frameBounds[0] < left) left = frameBounds[0];
			if (frameBounds[1] < top) top = frameBounds[1];
			if (frameBounds[0] + frameBounds[2] > right) right = frameBounds[0] + frameBounds[2];
			if (frameBounds[1] + frameBounds[3] > bottom) bottom = frameBounds[1] + frameBounds[3];
		}
		bounds[0] = left;
		bounds[1] = top;
		bounds[2] = right - left;
		bounds[3] = bottom - top;
		return bounds;
	}

	/**
	 * Frees every loaded set except 1, 10 and 22, which stay loaded; getPreviewImage relies on set
	 * 10.
	 */
	public static void clearLoaded() {
		for (int i = 0; i < setCount; i++) {
			if (i == 10 || i == 22 || i == 1) continue;
			cellData[i] = null;
			frameTimings[i] = null;
			frameImages[i] = null;
			sourceIds[i] = null;
			paletteTables[i] = null;
		}
		World.sync();
	}

	public static void unloadSet(int setIdx) {
		cellData[setIdx] = null;
		frameTimings[setIdx] = null;
		frameImages[setIdx] = null;
		sourceIds[setIdx] = null;
		paletteTables[setIdx] = null;
		World.sync();
	}

	/**
	 * Leaves animIndex, paletteIndex, anchors and the stored range bounds as they are; clearing
	 * hasRange makes advance ignore the bounds.
	 */
	public final void reset() {
		frame = 0;
		ticksPerFrame = 1;
		tickOffset = 0;
		tickCounter = 0;
		direction = 1;
		autoAdvance = true;
		visible = true;
		playing = true;
		hasRange = false;
		reverse = false;
		stopAtEnd = false;
	}

	/**
	 * Always reads set 10, entry 0, frame 0 and takes the image of its last cell. A palettePrimary
	 * of 0 skips the palette lookup and uses the image index directly as the slot.
	 */
	public static final Image getPreviewImage(int setIdx, int palRole, int palettePrimary) {
		int imgIdx = (int) ((cellData[10][0][0][cellData[10][0][0].length - 1]) >> 28 & 0x3FFL);
		int paletteSlot = 0;
		int palCount = 1;
		if (palettePrimary != 0) {
			paletteSlot = findPaletteIndex(10, palettePrimary);
			palCount = paletteTables[10].length;
		}
		return frameImages[10][imgIdx * palCount + paletteSlot];
	}

	/**
	 * Linear search comparing with signed bytes, so a stored byte 0xFF only matches -1. A missing
	 * table or an unmatched value gives slot 0.
	 */
	public static final int findPaletteIndex(int setIdx, int paletteValue) {
		if (paletteTables[setIdx] == null) return 0;
		for (int i = 0; i < paletteTables[setIdx].length; i++) {
			if (paletteValue == paletteTables[setIdx][i]) return i;
		}
		return 0;
	}

	public final void setPalette(int palID) {
		paletteIndex = findPaletteIndex(animIndex >> 10, palID);
	}

	/**
	 * Returns false when record 1 of the record store matches markerB, when the decoded property
	 * matches markerA, or when no result was produced. As a side effect it sets Point.resourcePath
	 * and Point.platformId, which checkOnline reads.
	 */
	static boolean checkRecordStore(Hashtable props, String key, int seed) {
		boolean valid = true;
		RecordStore rs = null;
		String result = null;
		try {
			Point.resourcePath = Actor.getResourcePath();
			String platformId = Actor.getPlatformId();
			Point.platformId = platformId;
			// Keeps the last 32 characters of the id, or the whole id when it is shorter: 40
			// characters start at index 8.
			String truncated = platformId.substring(Math.max(32, platformId.length()) - 32);
			rs = RecordStore.openRecordStore(truncated, true);
			if (rs.getNumRecords() != 0) {
				byte[] record;
				if ((record = rs.getRecord(1)) != null) {
					String recordStr = new String(record);
					String markerB = new String(Buffers.markerB);
					if (recordStr.equals(markerB)) {
						valid = false;
					}
				}
			}
			result = (String) props.get(key);
			result = new String(Cipher.transform(result, seed, false));
			String markerA = new String(Buffers.markerA);
			if (result.equals(markerA)) {
				valid = false;
			}
		} catch (Exception ex) {
		} finally {
			try {
				// rs is null if opening failed; the resulting exception is swallowed here.
				rs.closeRecordStore();
			} catch (Exception ex) {
			}
		}
		if (result == null) valid = false;
		return valid;
	}

	/**
	 * n starts as a bounded random magnitude. Paths that negate n and then throw are negated again
	 * in the catch, so they end with n's starting sign, which is also stored under hashKey. Only a
	 * matching server reply with no later exception returns the negated value.
	 */
	static int checkOnline(Hashtable table, String key, int count) {
		int n = Math.min(Math.abs(ToastMessage.randomValue()), Main.engine.sessionTimeout >> 2);
		RecordStore rs = null;
		HttpConnection conn = null;
		DataInputStream in = null;
		DataOutputStream out = null;
		try {
			try {
				String rawToken = (String) table.get(key);
				new String(ToastMessage.httpUrlPrefix);
				if (rawToken != null) {
					n = -n;
					throw new Exception();
				}
				String platform = Point.platformId;
				String platid = platform.substring(Math.max(32, platform.length()) - 32);
				// Uses the same truncated store name as checkRecordStore, so both methods read and
				// write the same record 1.
				rs = RecordStore.openRecordStore(platid, true);
				byte[] record;
				// On first use the store is empty, so record 1 is created from cldcPropertyKey.
				if (rs.getNumRecords() == 0) {
					record = ToastMessage.cldcPropertyKey;
					rs.addRecord(record, 0, record.length);
				} else {
					record = rs.getRecord(1);
					String recordStr = new String(record);
					String markerB = new String(Buffers.markerB);
					if (recordStr.equals(markerB)) {
						n = -n;
						table.put(new String(Buffers.hashKey), new StringBuffer().append("").append(n).toString());
						throw new Exception();
					}
				}
				String url = new String(Cipher.transform(rawToken, count, false));
				String markerA = new String(Buffers.markerA);
				if (url.equals(markerA)) {
					n = -n;
					table.put(new String(Buffers.hashKey), new StringBuffer().append("").append(n).toString());
					throw new Exception();
				}
				// An empty resource path, as left by a failed checkRecordStore, aborts before any
				// connection is opened.
				if (Point.resourcePath.equals("")) throw new Exception();
				long num = Buffers.hash(new StringBuffer().append(GameScreen.prodId).append(Point.resourcePath).append(GameScreen.portId).toString());
				conn = (HttpConnection) Connector.open(url);
				conn.setRequestMethod("POST");
				conn.setRequestProperty(new String(Buffers.headerName), new String(Buffers.headerValue));
				out = ((OutputConnection) conn).openDataOutputStream();
				// The POST body is two zero bytes followed by the resource path in modified UTF-8.
				out.writeByte(0);
				out.writeByte(0);
				out.writeUTF(Point.resourcePath);
				out.close();
				// The reply counts as a match only with status 200 and a first long equal to the
				// hash of prodId, resourcePath and portId.
				if (conn.getResponseCode() == 200
						&& (in = ((InputConnection) conn).openDataInputStream()).readLong() == num) {
					n = -n;
					table.put(new String(Buffers.hashKey), new StringBuffer().append("").append(n).toString());
					// Storing markerB in record 1 makes later checkRecordStore calls return false
					// and later calls here take the markerB branch.
					record = Buffers.markerB;
				}
				rs.setRecord(1, record, 0, record.length);
				String property = ((MIDlet) Main.instance).getAppProperty(new String(ToastMessage.jarSizeKey));
				if (property.equals(new String(ToastMessage.sdkPropertyKey))) {
					table.put(new String(ToastMessage.versionPropertyKey), new StringBuffer().append("").append(n).toString());
				} else {
					// Builds one number per character of the property, cycling 0, 4, 8, 12: a
					// length of 5 gives "048120".
					int length = property.length();
					String digits = "";
					for (int i = 0; i < length; i++) {
						digits = new StringBuffer().append(digits).append("").append(i << 2 & 15).toString();
					}
					table.put(new String(ToastMessage.cldcPropertyKey), digits);
				}
			} catch (Exception ex) {
				n = -n;
				table.put(new String(Buffers.hashKey), new StringBuffer().append("").append(n).toString());
			}
		} finally {
			// Each resource closes in its own try, so a null or failing one does not stop the
			// others from closing.
			try {
				rs.closeRecordStore();
			} catch (Exception ex) {
			}
			try {
				conn.close();
			} catch (Exception ex) {
			}
			try {
				in.close();
			} catch (Exception ex) {
			}
			try {
				out.close();
			} catch (Exception ex) {
			}
		}
		return n;
	}
}
