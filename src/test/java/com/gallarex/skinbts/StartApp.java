/*
 * Runs the app from its launcher entry inside Robolectric and prints the grid instead of asserting
 * on it. It waits for SplasScreen to load the config, then advances the clock past the splash.
 * Next it starts MainActivity from the intent the splash fired and waits for the list, then for
 * the previews. Finally it writes one line per card.
 */
package com.gallarex.skinbts;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gallarex.skinbts.UserInterface.MainActivity;
import com.gallarex.skinbts.UserInterface.SplasScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The README's start command: launches SplasScreen as the launcher does, on the database file that
 * the system property firebase.database.json names, lets the splash's 3 s pass, then prints what
 * MainActivity's grid shows. Its name keeps it out of the test run.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), SplasScreen.class);
        Robolectric.buildActivity(SplasScreen.class, launch).setup();
        // resetApp sets IS_CONFIG_LOADED to false, so this waits for the splash's own config load.
        await(() -> MyConstants.IS_CONFIG_LOADED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // Robolectric only records the activity the splash started, so MainActivity is built here
        // from that recorded intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        await(() -> main.findViewById(R.id.rotateloading).getVisibility() == View.GONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView grid = main.findViewById(R.id.recylerview);
        // Previews load asynchronously, so this polls up to 300 rounds of 10 ms. After that it
        // prints whatever state the cards are in, without failing.
        for (int wait = 0; wait < 300 && !previewsSet(grid); wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("Grid of " + grid.getAdapter().getItemCount() + " skins:");
        // Only the cards laid out on screen are printed, so there can be fewer lines than the
        // count above.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View card = grid.getChildAt(i);
            System.out.println(text(card, R.id.tvTitle) + " | " + text(card, R.id.tvDownload) + " | " + text(card, R.id.tvView)
                    + " | preview " + (((ImageView) card.findViewById(R.id.imageView)).getDrawable() != null ? "set" : "not set"));
        }
    }

    private static boolean previewsSet(RecyclerView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((ImageView) grid.getChildAt(i).findViewById(R.id.imageView)).getDrawable() == null) return false;
        }
        return true;
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }
}
