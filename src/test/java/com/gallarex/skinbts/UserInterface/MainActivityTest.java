/*
 * Checks MainActivity end to end on skins written by AppTestBase. The tests cover the grid's cards
 * and live updates, recycling, the drawer's sorts, re-read and links, and the viewer round trip
 * with its result handling. They also cover the banner, push and analytics set up at start. Each
 * test opens the grid with openGrid, drives it with select, clicks, scrolling and lifecycle calls,
 * and reads cards back with card or titles.
 */
package com.gallarex.skinbts.UserInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gallarex.skinbts.AppTestBase;
import com.gallarex.skinbts.MyConstants;
import com.gallarex.skinbts.R;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class MainActivityTest extends AppTestBase {

    private static String titles(MainActivity main) {
        StringBuilder titles = new StringBuilder();
        // Reads the first TOTAL_SKIN cards in adapter order, each followed by ';', so all of them
        // must be on screen.
        for (int i = 0; i < MyConstants.TOTAL_SKIN; i++) titles.append(card(main, i, R.id.tvTitle).getText()).append(';');
        return titles.toString();
    }

    @Test
    public void gridShowsEachSkinOfTheSkinPack() throws Exception {
        MainActivity main = openGrid(new int[]{5, 30, 12}, new int[]{7, 1, 40}).get();

        assertEquals("Skin 0;Skin 1;Skin 2;", titles(main));
        // Card 1 is Skin 1, stored with 30 views and 1 download, so its texts must show those
        // counts.
        assertEquals("1 downloads", card(main, 1, R.id.tvDownload).getText().toString());
        assertEquals("30 views", card(main, 1, R.id.tvView).getText().toString());
        RecyclerView grid = main.findViewById(R.id.recylerview);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        ImageView preview = grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.imageView);
        // The preview arrives asynchronously, so the image is polled instead of checked once.
        await(() -> preview.getDrawable() != null);

        // Changing one count in the database must update the card in place, and the list must keep
        // its three entries instead of gaining copies.
        FirebaseDatabase.getInstance().getReference("skin_pack/skin0001/views").setValue("31");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(3, main.firebaseDataModel.getFirebaseMVCArrayList().size());
        assertEquals("31 views", card(main, 1, R.id.tvView).getText().toString());
    }

    @Test
    public void cardsScrolledBackShowTheirOwnSkin() throws Exception {
        // Twelve zero counts give twelve skins, enough that scrolling makes the grid recycle
        // cards.
        int[] counts = new int[12];
        MainActivity main = openGrid(counts, counts).get();
        RecyclerView grid = main.findViewById(R.id.recylerview);
        grid.scrollToPosition(11);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int row = 0; row < 3; row++) {
            grid.scrollBy(0, -grid.getChildAt(0).getHeight());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        for (int i = 0; i < grid.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = grid.getChildViewHolder(grid.getChildAt(i));
            // A recycled card that kept its previous skin's title would show a name that differs
            // from its position.
            assertEquals("Skin " + holder.getAdapterPosition(), ((TextView) holder.itemView.findViewById(R.id.tvTitle)).getText().toString());
        }
    }

    @Test
    public void drawerSortsHighestFirst() throws Exception {
        MainActivity main = openGrid(new int[]{5, 30, 12}, new int[]{7, 1, 40}).get();

        // Views 5, 30 and 12, sorted highest first, give Skin 1, Skin 2, Skin 0.
        select(main, R.id.nav_most_view);
        assertEquals("Skin 1;Skin 2;Skin 0;", titles(main));

        // Downloads 7, 1 and 40 give Skin 2, Skin 0, Skin 1.
        select(main, R.id.nav_most_download);
        assertEquals("Skin 2;Skin 0;Skin 1;", titles(main));
        assertEquals("3", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeReadsTheListAgain() throws Exception {
        ActivityController<MainActivity> controller = openGrid(new int[]{5, 30, 12}, new int[]{7, 1, 40});
        MainActivity main = controller.get();
        select(main, R.id.nav_most_view);
        select(main, R.id.nav_home);
        // While the activity is paused, a rename in the database must not reach the list: it still
        // holds three skins under the old name.
        controller.pause();
        FirebaseDatabase.getInstance().getReference("skin_pack/skin0000/skinname").setValue("Renamed");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, main.firebaseDataModel.getFirebaseMVCArrayList().size());
        assertEquals("Skin 0", main.firebaseDataModel.getFirebaseMVCArrayList().get(0).skinnameStr);
        controller.resume();

        // After resuming, home reads the list again. The new name appears in database order and
        // the count stays at three, so the old entries were replaced, not appended to.
        select(main, R.id.nav_home);
        assertEquals("Renamed;Skin 1;Skin 2;", titles(main));
        assertEquals(3, main.firebaseDataModel.getFirebaseMVCArrayList().size());
    }

    @Test
    public void drawerLinksStartTheirIntents() throws Exception {
        MainActivity main = openGrid(new int[]{1}, new int[]{1}).get();
        // The links are set after start, so the drawer must read MyConstants when an item is
        // picked.
        MyConstants.MORE_APP_LINK = "https://example.org/apps";
        MyConstants.MAIL = "team@example.org";
        MyConstants.PRIVACY_POLICY = "https://example.org/privacy";
        ShadowActivity shadow = shadowOf(main);

        select(main, R.id.nav_moreapp);
        assertEquals("https://example.org/apps", shadow.getNextStartedActivity().getDataString());
        select(main, R.id.nav_rateapp);
        // Rate app opens the store listing of the app's own package, whatever MyConstants holds.
        assertEquals("https://play.google.com/store/apps/details?id=com.gallarex.skinbts", shadow.getNextStartedActivity().getDataString());
        select(main, R.id.nav_contact);
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:team@example.org", mail.getDataString());
        select(main, R.id.nav_policy);
        Intent policy = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://example.org/privacy", policy.getDataString());

        select(main, R.id.nav_exit);
        assertTrue(main.isFinishing());
    }

    @Test
    public void tappingACardOpensTheViewerForResult() throws Exception {
        MainActivity main = openGrid(new int[]{5, 30, 12}, new int[]{7, 1, 40}).get();
        // After the views sort, adapter position 1 holds Skin 2, which has 12 views.
        select(main, R.id.nav_most_view);

        RecyclerView grid = main.findViewById(R.id.recylerview);
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageView).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // 21 is the request code that onActivityResult later accepts.
        assertEquals(21, started.requestCode);
        assertEquals(SkinRenderActivity.class.getName(), started.intent.getComponent().getClassName());
        // POS carries the skin's database index, 2, while POS_ORGI carries the card's position in
        // the sorted grid, 1.
        assertEquals(2, started.intent.getIntExtra("POS", -1));
        assertEquals(1, started.intent.getIntExtra("POS_ORGI", -1));
        assertEquals("Skin 2", started.intent.getStringExtra("SKIN_NAME"));
        assertTrue(started.intent.getStringExtra("URL_DOWN").endsWith("skin2.png"));
        assertEquals(0, started.intent.getIntExtra("SKIN_ID", -1));
    }

    @Test
    public void backFromTheViewerScrollsTheGridToItsCard() throws Exception {
        int[] counts = new int[12];
        ActivityController<MainActivity> controller = openGrid(counts, counts);
        MainActivity main = controller.get();
        RecyclerView grid = main.findViewById(R.id.recylerview);
        // Card 9 must be on screen before findViewHolderForAdapterPosition can find it.
        grid.scrollToPosition(9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        grid.findViewHolderForAdapterPosition(9).itemView.findViewById(R.id.imageView).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Scrolling back to the top first means any later view of card 9 can only come from the
        // returned result.
        grid.scrollToPosition(0);
        controller.pause();

        // The viewer is built from the very intent the grid started.
        SkinRenderActivity viewer = Robolectric.buildActivity(SkinRenderActivity.class, started.intent).setup().get();
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        // Robolectric does not route the result itself, so it is handed to the grid before
        // resuming.
        shadowOf(main).receiveResult(started.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        GridLayoutManager layout = (GridLayoutManager) grid.getLayoutManager();
        // The grid no longer starts at the top, and it shows card 9 again.
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
        assertTrue(layout.findLastVisibleItemPosition() >= 9);
    }

    @Test
    public void onlyViewerResultsMoveTheGridPosition() throws Exception {
        MainActivity main = openGrid(new int[]{1}, new int[]{1}).get();
        Intent result = new Intent().putExtra("POS", 4);
        // Request code 20, and 21 with RESULT_CANCELED, must both leave lastPos at 0. Only 21 with
        // RESULT_OK copies POS.
        main.onActivityResult(20, Activity.RESULT_OK, result);
        main.onActivityResult(21, Activity.RESULT_CANCELED, result);
        assertEquals(0, main.lastPos);
        main.onActivityResult(21, Activity.RESULT_OK, result);
        assertEquals(4, main.lastPos);
    }

    @Test
    public void bannerShowsOnResumeAndGoesOnPause() throws Exception {
        ActivityController<MainActivity> controller = openGrid(new int[]{1}, new int[]{1});
        RelativeLayout banner = controller.get().findViewById(R.id.frameLayout);
        // Three seconds of the clock let the banner load into its frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, banner.getChildCount());
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());

        controller.pause();
        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void startInitialisesPushAndAnalytics() throws Exception {
        MainActivity main = openGrid(new int[]{1}, new int[]{1}).get();
        SharedPreferences push = main.getSharedPreferences("OneSignal", 0);
        // OneSignal keeps its settings in SharedPreferences named OneSignal. These two entries
        // show it was set to display in-focus notifications as Notification and to unsubscribe
        // when notifications are disabled.
        assertEquals("Notification", push.getString("inFocusDisplaying", null));
        assertTrue(push.getBoolean("unsubscribeWhenNotificationsAreDisabled", false));
        // The analytics field is private, so it is read through reflection.
        assertNotNull(ReflectionHelpers.getField(main, "mFirebaseAnalytics"));
    }
}
