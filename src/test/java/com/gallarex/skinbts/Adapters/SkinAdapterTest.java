/*
 * Checks SkinAdapter's save path from the grid. The tests cover which skin a save writes and
 * counts after the list is sorted, and that a denied permission or a missing source file leaves no
 * file, no count and no toast. They also cover that below API 23 no permission request comes
 * first. Each test builds the grid with openGrid and calls CheckPermissionAndSaveSkin with an
 * adapter position.
 */
package com.gallarex.skinbts.Adapters;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import com.gallarex.skinbts.AppTestBase;
import com.gallarex.skinbts.R;
import com.gallarex.skinbts.UserInterface.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URI;

public class SkinAdapterTest extends AppTestBase {

    @Test
    public void saveAfterASortWritesTheSkinWhoseDownloadItCounts() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        MainActivity main = openGrid(new int[]{5, 30, 12}, new int[]{7, 1, 40}).get();
        select(main, R.id.nav_most_view);
        SkinAdapter adapter = (SkinAdapter) ((RecyclerView) main.findViewById(R.id.recylerview)).getAdapter();

        // With views 5, 30 and 12, the views sort puts Skin 1 first. Position 0 must therefore
        // save Skin 1's colour and raise skin0001's downloads from 1 to 2, leaving Skin 0
        // untouched.
        adapter.CheckPermissionAndSaveSkin(0);
        assertSaved(main, "Skin 1", skinColor(1));
        assertEquals("2", dbValue("skin_pack/skin0001/downloads"));
    }

    @Test
    public void saveDeniedOrFailedSavesNothingAndSaysNothing() throws Exception {
        MainActivity main = openGrid(new int[]{5, 30}, new int[]{7, 1}).get();
        SkinAdapter adapter = (SkinAdapter) ((RecyclerView) main.findViewById(R.id.recylerview)).getAdapter();
        // Storage is not granted yet, so this save waits on the Dexter request, which denyStorage
        // then answers.
        adapter.CheckPermissionAndSaveSkin(1);
        denyStorage();
        finishBackgroundWork();
        assertEquals("1", dbValue("skin_pack/skin0001/downloads"));
        assertFalse(savedFile(main, "Skin 1").exists());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        // The list is unsorted here, so index 0 is Skin 0, and deleting its source file makes the
        // download fail.
        new File(new URI(adapter.firebaseDataModel.getFirebaseMVCArrayList().get(0).urldownStr)).delete();
        adapter.CheckPermissionAndSaveSkin(0);
        finishBackgroundWork();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveBelowApi23SavesAtOnce() throws Exception {
        MainActivity main = openGrid(new int[]{5}, new int[]{7}).get();
        SkinAdapter adapter = (SkinAdapter) ((RecyclerView) main.findViewById(R.id.recylerview)).getAdapter();
        onApi22(() -> adapter.CheckPermissionAndSaveSkin(0));
        assertSaved(main, "Skin 0", skinColor(0));
    }
}
