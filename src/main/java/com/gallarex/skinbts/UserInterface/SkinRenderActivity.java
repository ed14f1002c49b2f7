/*
 * Shows one skin on a 3D OpenGL view and lets the user save it as a PNG. onCreate reads the intent
 * extras and adds one to the skin's Firebase view counter. It sets up the GL surface with a
 * MinecraftSkinRenderer and starts DownloadImageTask, which fetches the URL_DOWN image off the
 * main thread and passes it to setSkinBitmap. The download button runs CheckPermissionAndSaveSkin,
 * then SaveSkinToPhone, which adds one to the download counter and starts XDownloadImageTask to
 * fetch the same URL again, write the file and show the interstitial that onCreate began loading.
 * Banner ads are shown in onResume and removed in onPause.
 */
package com.gallarex.skinbts.UserInterface;

import static android.content.ContentValues.TAG;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.gallarex.skinbts.MyConstants;
import com.gallarex.skinbts.R;
import com.gallarex.skinbts.UnityAds.UnityAdManager;
import com.gallarex.skinbts.skins.render.MinecraftSkinRenderer;
import com.gallarex.skinbts.skins.render.SkinGLSurfaceView;
import com.gallarex.skinbts.skins.render.SkinRender;
import com.gallarex.skinbts.skins.utils.ScreenSize;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class SkinRenderActivity extends Activity {

    /**
     * Created in onCreate before DownloadImageTask is started, so the renderer exists when that
     * task's onPostExecute calls setSkinBitmap.
     */
    MinecraftSkinRenderer mRenderer;
    /**
     * Set only in onCreate; SaveSkinToPhone relies on it, which works because the button that
     * leads there is wired up in onCreate.
     */
    FirebaseDatabase database;
    /**
     * Points at this skin's views node, which the listener in onCreate reads once and then
     * overwrites.
     */
    DatabaseReference myRefView;
    /**
     * The activity itself, used as the Context inside the anonymous listeners and the inner tasks.
     */
    Activity activity = this;
    @Override
    public void onBackPressed() {
        // Returns the POS_ORGI extra to the caller under the key POS with RESULT_OK; getExtras()
        // is assumed non-null here, as it is everywhere else in this class.
        Intent returnIntent = new Intent();
        int Pos = getIntent().getExtras().getInt("POS_ORGI");
        returnIntent.putExtra("POS", Pos);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loading starts here so the ad can be ready by the time a save finishes and
        // XDownloadImageTask.onPostExecute shows it.
        UnityAdManager.Instance().loadInterstitialAd();

        // Window features must be requested before setContentView (called further down), or
        // Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        database = FirebaseDatabase.getInstance();
        //get skin num

        int skinNum = getIntent().getExtras().getInt("POS");
        // Pads the position to four digits for the node name: 7 gives "0007", 42 gives "0042", 512
        // gives "0512" and 1234 stays "1234"; 10000 and above keep the String.valueOf result. 7
        // therefore reads skin_pack/skin0007/views.
        String currentSkin = String.valueOf(skinNum);

        if (skinNum < 10) currentSkin = "000"+skinNum;
        else if (skinNum > 9 & skinNum < 100) currentSkin = "00"+skinNum;
        else if (skinNum > 99 & skinNum < 1000) currentSkin = "0"+skinNum;
        else if (skinNum > 999 & skinNum < 10000) currentSkin = String.valueOf(skinNum);

        myRefView = database.getReference("skin_pack/skin" + currentSkin + "/views");

        myRefView.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Called once with the current value; increments the view counter.
                String value = dataSnapshot.getValue(String.class);

                Log.d(TAG, "Value is: " + value);

                // The count is stored as a decimal string, for example "41" is written back as
                // "42"; a missing node starts the count at "1".
                if (value != null){
                    int view = Integer.parseInt(value);
                    String s = String.valueOf(view+1);
                    myRefView.setValue(s);
                }else {
                    myRefView.setValue("1");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Failed to read value
                Log.w(TAG, "Failed to read value.", error.toException());
            }
        });

        // The same POS value, held in a final local so the click listener can capture it.
        final int position = getIntent().getExtras().getInt("POS");
        setContentView(R.layout.full_skin_render);
        //Button download
        final Button btnDownload = findViewById(R.id.btnDownload);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckPermissionAndSaveSkin(position);
            }
        });
        final SkinGLSurfaceView glSurfaceView = findViewById(R.id.fullScreenSurfaceView);
        final ConstraintLayout mConsMain = findViewById(R.id.fullScreenCons);

        // The bundled nullchar drawable is the starting texture, shown until the downloaded skin
        // replaces it.
        mRenderer = new MinecraftSkinRenderer(this, R.drawable.nullchar, false);

        // Requests 8-bit RGBA with a 16-bit depth buffer and no stencil. The alpha channel, the
        // TRANSLUCENT holder format (the later setFormat call wins) and setZOrderOnTop together
        // let the layout show through the empty parts of the surface.
        glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        glSurfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
        glSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        //anclado al top
        glSurfaceView.setZOrderOnTop(true);

        glSurfaceView.setRenderer(mRenderer,getResources().getDisplayMetrics().density);
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        mRenderer.mCharacter.SetRunning(true);

        //calc ratio (screen high x 0.5)

        int height = (int) Math.round(ScreenSize.getHeightPX(this)* 0.5);
        // Half the screen height becomes the panel height. With 1920x1080 pixels, height is 960
        // and width stays 1080; width is raised to height only when half the height is larger.
        int width = Math.round(ScreenSize.getWidthPX(this));
        if (height > width) width = height;

        Log.d(TAG, "GLSurfaceView: Full height " + ScreenSize.getHeightPX(this)/2);
        Log.d(TAG, "GLSurfaceView: Full width " + ScreenSize.getWidthPX(this));
        Log.d(TAG, "GLSurfaceView: height " + height);
        Log.d(TAG, "GLSurfaceView: width " + width);

        // The container spans the full parent width and takes the computed half-screen height.
        ConstraintLayout.LayoutParams params =  new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, height);
        // Math.round(-0.15) is 0, so all four margins are zero.
        params.setMargins(0, (int) Math.round(-0.15),0,0);
        mConsMain.setLayoutParams(params);

        // The same URL is fetched again by SaveSkinToPhone when the user saves the skin.
        String url = getIntent().getExtras().getString("URL_DOWN");
        // The task's constructor shows the progress dialog, so it must be built on the main
        // thread, as it is here.
        new DownloadImageTask().execute(url);
    }

    /**
     * Skins that SkinRender.isOldSkin reports as the old format go through convertSkin before the
     * texture upload. Any exception from the check, the conversion or the upload is printed and
     * swallowed.
     */
    protected void setSkinBitmap(Bitmap bitmap) {
        try {
            if(SkinRender.isOldSkin(bitmap)) {
                Log.d(TAG, "setSkinBitmap: isOldSkin" );
                bitmap = SkinRender.convertSkin(bitmap);
            }

            mRenderer.updateTexture(bitmap);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected Bitmap CreateBitmapFromDrawable(int drawableView) {
        // Decodes a drawable resource id into a Bitmap at the scaling Android picks for the device
        // density.
        return BitmapFactory.decodeResource(getResources(), drawableView);
    }

    /**
     * Loads the preview skin: doInBackground fetches and decodes the URL, and onPostExecute closes
     * the dialog and hands the result, which may be null, to setSkinBitmap.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        /** progress dialog to show user that the skin is loading. */
        private ProgressDialog dialog;

        public DownloadImageTask(){
            // The dialog is shown on the main thread when the task is constructed, before
            // doInBackground starts.
            this.dialog = new ProgressDialog(activity);
            dialog.setMessage("Load Skin, please wait.");
            dialog.show();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String urldisplay = params[0];
            Bitmap mIcon11 = null;
            // try-with-resources closes the stream on every path. ARGB_8888 asks the decoder to
            // keep an alpha channel.
            try (InputStream in = new URL(urldisplay).openStream()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                mIcon11 = BitmapFactory.decodeStream(in, null, options);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }

            if (mIcon11 != null) {
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                mIcon11.compress(Bitmap.CompressFormat.PNG, 100, bytearrayoutputstream);
            }

            return mIcon11;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Checked first, so the dialog is only dismissed while it is still showing.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            setSkinBitmap(result);
        }
    }

    /**
     * Saving needs storage permission on API 23 and up; below that it comes with the install and
     * the save starts at once. The save also starts from onPermissionsChecked once the request
     * completes with the permission granted.
     */
    public void CheckPermissionAndSaveSkin(final int skinNumber) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both storage permissions must already be granted to save at once. When either is
            // missing, Dexter asks only for WRITE_EXTERNAL_STORAGE.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                //dos permisos ok
                SaveSkinToPhone(skinNumber);
            } else {
                //permmisos pedidos
                Dexter.withActivity(activity)
                        .withPermissions(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ).withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) SaveSkinToPhone(skinNumber);
                    }
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permission, PermissionToken token) {}
                }).withErrorListener(new PermissionRequestErrorListener() {
                    @Override
                    public void onError(DexterError error) {
                        // Matches the DexterError whose string form is REQUEST_ONGOING, meaning
                        // another Dexter request is still open. The user then gets a toast and the
                        // app's system settings page, where permissions can be granted by hand.
                        if (error.toString().equals("REQUEST_ONGOING")) {
                            //aplication info permission
                            Toast.makeText(activity, activity.getResources().getString(R.string.permission_error), Toast.LENGTH_SHORT).show();

                            //Intent para abrir los ajustes de la app & request permission
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // A "package:" URI naming this app makes the settings screen open this
                            // app's details page.
                            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                            intent.setData(uri);
                            activity.startActivity(intent);
                        }
                    }
                }).check();
            }
        } else {
            SaveSkinToPhone(skinNumber);
        }
    }
    /**
     * Saves the skin. params[0] holds {url, skin name}; the image is fetched again and written as
     * Skin-<name>.PNG under a folder named after app_name in external storage (a name of Jin gives
     * Skin-Jin.PNG), and the folder is created first if missing. The file is then handed to the
     * media scanner. The result is the bitmap on success and null on any exception.
     */
    private class XDownloadImageTask extends AsyncTask<String[], Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String[]... params) {
            String urldisplay = params[0][0];
            String skinName = params[0][1];

            Bitmap mIcon11 = null;
            try (InputStream in = new URL(urldisplay).openStream()) {
                mIcon11 = BitmapFactory.decodeStream(in);

                String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + activity.getResources().getString(R.string.app_name);

                FileOutputStream out = null;
                File fileDir = new File(root);
                if (!fileDir.exists()) {
                    fileDir.mkdirs();}
                File file = new File(fileDir, "Skin-" + skinName + ".PNG");
                try {
                    // If the file cannot be opened, out stays null, compress throws below, and the
                    // outer catch turns the result into null.
                    out = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    Log.e("QUILL STREAM ERROR", e.getMessage() );
                    e.printStackTrace();
                }

                // PNG is lossless, so the quality value of 100 has no effect.
                mIcon11.compress(Bitmap.CompressFormat.PNG, 100, out);
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                String[] tmpPath = new String[1];
                tmpPath[0] = file.toString();

                // With null MIME types the scanner infers the type from the file extension; its
                // completion callback does nothing.
                MediaScannerConnection.scanFile(
                        activity, /* Context */
                        tmpPath, /* paths */
                        null, /* mime types */
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String s, Uri uri) {
                                //scan completed
                            }
                        });

            }
            catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
                // Nothing was saved, so onPostExecute must not say it was.
                mIcon11 = null;
            }

            if (mIcon11 != null) {
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                mIcon11.compress(Bitmap.CompressFormat.PNG, 100, bytearrayoutputstream);
            }

            return mIcon11;
        }

        /**
         * Shows the saved toast when the skin was saved (result is not null), and then the
         * interstitial that onCreate began loading.
         */
        @Override
        protected void onPostExecute(Bitmap result) {
            // The toast appears only when the save worked, but the interstitial is shown in both
            // cases.
            if (result != null) Toast.makeText(activity, activity.getResources().getString(R.string.skin_saved), Toast.LENGTH_SHORT).show();
            UnityAdManager.Instance().showInterstial(SkinRenderActivity.this);
        }
    }


    @Override
    protected void onResume() {
        // The banner is shown on every resume and removed on every pause, so it exists only while
        // the activity is in the foreground.
        super.onResume();
        Log.d(UnityAdManager.TAG, "onResume: ");
        UnityAdManager.Instance().showBannerAd(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UnityAdManager.Instance().destroyBanner();
    }

    /**
     * Pads the number as onCreate does (42 gives skin0042) and adds one to that skin's downloads
     * counter. The counter update is asynchronous and does not wait for the file save, so it
     * counts a save attempt even if writing the file fails. It then starts XDownloadImageTask with
     * the URL_DOWN and SKIN_NAME extras.
     */
    public void SaveSkinToPhone(int skinNumber) {
        String currentSkin = String.valueOf(skinNumber);

        if (skinNumber < 10) currentSkin = "000"+skinNumber;
        else if (skinNumber > 9 & skinNumber < 100) currentSkin = "00"+skinNumber;
        else if (skinNumber > 99 & skinNumber < 1000) currentSkin = "0"+skinNumber;
        else if (skinNumber > 999 & skinNumber < 10000) currentSkin = String.valueOf(skinNumber);


        // A local reference, so a view count still being read in onCreate keeps writing to views.
        final DatabaseReference myRefDown = database.getReference("skin_pack/skin" + currentSkin + "/downloads");

        myRefDown.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Called once with the current value; increments the download counter.
                String value = dataSnapshot.getValue(String.class);

                Log.d(TAG, "Value is: " + value);

                if (value != null){
                    int download = Integer.parseInt(value);
                    String s = String.valueOf(download+1);
                    myRefDown.setValue(s);
                }else {
                    myRefDown.setValue("1");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Failed to read value
                Log.w(TAG, "Failed to read value.", error.toException());
            }
        });


        String idname = MyConstants.TAG_RENDER + skinNumber;
        // getIdentifier returns 0 when no drawable has that name; resID is only logged.
        int resID = activity.getResources().getIdentifier(idname, "drawable", activity.getPackageName());

        Log.e("QUILL Skin ID", resID + " PATH "+idname);
        String[] urlName = new String[2];
        urlName[0] = getIntent().getExtras().getString("URL_DOWN");
        urlName[1] = getIntent().getExtras().getString("SKIN_NAME");

        new XDownloadImageTask().execute(urlName);
    }
}
