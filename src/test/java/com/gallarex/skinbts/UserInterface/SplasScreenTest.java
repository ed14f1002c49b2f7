/*
 * Robolectric tests of the splash screen's config load. Each test first writes top-level keys into
 * the FirebaseDatabase stub through putConfig, then runs SplasScreen or its DataSyncFb task on its
 * own, and checks the MyConstants fields that get filled in. Every value is written as text, so
 * the tests also fix how counts and flags are parsed from strings. The first test also moves the
 * main looper's clock forward to check the delayed hand-off to MainActivity.
 */
package com.gallarex.skinbts.UserInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.gallarex.skinbts.AppTestBase;
import com.gallarex.skinbts.MyConstants;
import com.google.firebase.database.FirebaseDatabase;
import com.unity3d.ads.UnityAds;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class SplasScreenTest extends AppTestBase {

    private static void putConfig(String showBanner, String showInterstitial) {
        // Every value, the counts included, is a String: "12" and "5" are expected back as the
        // ints 12 and 5, and "true"/"false" as booleans.
        String[][] config = {{"more_app_link", "https://example.org/apps"}, {"mail", "team@example.org"},
                {"total_skin", "12"}, {"privacy_policy", "https://example.org/privacy"}, {"ad_type", "unity"},
                {"interstitial_id_admob", "inter-1"}, {"banner_id_admob", "banner-1"}, {"show_banner", showBanner},
                {"show_interstitial", showInterstitial}, {"key_skin", "5"}};
        // Each key is its own top-level path, written one at a time, so a listener on the root
        // path is told once per write.
        for (String[] entry : config) FirebaseDatabase.getInstance().getReference(entry[0]).setValue(entry[1]);
    }

    @Test
    public void splashLoadsTheConfigAndOpensTheGridAfterThreeSeconds() throws Exception {
        putConfig("true", "true");
        ActivityController<SplasScreen> splash = Robolectric.buildActivity(SplasScreen.class).setup();
        // Values reach listeners only later, because the database posts them to the main looper,
        // so the checks wait until IS_CONFIG_LOADED turns true instead of reading right after
        // setup.
        await(() -> MyConstants.IS_CONFIG_LOADED);

        // ad_type is "unity", and the Unity SDK is expected to be initialized by the time the
        // config is loaded.
        assertTrue(UnityAds.isInitialized());
        assertEquals("https://example.org/apps", MyConstants.MORE_APP_LINK);
        assertEquals("team@example.org", MyConstants.MAIL);
        assertEquals(12, MyConstants.TOTAL_SKIN);
        assertEquals("https://example.org/privacy", MyConstants.PRIVACY_POLICY);
        assertEquals("unity", MyConstants.AD_TYPE);
        assertEquals("inter-1", MyConstants.INTERSTITIAL_ID_ADMOB);
        assertEquals("banner-1", MyConstants.BANNER_ID_ADMOB);
        assertTrue(MyConstants.SHOW_BANNER && MyConstants.SHOW_INTERSTITIAL);
        assertEquals(5, MyConstants.KEY_SKIN);
        // Nothing may start yet: the hand-off to MainActivity is expected only after three seconds
        // on the main looper's clock.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // idleFor moves the main looper's clock forward by exactly three seconds and runs every
        // task due by then, which must include the delayed start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The splash must also finish itself, so it does not stay under MainActivity.
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void configFlagsAreSetOnlyByTrue() throws Exception {
        // Banner "false" and interstitial "true": each flag is read on its own, and only the text
        // "true" sets one.
        putConfig("false", "true");
        // The sync runs with no activity built, and null is passed to its constructor.
        new SplasScreen.DataSyncFb(null).execute();
        await(() -> MyConstants.IS_CONFIG_LOADED);
        assertFalse(MyConstants.SHOW_BANNER);
        assertTrue(MyConstants.SHOW_INTERSTITIAL);
    }

    @Test
    public void aCountThatIsNoNumberLeavesTheConfigUnloaded() throws Exception {
        putConfig("true", "true");
        // Overwrites only the count after putConfig, so every other value is still valid.
        FirebaseDatabase.getInstance().getReference("total_skin").setValue("many");
        new SplasScreen.DataSyncFb(null).execute();
        // The loaded flag never turns true here, so the test cannot wait on it and lets pending
        // background work finish instead.
        finishBackgroundWork();
        assertFalse(MyConstants.IS_CONFIG_LOADED);
        // The bad count leaves TOTAL_SKIN at 0 rather than 12, along with the unset flag.
        assertEquals(0, MyConstants.TOTAL_SKIN);
    }
}
