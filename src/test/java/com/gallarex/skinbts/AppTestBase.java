/*
 * Resets static state before each test and drains queued AsyncTasks after it. In between, helpers
 * write skins into the database, open MainActivity on them, and answer or skip permission
 * requests. They also poll the main looper until an expected state appears. Most helpers idle the
 * main looper themselves, because database callbacks and UI updates are delivered through it.
 */
package com.gallarex.skinbts;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import android.os.Looper;

import com.gallarex.skinbts.UnityAds.UnityAdManager;
import com.gallarex.skinbts.UserInterface.MainActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterActivity;
import com.unity3d.ads.UnityAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Starts each test with an empty database, fresh ad and permission state and no config. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void resetApp() {
        // These singletons and flags live in static fields, which would otherwise carry one test's
        // database, ad, permission and config state into the next.
        ReflectionHelpers.setStaticField(FirebaseDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(UnityAdManager.class, "instance", null);
        ReflectionHelpers.setStaticField(Dexter.class, "instance", null);
        ReflectionHelpers.setStaticField(UnityAds.class, "initialized", false);
        ReflectionHelpers.<java.util.Set<?>>getStaticField(UnityAds.class, "readyPlacements").clear();
        // With TOTAL_SKIN back at 0, each test must set it before MainActivity starts, as openGrid
        // does.
        MyConstants.IS_CONFIG_LOADED = false;
        MyConstants.SHOW_BANNER = false;
        MyConstants.SHOW_INTERSTITIAL = false;
        MyConstants.TOTAL_SKIN = 0;
    }

    /** Lets the app's downloads and saves end here, so that none of them writes into the next test. */
    @After
    public void finishBackgroundWork() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this countdown runs only after
        // every task queued before it has finished. If that takes more than ten seconds, the test
        // fails.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Idling afterwards delivers whatever those tasks posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, giving the app's background tasks time, until done holds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds, after which the final check turns a
        // timeout into a failure instead of a silent pass.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A PNG skin of one colour in a temporary file, as a file: URL. */
    public String skinFile(String name, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // TemporaryFolder.newFile fails if the name is already used, so each call within one test
        // needs its own name. The folder is deleted after the test.
        File file = folder.newFile(name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.toURI().toString();
    }

    /** Stores skin_pack/skinNNNN as the app's database holds it. */
    public static void putSkin(int number, String name, String url, int views, int downloads) {
        Map<String, Object> skin = new HashMap<>();
        skin.put("skinname", name);
        skin.put("urlshow", url);
        skin.put("urldown", url);
        skin.put("views", String.valueOf(views));
        skin.put("downloads", String.valueOf(downloads));
        // %04d pads the number: 3 gives skin_pack/skin0003, and 1234 stays skin1234.
        FirebaseDatabase.getInstance().getReference(String.format("skin_pack/skin%04d", number)).setValue(skin);
    }

    /** The value at the path once the app's pending database work has run. */
    public static String dbValue(String path) {
        String[] value = new String[1];
        // The first idle flushes writes that are still pending, so the read sees them.
        shadowOf(Looper.getMainLooper()).idle();
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue(String.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The second idle delivers the single-value callback. If no callback arrives, or the path
        // holds nothing, null is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }

    /** Where the app saves the skin of this name. */
    public static File savedFile(Activity activity, String skinName) {
        // For "Skin 1" this is Skin-Skin 1.PNG, in a folder named by the app_name string on
        // external storage.
        return new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name) + "/Skin-" + skinName + ".PNG");
    }

    /** Waits for the "saved" toast, then checks the skin's file in the app's folder. */
    public static void assertSaved(Activity activity, String skinName, int color) throws InterruptedException {
        await(() -> activity.getString(R.string.skin_saved).equals(ShadowToast.getTextOfLatestToast()));
        File file = savedFile(activity, skinName);
        // Each skin is a single colour, so any one pixel, here (10, 10), shows which skin was
        // written. The saved path must also have been handed to the media scanner.
        assertEquals(color, BitmapFactory.decodeFile(file.getPath()).getPixel(10, 10));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
    }

    /** The grid on skins "Skin 0", "Skin 1", … with these counts, each skin of its own colour. */
    public ActivityController<MainActivity> openGrid(int[] views, int[] downloads) throws Exception {
        // downloads needs at least as many entries as views. Skin i is stored under key i with its
        // own file, skin<i>.png, in colour skinColor(i).
        for (int i = 0; i < views.length; i++) putSkin(i, "Skin " + i, skinFile("skin" + i, 64, 64, skinColor(i)), views[i], downloads[i]);
        // Set before the activity is built, so the count is already in place when MainActivity
        // starts.
        MyConstants.TOTAL_SKIN = views.length;
        ActivityController<MainActivity> grid = Robolectric.buildActivity(MainActivity.class).setup();
        // The loading spinner turning GONE marks the list as read, and the extra 100 ms lets the
        // grid lay out its cards.
        await(() -> grid.get().findViewById(R.id.rotateloading).getVisibility() == View.GONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return grid;
    }

    /** Answers the storage request that Dexter started with a denial. */
    public static void denyStorage() {
        // The permission request started DexterActivity, so its intent is the next activity the
        // application started.
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(DexterActivity.class, asked).setup().get()
                .onRequestPermissionsResult(0, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the request on a device below API 23, where storage access comes with the install. */
    public static void onApi22(Runnable request) {
        int sdk = Build.VERSION.SDK_INT;
        // Only code that runs inside request sees 22. Anything it posts or queues runs after the
        // real value is back.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            request.run();
        } finally {
            // finally restores the real level even when request throws, so later tests are not
            // left on API 22.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    public static int skinColor(int i) {
        // Blue drops by 10 for each i, so every skin in a test gets its own colour: skinColor(0)
        // is rgb(0, 120, 200) and skinColor(1) is rgb(40, 120, 190).
        return Color.rgb(40 * i, 120, 200 - 10 * i);
    }

    /** Picks a drawer item as a tap on it does, and lets the grid lay out. */
    public static void select(MainActivity main, int itemId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    public static TextView card(MainActivity main, int position, int textId) {
        RecyclerView grid = main.findViewById(R.id.recylerview);
        // findViewHolderForAdapterPosition gives null for a card that is not laid out, so the
        // position must be on screen or this throws NullPointerException.
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(textId);
    }
}
