/*
 * Checks SkinRenderActivity opened the way a card opens it. The tests cover the view counter, the
 * texture built from an old-format skin, and the layout and model state. They also cover the
 * download button's save, count, ad, permission request, denial, failure and pre-API 23 paths, and
 * the padding of the counter's database key. openViewer builds the activity from the card's
 * extras, and texture reads the bitmap the renderer holds.
 */
package com.gallarex.skinbts.UserInterface;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.Settings;
import android.view.ViewGroup;

import com.gallarex.skinbts.AppTestBase;
import com.gallarex.skinbts.R;
import com.gallarex.skinbts.UnityAds.UnityAdManager;
import com.karumi.dexter.DexterActivity;
import com.unity3d.ads.UnityAds;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public class SkinRenderActivityTest extends AppTestBase {

    private static final int SKIN = Color.rgb(200, 40, 40);

    /** The viewer as a card opens it, with Unity Ads initialised as the splash leaves it. */
    private static SkinRenderActivity openViewer(int skinPosition, String url, String name) {
        UnityAds.initialize(null, "game", false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SkinRenderActivity.class)
                .putExtra("POS", skinPosition).putExtra("POS_ORGI", 0).putExtra("URL_DOWN", url).putExtra("SKIN_NAME", name);
        return Robolectric.buildActivity(SkinRenderActivity.class, intent).setup().get();
    }

    private static Bitmap texture(SkinRenderActivity viewer) {
        // texture is private in the renderer, so reflection reads whichever bitmap the renderer
        // was last given.
        return ReflectionHelpers.getField(viewer.mRenderer, "texture");
    }

    @Test
    public void viewerCountsAViewAndRendersTheOldSkinConverted() throws Exception {
        String url = skinFile("old", 64, 32, SKIN);
        putSkin(3, "Steve", url, 9, 0);
        SkinRenderActivity viewer = openViewer(3, url, "Steve");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);

        // Pixel (0, 0) turns SKIN once the downloaded skin has replaced the starting texture.
        await(() -> texture(viewer).getPixel(0, 0) == SKIN);
        Bitmap texture = texture(viewer);
        // The 64x32 skin comes back 64 high, so it was converted to the new layout.
        assertEquals(64, texture.getHeight());
        // (20, 52) lies inside a face of the new left leg, which was copied from the old right
        // leg. (0, 48) lies outside every face and stays transparent.
        assertEquals(SKIN, texture.getPixel(20, 52));
        assertEquals(0, texture.getPixel(0, 48));
        assertFalse(progress.isShowing());
        // Opening the viewer raises skin0003's views from 9 to 10.
        assertEquals("10", dbValue("skin_pack/skin0003/views"));
        int half = Math.round(viewer.getResources().getDisplayMetrics().heightPixels * 0.5f);
        // The viewer panel is half the screen height, rounded to whole pixels.
        assertEquals(half, viewer.findViewById(R.id.fullScreenCons).getLayoutParams().height);
        assertTrue(ReflectionHelpers.<Boolean>getField(viewer.mRenderer.mCharacter, "running"));
        assertEquals(1, ((ViewGroup) viewer.findViewById(R.id.frameLayout)).getChildCount());
    }

    @Test
    public void downloadSavesTheSkinCountsItAndShowsTheInterstitial() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        String url = skinFile("steve", 64, 64, SKIN);
        putSkin(2, "Steve", url, 0, 4);
        SkinRenderActivity viewer = openViewer(2, url, "Steve");

        viewer.findViewById(R.id.btnDownload).performClick();
        // With storage granted, the first click saves at once and the saved toast follows.
        assertSaved(viewer, "Steve", SKIN);
        // The save counts one download, taking 4 to 5, and the ad manager then holds the viewer as
        // its context.
        assertEquals("5", dbValue("skin_pack/skin0002/downloads"));
        assertSame(viewer, ReflectionHelpers.getField(UnityAdManager.Instance(), "mContext"));
    }

    @Test
    public void downloadWithoutPermissionAsksForItThenOpensTheSettings() throws Exception {
        String url = skinFile("steve", 64, 64, SKIN);
        putSkin(2, "Steve", url, 0, 4);
        SkinRenderActivity viewer = openViewer(2, url, "Alex");

        viewer.findViewById(R.id.btnDownload).performClick();
        // Without the permission, the click starts Dexter's request activity, and until the
        // request is answered nothing is counted or saved.
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), asked.getComponent().getClassName());
        assertEquals("4", dbValue("skin_pack/skin0002/downloads"));
        assertFalse(savedFile(viewer, "Alex").exists());

        // A second click, with the first request never answered, shows the permission error and
        // opens the app's details settings.
        viewer.findViewById(R.id.btnDownload).performClick();
        assertEquals(viewer.getString(R.string.permission_error), ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.gallarex.skinbts", settings.getDataString());
    }

    @Test
    public void downloadDeniedOrFailedSavesNothingAndSaysNothing() throws Exception {
        String url = skinFile("steve", 64, 64, SKIN);
        putSkin(2, "Steve", url, 0, 4);
        SkinRenderActivity viewer = openViewer(2, url, "Alex");
        viewer.findViewById(R.id.btnDownload).performClick();
        denyStorage();
        finishBackgroundWork();
        assertEquals("4", dbValue("skin_pack/skin0002/downloads"));
        assertFalse(savedFile(viewer, "Alex").exists());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        // Deleting the source file makes the download fail, and no toast may follow.
        new File(new java.net.URI(url)).delete();
        viewer.findViewById(R.id.btnDownload).performClick();
        finishBackgroundWork();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadBelowApi23SavesAtOnce() throws Exception {
        String url = skinFile("steve", 64, 64, SKIN);
        // No database entry is written here, so the save must not depend on one.
        SkinRenderActivity viewer = openViewer(2, url, "Steve");
        onApi22(viewer.findViewById(R.id.btnDownload)::performClick);
        assertSaved(viewer, "Steve", SKIN);
    }

    @Test
    public void counterKeysArePaddedToFourDigitsAndStartAtOne() throws Exception {
        SkinRenderActivity viewer = openViewer(0, skinFile("steve", 64, 64, SKIN), "Steve");
        // Each pair is the number passed and the key it must produce: 7 gives 0007, and 1234 stays
        // 1234.
        String[][] keys = {{"7", "0007"}, {"42", "0042"}, {"315", "0315"}, {"1234", "1234"}};
        for (String[] key : keys) {
            viewer.SaveSkinToPhone(Integer.parseInt(key[0]));
            // None of these keys exists in the database, so the first count must start at 1.
            assertEquals("1", dbValue("skin_pack/skin" + key[1] + "/downloads"));
        }
    }
}
