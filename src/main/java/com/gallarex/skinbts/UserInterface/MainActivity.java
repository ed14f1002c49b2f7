/*
 * Drives the main screen: a navigation drawer and a two-column grid of skins read from Firebase
 * Realtime Database, with OneSignal push and a Unity banner around it. onCreate builds the views
 * and attaches a value listener to the database root. Each snapshot clears firebaseDataModel, adds
 * one entry per child of skin_pack with its local drawable ids, and sets a new SkinAdapter on the
 * grid. Drawer items open external pages, reattach the listener through GetData, or sort the
 * loaded list in memory. onResume shows the banner and scrolls to lastPos, which onActivityResult
 * takes from a returned POS extra; onPause destroys the banner and detaches the listener.
 */
package com.gallarex.skinbts.UserInterface;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.gallarex.skinbts.Adapters.SkinAdapter;
import com.gallarex.skinbts.MyConstants;
import com.gallarex.skinbts.R;
import com.gallarex.skinbts.UnityAds.UnityAdManager;
import com.gallarex.skinbts.models.FirebaseDataModel;
import com.gallarex.skinbts.models.FirebaseMVC;
import com.onesignal.OneSignal;
import com.victor.loading.rotate.RotateLoading;

import java.util.Collections;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    public static int[] imgShow = new int[MyConstants.TOTAL_SKIN];
    /**
     * skinINT is the index of the entry being read; it restarts at -1 per snapshot so the first
     * child of skin_pack gets 0. lastPos is the grid position restored on resume, 0 until a result
     * arrives.
     */
    int skinINT = -1, lastPos = 0;

    @Override
    public void onBackPressed() {
        // Ends every activity in the task and then stops the process, so back never returns to an
        // earlier screen.
        finishAffinity();
        System.exit(0);
    }

    RecyclerView recyclerView;
    SkinAdapter skinAdapter;
    FirebaseDatabase database;
    DatabaseReference myRef;
    RotateLoading rotateLoading;
    ValueEventListener valueEventListener;
    FirebaseMVC firebaseMVC;
    FirebaseDataModel firebaseDataModel;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 21 with RESULT_OK updates lastPos; a result without a POS extra sets
        // it to 0, and onResume then scrolls there.
        if (requestCode == 21) {
            if (resultCode == Activity.RESULT_OK)
                lastPos = data.getIntExtra("POS", 0);
        }
    }

    /**
     * Replaces the root listener with a new one with the same body as the one in onCreate. The
     * valueEventListener field holds only this newest listener, which is the one onPause removes.
     */
    public void GetData() {
        // Removing first keeps one listener on the root; otherwise both the old and new listeners
        // would clear and refill the same list on every change.
        myRef.removeEventListener(valueEventListener);

        myRef.addValueEventListener(valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot data) {
                skinINT = -1;
                // Each snapshot replaces the entries in firebaseDataModel.
                firebaseDataModel.getFirebaseMVCArrayList().clear();
                // A missing or empty skin_pack skips the loop, so the list stays empty and this
                // call sets no new adapter, though the spinner below is still stopped.
                for (final DataSnapshot entry : data.child("skin_pack").getChildren()) {
                    skinINT += 1;
                    // Each field is read as a String; a missing child gives null, which is passed
                    // on unchanged.
                    String str_name = entry.child("skinname").getValue(String.class);
                    String str_url = entry.child("urlshow").getValue(String.class);
                    String str_urldown = entry.child("urldown").getValue(String.class);
                    String str_views = entry.child("views").getValue(String.class);
                    String str_downloads = entry.child("downloads").getValue(String.class);

                    // Drawables are matched by position: the entry at index 2 looks up TAG_NAME
                    // followed by 2 and TAG_RENDER followed by 2. getIdentifier returns 0 when no
                    // such drawable exists, so such entries carry id 0.
                    String localTagName = MyConstants.TAG_NAME + skinINT;
                    String localTagRender = MyConstants.TAG_RENDER + skinINT;
                    int id_local_skin = getResources().getIdentifier(localTagName, "drawable", getPackageName());
                    int id_local_skin_render = getResources().getIdentifier(localTagRender, "drawable", getPackageName());

                    firebaseDataModel.AddDataToArrayList(str_name, str_url, str_urldown, str_downloads, str_views, id_local_skin, id_local_skin_render, skinINT);
                    Log.i("SAYI", String.valueOf(skinINT));
                    // A new adapter is built and set once per entry, so with 5 entries the grid is
                    // rebuilt 5 times and only the last adapter, over the full list, remains.
                    skinAdapter = new SkinAdapter(MainActivity.this, firebaseDataModel);
                    recyclerView.setAdapter(skinAdapter);
                    recyclerView.setLayoutManager(new GridLayoutManager(MainActivity.this, 2));
                }
                // The first snapshot stops the spinner; on later snapshots it is already hidden.
                // onCancelled does nothing, so a cancelled read leaves the spinner turning.
                rotateLoading.stop();
                rotateLoading.setVisibility(View.GONE);
                Log.i("Marduk FINISG", "Bitti");
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    /**
     * The model, views and myRef must be set before the listener is attached, because onDataChange
     * uses firebaseDataModel, recyclerView and rotateLoading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // While the app is in front, an incoming push is still shown as a system notification, and
        // the device is unsubscribed when notifications are turned off.
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        firebaseDataModel = new FirebaseDataModel();
        database = FirebaseDatabase.getInstance();
        myRef = database.getReference();
        // The spinner runs from here until the first snapshot has been read.
        rotateLoading = findViewById((R.id.rotateloading));
        rotateLoading.start();
        recyclerView = findViewById(R.id.recylerview);


        // The listener sits on the database root, so a change anywhere in the database reruns this
        // and reads the entries again.
        myRef.addValueEventListener(valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot data) {
                // Same body as the listener in GetData; a change to how entries are read has to be
                // made in both.
                skinINT = -1;
                firebaseDataModel.getFirebaseMVCArrayList().clear();
                for (final DataSnapshot entry : data.child("skin_pack").getChildren()) {
                    skinINT += 1;
                    String str_name = entry.child("skinname").getValue(String.class);
                    String str_url = entry.child("urlshow").getValue(String.class);
                    String str_urldown = entry.child("urldown").getValue(String.class);
                    String str_views = entry.child("views").getValue(String.class);
                    String str_downloads = entry.child("downloads").getValue(String.class);

                    String localTagName = MyConstants.TAG_NAME + skinINT;
                    String localTagRender = MyConstants.TAG_RENDER + skinINT;
                    int id_local_skin = getResources().getIdentifier(localTagName, "drawable", getPackageName());
                    int id_local_skin_render = getResources().getIdentifier(localTagRender, "drawable", getPackageName());

                    firebaseDataModel.AddDataToArrayList(str_name, str_url, str_urldown, str_downloads, str_views, id_local_skin, id_local_skin_render, skinINT);
                    Log.i("SAYI", String.valueOf(skinINT));
                    skinAdapter = new SkinAdapter(MainActivity.this, firebaseDataModel);
                    recyclerView.setAdapter(skinAdapter);
                    recyclerView.setLayoutManager(new GridLayoutManager(MainActivity.this, 2));
                }
                rotateLoading.stop();
                rotateLoading.setVisibility(View.GONE);
                Log.i("Marduk FINISG", "Bitti");
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Every branch reaches the drawer close and returns true, which marks the item as
        // selected, including after nav_exit calls finish.
        int id = item.getItemId();
        Intent browserIntent;
        Intent intent;

        switch (id) {
            case R.id.nav_moreapp:
                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MyConstants.MORE_APP_LINK));
                startActivity(browserIntent);
                break;
            case R.id.nav_rateapp:
                // The store page address is built from this app's package name.
                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                startActivity(browserIntent);
                break;
            case R.id.nav_home:
                // The list is cleared before GetData reads it again.
                firebaseDataModel.getFirebaseMVCArrayList().clear();
                // GetData attaches a fresh listener, which the database calls at once with the
                // current data, so the grid refills without waiting for a change.
                GetData();
                break;
            case R.id.nav_contact:
                intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + MyConstants.MAIL)); // only email apps should handle this
                startActivity(intent);
                break;
            case R.id.nav_policy:
                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MyConstants.PRIVACY_POLICY));
                startActivity(browserIntent);
                break;
            case R.id.nav_exit:
                finish();
                break;
            case R.id.nav_most_view:
                // Sorts by views, highest first. For views 10 and 25 the comparator gives 25 - 10
                // = 15, so 25 comes first. Only the in-memory list is reordered, and a later
                // snapshot reads it again in database order.
                Collections.sort(firebaseDataModel.getFirebaseMVCArrayList(), (skin1, skin2) -> skin2.getViewStr() - skin1.getViewStr());
                skinAdapter = new SkinAdapter(this, firebaseDataModel);
                recyclerView.setAdapter(skinAdapter);
                recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
                skinAdapter.notifyDataSetChanged();
                break;
            case R.id.nav_most_download:
                // Same pattern for downloads: for 40 and 7 the comparator gives 7 - 40 = -33, so
                // 40 is placed first.
                Collections.sort(firebaseDataModel.getFirebaseMVCArrayList(), (skin1, skin2) -> skin2.getDownStr() - skin1.getDownStr());
                skinAdapter = new SkinAdapter(this, firebaseDataModel);
                recyclerView.setAdapter(skinAdapter);
                recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
                skinAdapter.notifyDataSetChanged();
                // Shows the number of loaded skins, for example 12 for twelve entries.
                Toast.makeText(this, String.valueOf(firebaseDataModel.getFirebaseMVCArrayList().size()), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onResume() {
        // Returns the grid to the position from the last result, or to 0.
        recyclerView.scrollToPosition(lastPos);
        // The banner is requested on each resume because onPause destroys it.
        UnityAdManager.Instance().showBannerAd(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The banner is torn down and the root listener detached on every pause; any exception
        // from the removal is ignored.
        UnityAdManager.Instance().destroyBanner();
        try {
            myRef.removeEventListener(valueEventListener);
        } catch (Exception e) {

        }
        super.onPause();
    }
}
