/*
 * Converts an old-format skin to the 64x64 layout. isOldSkin tests for the 2:1 shape. convertSkin
 * copies the image into a bitmap twice as tall, then fills in the new left leg and left arm with
 * one mirrorLimb call each. Every coordinate is in 64-wide skin units multiplied by scale, so
 * larger skins with the same layout convert the same way.
 */
package com.gallarex.skinbts.skins.render;

import android.graphics.Bitmap;

/**
 * Skin format rules. An old skin (64x32, or a multiple) has one leg and one arm; the 64x64
 * format adds the left leg at (16,48) and the left arm at (32,48) below it.
 */
public class SkinRender {

    /**
     * The faces of a limb, in skin pixels from the limb's corner: {x in the old limb, x in the new
     * limb, y, height}, each 4 wide. The two side faces trade places.
     */
    private static final int[][] LIMB_FACES = {
            {4, 4, 0, 4}, {8, 8, 0, 4},
            {0, 8, 4, 12}, {4, 4, 4, 12}, {8, 0, 4, 12}, {12, 12, 4, 12}};

    public static boolean isOldSkin(Bitmap skin) {
        // A 128x64 skin gives true and a 64x64 skin gives false.
        return skin.getHeight() * 2 == skin.getWidth();
    }

    /**
     * The old image in the top half of a skin of twice its height, with the left leg and arm made
     * from the right ones as the format defines: each face mirrored in place and the two side faces
     * swapped. The rest of the new half stays transparent.
     */
    public static Bitmap convertSkin(Bitmap oldSkin) {
        // scale is 1 for a 64-wide skin and 2 for a 128-wide one. A width under 64 gives 0, and
        // then both mirror loops run zero times, leaving only the copied top half.
        int width = oldSkin.getWidth(), height = oldSkin.getHeight(), scale = width / 64;
        Bitmap skin = Bitmap.createBitmap(width, height * 2, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[width * height];
        oldSkin.getPixels(pixels, 0, width, 0, 0, width, height);
        skin.setPixels(pixels, 0, width, 0, 0, width, height);
        mirrorLimb(oldSkin, skin, 0, 16, 16, 48, scale);
        mirrorLimb(oldSkin, skin, 40, 16, 32, 48, scale);
        return skin;
    }

    private static void mirrorLimb(Bitmap from, Bitmap to, int fromX, int fromY, int toX, int toY, int scale) {
        for (int[] face : LIMB_FACES) {
            for (int y = 0; y < face[3] * scale; y++) {
                for (int x = 0; x < 4 * scale; x++) {
                    int pixel = from.getPixel((fromX + face[0]) * scale + x, (fromY + face[2]) * scale + y);
                    // x counts from the face's right edge leftwards, which mirrors the face: with
                    // scale 1, the first source column of face {0, 8, 4, 12} lands at toX + 11.
                    to.setPixel((toX + face[1] + 4) * scale - 1 - x, (toY + face[2]) * scale + y, pixel);
                }
            }
        }
    }
}
