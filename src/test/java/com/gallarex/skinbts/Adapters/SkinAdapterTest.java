package com.gallarex.skinbts.Adapters;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import com.gallarex.skinbts.AppTestBase;
import com.gallarex.skinbts.R;
import com.gallarex.skinbts.UserInterface.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SkinAdapterTest extends AppTestBase {

    @Test
    public void saveAfterASortWritesTheSkinWhoseDownloadItCounts() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        MainActivity main = openGrid(new int[]{5, 30, 12}, new int[]{7, 1, 40}).get();
        select(main, R.id.nav_most_view);
        SkinAdapter adapter = (SkinAdapter) ((RecyclerView) main.findViewById(R.id.recylerview)).getAdapter();

        adapter.CheckPermissionAndSaveSkin(0);
        assertSaved(main, "Skin 1", skinColor(1));
        assertEquals("2", dbValue("skin_pack/skin0001/downloads"));
    }
}
