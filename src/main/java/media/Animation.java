package media;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * One resource's animation, as read from its record in "/aa" (big endian):
 *   u8 frameCount, then per image frame:
 *     s16 srcX, srcY, width, height   source region in the sheet
 *     s16 offsetX, offsetY            top-left of the drawing, from the actor's position
 *     s16 body left, top, right, bottom; attack left, top, right, bottom (from the position)
 *   u8 motionCount, then per motion: s16 velX, velY, accelX, accelY (8 fractional bits)
 *   u8 actionCount, then per action: u8 motion index, u8 stepCount,
 *     stepCount x {u8 frame, u8 duration in ticks}
 */
public final class Animation {
    public static long[] resourceKeys;
    public static int[] actionCounts;
    public Image image;
    public Image flashImage;
    public Image effectImage;
    public int posX;
    public int actionCount;
    public short[] regions;
    public short[] boxData;
    public short[] motionTable;
    public byte[] motionIndexes;
    public byte[] frameCounts;
    public byte[][] frameTable;

    public final void load(DataInputStream stream) throws IOException {
        int frames = stream.readUnsignedByte();
        // Six shorts per frame for the region and offset, eight for the body and attack boxes.
        regions = new short[frames * 6];
        boxData = new short[frames << 3];
        for (int i = 0; i < frames; i++) {
            for (int j = 0; j < 6; j++) {
                regions[i * 6 + j] = stream.readShort();
            }
            for (int j = 0; j < 8; j++) {
                boxData[(i << 3) + j] = stream.readShort();
            }
        }
        int motions = stream.readUnsignedByte();
        // Four shorts per motion: velX, velY, accelX, accelY.
        motionTable = new short[motions << 2];
        for (int i = 0; i < motionTable.length; i++) {
            motionTable[i] = stream.readShort();
        }
        actionCount = stream.readUnsignedByte();
        motionIndexes = new byte[actionCount];
        frameCounts = new byte[actionCount];
        frameTable = new byte[actionCount][];
        for (int i = 0; i < actionCount; i++) {
            motionIndexes[i] = stream.readByte();
            frameCounts[i] = stream.readByte();
            // Each step takes two bytes, frame and duration, so the row is stepCount * 2 long.
            frameTable[i] = new byte[frameCounts[i] << 1];
            stream.readFully(frameTable[i]);
        }
    }

    // Draws image frame 'index' at the actor's screen position; flashFrame 1 draws the flash image when there is one
    public final void draw(int flashFrame, int index, int x, int y, boolean facingLeft, boolean unused, Graphics g) {
        // Sheet order: the flash image on flashFrame 1 if present, else the main image, else the
        // effect image.
        Image sheet = flashFrame == 1 && flashImage != null ? flashImage : image != null ? image : effectImage;
        // An index past the loaded frames draws nothing.
        if (sheet == null || index * 6 >= regions.length) {
            return;
        }
        int base = index * 6;
        int width = regions[base + 2];
        int height = regions[base + 3];
        if (width <= 0 || height <= 0) {
            return;
        }
        // Facing left mirrors the drawing about x. With x 100, offsetX 10 and width 30 it spans
        // 110..140 facing right and 60..90 facing left.
        int left = facingLeft ? x - regions[base + 4] - width : x + regions[base + 4];
        g.setClip(0, 0, 240, 320);
        // Transform 2 is the horizontal mirror; anchor 0 places the region by its top-left.
        g.drawRegion(sheet, regions[base], regions[base + 1], width, height, facingLeft ? 2 : 0, left,
                y + regions[base + 5], 0);
    }
}
