import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A sprite's animation (.ani) and images (.bgs), read from the jar root. It draws nothing itself
 * (the canvas's drawSprite does). All numbers are big-endian, as DataInputStream reads them.
 *
 * .ani: short F, then F frames, each: short P, then P parts of {short imageId, dx, dy}, a
 *       negative imageId drawing nothing;
 *       short S, then S sequences, each: short L, then L steps of {short frameId, offX, offY}.
 * .bgs: short C, then C palette colours as int ARGB; short N, then N images, each:
 *       short w, h, then w * h unsigned byte palette indices, row by row.
 */
public final class Sprite {

    // [seq][step]: the frame shown at each step, and the offset added at that step
    public short[][] sequenceFrames;
    public short[][] frameOffsetX;
    public short[][] frameOffsetY;
    // [frame][part]: the image drawn for each part of a frame, and where (from the sprite origin)
    public short[][] partImageIds;
    public short[][] partOffsetX;
    public short[][] partOffsetY;
    // [frame]: the bounds of the frame's parts
    public short[] frameMinX;
    public short[] frameMaxX;
    public short[] frameMinY;
    public short[] frameMaxY;
    // [image]: null where the image was not loaded; the sizes are set for every image
    public Image[] images;
    public short[] imageWidth;
    public short[] imageHeight;
    // Bounds over all frames (largest right and bottom, smallest left and top), for the tile range
    public int maxRight;
    public int maxBottom;
    public int minLeft;
    public int minTop;

    /**
     * flags has one entry per sequence: image i is loaded unless flags is non-null and no flagged
     * sequence shows it. null loads every image. The last three arguments are not used.
     */
    public Sprite(MIDlet midlet, String ani, String bgs, boolean[] flags, boolean unused, int width, int height) {
        try {
            DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream(ani));
            int count = in.readShort();
            partImageIds = new short[count][];
            partOffsetX = new short[count][];
            partOffsetY = new short[count][];
            frameMinX = new short[count];
            frameMaxX = new short[count];
            frameMinY = new short[count];
            frameMaxY = new short[count];
            for (int f = 0; f < count; f++) {
                int parts = in.readShort();
                partImageIds[f] = new short[parts];
                partOffsetX[f] = new short[parts];
                partOffsetY[f] = new short[parts];
                for (int p = 0; p < parts; p++) {
                    partImageIds[f][p] = in.readShort();
                    partOffsetX[f][p] = in.readShort();
                    partOffsetY[f][p] = in.readShort();
                }
            }
            count = in.readShort();
            sequenceFrames = new short[count][];
            frameOffsetX = new short[count][];
            frameOffsetY = new short[count][];
            for (int s = 0; s < count; s++) {
                int steps = in.readShort();
                sequenceFrames[s] = new short[steps];
                frameOffsetX[s] = new short[steps];
                frameOffsetY[s] = new short[steps];
                for (int k = 0; k < steps; k++) {
                    sequenceFrames[s][k] = in.readShort();
                    frameOffsetX[s][k] = in.readShort();
                    frameOffsetY[s][k] = in.readShort();
                }
            }
            in.close();

            in = new DataInputStream(midlet.getClass().getResourceAsStream(bgs));
            int[] palette = new int[in.readShort()];
            for (int i = 0; i < palette.length; i++) {
                palette[i] = in.readInt();
            }
            count = in.readShort();
            images = new Image[count];
            imageWidth = new short[count];
            imageHeight = new short[count];
            boolean[] used = new boolean[count];
            for (int s = 0; s < sequenceFrames.length; s++) {
                if (flags == null || s < flags.length && flags[s]) {
                    for (int k = 0; k < sequenceFrames[s].length; k++) {
                        short[] ids = partImageIds[sequenceFrames[s][k]];
                        for (int p = 0; p < ids.length; p++) {
                            if (ids[p] >= 0) {
                                used[ids[p]] = true;
                            }
                        }
                    }
                }
            }
            for (int i = 0; i < count; i++) {
                imageWidth[i] = in.readShort();
                imageHeight[i] = in.readShort();
                byte[] pixels = new byte[imageWidth[i] * imageHeight[i]];
                in.readFully(pixels);
                if (flags == null || used[i]) {
                    images[i] = createImage(imageWidth[i], imageHeight[i], (byte) 0, pixels, palette);
                }
            }
            in.close();
        } catch (Exception e) {
            System.out.println("Sprite: cannot read " + ani + " / " + bgs + ": " + e);
            return;
        }

        for (int f = 0; f < partImageIds.length; f++) {
            int left = Short.MAX_VALUE, top = Short.MAX_VALUE, right = Short.MIN_VALUE, bottom = Short.MIN_VALUE;
            for (int p = 0; p < partImageIds[f].length; p++) {
                int id = partImageIds[f][p];
                if (id < 0) {
                    continue;
                }
                left = Math.min(left, partOffsetX[f][p]);
                top = Math.min(top, partOffsetY[f][p]);
                right = Math.max(right, partOffsetX[f][p] + imageWidth[id]);
                bottom = Math.max(bottom, partOffsetY[f][p] + imageHeight[id]);
            }
            frameMinX[f] = (short) left;
            frameMinY[f] = (short) top;
            frameMaxX[f] = (short) right;
            frameMaxY[f] = (short) bottom;
            if (f == 0 || right > maxRight) maxRight = right;
            if (f == 0 || bottom > maxBottom) maxBottom = bottom;
            if (f == 0 || left < minLeft) minLeft = left;
            if (f == 0 || top < minTop) minTop = top;
        }
    }

    /** An exactly w x h image whose pixel i has the colour pal[pix[i] & 0xFF]. flag is unused. */
    public static Image createImage(int w, int h, byte flag, byte[] pix, int[] pal) {
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = pal[pix[i] & 0xFF];
        }
        return Image.createRGBImage(argb, w, h, true);
    }

    /** The same as createImage. */
    public static Image createIndexedImage(int w, int h, byte flag, byte[] pix, int[] pal) {
        return createImage(w, h, flag, pix, pal);
    }

    /** Drops the images. */
    public void release() {
        images = null;
    }
}
