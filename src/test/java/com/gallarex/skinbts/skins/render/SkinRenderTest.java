/*
 * Robolectric tests of how SkinRender handles the old 64×32 skin layout. isOldSkin tells an old
 * skin apart by its height. convertSkin is expected to return a 64×64 skin with the right leg and
 * right arm copied, mirrored, into the left limb areas.
 */
package com.gallarex.skinbts.skins.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkinRenderTest {

    @Test
    public void onlyHalfHeightSkinsAreOld() {
        // Only the height decides: 64×32 is old and 64×64 is not.
        assertTrue(SkinRender.isOldSkin(Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888)));
        assertFalse(SkinRender.isOldSkin(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void convertMirrorsTheRightLimbsIntoTheLeftOnes() {
        Bitmap old = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        old.setPixel(0, 0, Color.CYAN);
        old.setPixel(4, 20, Color.RED);     // right leg, front face, outer column
        old.setPixel(0, 20, Color.GREEN);   // right leg, outer side
        old.setPixel(8, 20, Color.BLUE);    // right leg, inner side
        old.setPixel(44, 16, Color.YELLOW); // right arm, top face

        Bitmap skin = SkinRender.convertSkin(old);
        assertEquals(64, skin.getWidth());
        assertEquals(64, skin.getHeight());
        // Pixels outside the limbs, such as (0,0), keep their place unchanged.
        assertEquals(Color.CYAN, skin.getPixel(0, 0));
        // The front face is mirrored: old x 4 at y 20 lands at x 23, y 52, and x 20 stays
        // transparent (0) because its source column was never set.
        assertEquals(Color.RED, skin.getPixel(23, 52));
        assertEquals(0, skin.getPixel(20, 52));
        // Mirroring swaps the sides: the outer side at x 0 becomes x 27, and the inner side at x 8
        // becomes x 19.
        assertEquals(Color.GREEN, skin.getPixel(27, 52));
        assertEquals(Color.BLUE, skin.getPixel(19, 52));
        // The arm's top face at x 44, y 16 lands at x 39, y 48, mirrored and 32 rows down.
        assertEquals(Color.YELLOW, skin.getPixel(39, 48));
    }
}
