/*
 * Splash screen that starts Unity Ads, shows its layout for three seconds and then opens
 * MainActivity. While the timer runs, each tick starts a DataSyncFb that reads the Firebase
 * database root once and copies the app configuration into static MyConstants fields. The static
 * IS_CONFIG_LOADED flag makes only the first complete snapshot fill those fields. MainActivity
 * opens when the timer ends, whether or not the config has arrived.
 */
package com.gallarex.skinbts.UserInterface;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.core.Context;
import com.gallarex.skinbts.MyConstants;
import com.gallarex.skinbts.R;
import com.gallarex.skinbts.UnityAds.UnityAdManager;

public class SplasScreen extends Activity {

    /**
     * Kept in a field so onDestroy can cancel it.
     */
    CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


        setContentView(R.layout.activity_splas_screen);

        UnityAdManager.Instance().initializeUnityAds(this);
        //start db
        timer = new CountDownTimer(3000, 1000) {

            public void onTick(long millisUntilFinished) { new DataSyncFb(null).execute(); }
            public void onFinish() {
                Bundle bundle = new Bundle();

                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtras(bundle);
                // Needed because the activity is started through the application context rather
                // than this activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        }.start();


    }

    /** Stops the timer, so a splash that the user left opens no main screen. */
    @Override
    protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Being static, the task holds no reference to the splash activity, so it can outlive it.
     */
    public static class DataSyncFb extends AsyncTask<Void, Integer, Void> {

        private FirebaseDatabase database;
        private DatabaseReference myRef;

        @Nullable
        private OnTaskFinishedCallback callback;
        @Nullable
        private Context context;
        private ValueEventListener valueEventListener;

        // interface for callback
        public interface OnTaskFinishedCallback {
            void onTaskFinished();
        }

        public DataSyncFb(@Nullable Context ctx) {
            context = ctx;
            callback = callback;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i("DataSincFB", "onPreExecute");
        }


        @Override
        protected Void doInBackground(Void... params) {

            database = FirebaseDatabase.getInstance();
            myRef = database.getReference();

            // addListenerForSingleValueEvent returns at once, and the snapshot arrives later in
            // the callback. The task therefore finishes without waiting, and its onPostExecute
            // says nothing about whether the config has loaded.
            myRef.addListenerForSingleValueEvent(valueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // Snapshots that arrive after a successful load are ignored. After a failed
                    // parse the flag stays false, so a later tick's snapshot tries again.
                    if (!MyConstants.IS_CONFIG_LOADED) {
                        try {
                            MyConstants.MORE_APP_LINK = dataSnapshot.child("more_app_link").getValue(String.class);
                            MyConstants.MAIL = dataSnapshot.child("mail").getValue(String.class);
                            // Every key read here must exist at the database root as a string. A
                            // missing key or a non-numeric count throws before the loaded flag is
                            // set, and the catch below keeps that from ending the app.
                            MyConstants.TOTAL_SKIN = Integer.parseInt(dataSnapshot.child("total_skin").getValue(String.class));
                            MyConstants.PRIVACY_POLICY = dataSnapshot.child("privacy_policy").getValue(String.class);
                            MyConstants.AD_TYPE = dataSnapshot.child("ad_type").getValue(String.class);
                            MyConstants.INTERSTITIAL_ID_ADMOB = dataSnapshot.child("interstitial_id_admob").getValue(String.class);
                            MyConstants.BANNER_ID_ADMOB = dataSnapshot.child("banner_id_admob").getValue(String.class);

                            // Only the exact string "true" sets these flags; any other value
                            // leaves them as they were, because this code never sets them to
                            // false.
                            if (dataSnapshot.child("show_banner").getValue(String.class).equals("true")) MyConstants.SHOW_BANNER = true;
                            if (dataSnapshot.child("show_interstitial").getValue(String.class).equals("true")) MyConstants.SHOW_INTERSTITIAL = true;

                            MyConstants.KEY_SKIN = Integer.parseInt(dataSnapshot.child("key_skin").getValue(String.class));

                            // Set last, so a snapshot that throws partway leaves the flag false
                            // and allows a retry.
                            MyConstants.IS_CONFIG_LOADED = true;
                        } catch (RuntimeException e) {
                            Log.w("DataSyncFB", "Incomplete config.", e);
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    Log.w("DataSyncFB", "Failed to read value.", error.toException());
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            Log.i("DataSyncFB", "onPostExecute");
        }
    }
}
