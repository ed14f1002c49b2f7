/*
 * Lists skins from a FirebaseDataModel in a RecyclerView and saves a chosen skin's image to shared
 * storage. Binding fills each row's counts and title and starts DownloadImageTask to fetch the
 * preview off the main thread. Tapping a preview opens SkinRenderActivity for that entry.
 * CheckPermissionAndSaveSkin makes sure storage permission is held, turns the list index into a
 * skin position and passes it to SaveSkinToPhone. That method bumps the skin's download counter in
 * Firebase and starts XDownloadImageTask, which writes the PNG, shows a toast and then the
 * interstitial that holder creation loads.
 */
package com.gallarex.skinbts.Adapters;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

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
import com.gallarex.skinbts.UserInterface.SkinRenderActivity;
import com.gallarex.skinbts.models.FirebaseDataModel;
import com.gallarex.skinbts.models.FirebaseMVC;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SkinAdapter extends RecyclerView.Adapter<SkinAdapter.HolidayHolder> {

    LayoutInflater layoutInflater;
    Activity activity;
    ImageView imageView;
    TextView tvView, tvDownload, tvTitle;
    int[] imgShow;
    FirebaseDataModel firebaseDataModel;
    /**
     * database is assigned only in the HolidayHolder constructor, so SaveSkinToPhone depends on at
     * least one holder having been created first.
     */
    FirebaseDatabase database;
    DatabaseReference myRefView, myRefDown;

    public SkinAdapter(Activity activity, FirebaseDataModel firebaseDataModel) {
        this.layoutInflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.firebaseDataModel = firebaseDataModel;
    }

    @Override
    public HolidayHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = layoutInflater.inflate(R.layout.layout_recyclerview, viewGroup, false);
        // i is the view type, and getItemViewType returns the position, so the holder receives the
        // adapter position here.
        HolidayHolder holder = new HolidayHolder(view, i);
        // An interstitial is loaded each time a holder is created;
        // XDownloadImageTask.onPostExecute is where one is shown.
        UnityAdManager.Instance().loadInterstitialAd();
        return holder;
    }

    @Override
    public void onBindViewHolder(HolidayHolder holder, int i) {
        // setData writes to the shared fields, so they are pointed at the views of the holder
        // being bound, which need not be the one created last.
        imageView = holder.itemView.findViewById(R.id.imageView);
        tvDownload = holder.itemView.findViewById(R.id.tvDownload);
        tvView = holder.itemView.findViewById(R.id.tvView);
        tvTitle = holder.itemView.findViewById(R.id.tvTitle);
        setData(i);
    }

    private void setData(int i) {
        // Each bind starts its own task, which keeps the ImageView current at this moment and sets
        // the bitmap there when the download ends.
        new DownloadImageTask(imageView).execute(firebaseDataModel.getFirebaseMVCArrayList().get(i).urlshowStr);

        // An exception while building either count text is swallowed, leaving the rest of that
        // block unset, but the title below is still written.
        try {
            tvDownload.setText(firebaseDataModel.getFirebaseMVCArrayList().get(i).downStr + " " + activity.getResources().getString(R.string.download_tv));
            tvView.setText(firebaseDataModel.getFirebaseMVCArrayList().get(i).viewStr + " " + activity.getResources().getString(R.string.views));

        } catch (Exception e) {

        }
        tvTitle.setText(firebaseDataModel.getFirebaseMVCArrayList().get(i).skinnameStr);
    }

    @Override
    public int getItemCount() {
        // The count comes from MyConstants.TOTAL_SKIN, not the list size, so the list must hold at
        // least that many entries for setData and the click handler to index it.
        return MyConstants.TOTAL_SKIN;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is only reused for the position it was
        // created for. The position that HolidayHolder captures for clicks stays correct because
        // of this.
        return position;
    }

    /**
     * The constructor stores its views in the adapter's shared fields. onBindViewHolder sets them
     * to the bound holder's views again before setData writes to them.
     */
    class HolidayHolder extends RecyclerView.ViewHolder {

        public HolidayHolder(View itemView, int position) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
            tvDownload = itemView.findViewById(R.id.tvDownload);
            tvView = itemView.findViewById(R.id.tvView);
            tvTitle = itemView.findViewById(R.id.tvTitle);

            database = FirebaseDatabase.getInstance();
            // For position 5 this is "skin5/views"; the reference is set here only.
            myRefView = database.getReference("skin" + position + "/views");

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, SkinRenderActivity.class);
                    // position is the list index captured when this holder was created, and every
                    // extra is read from that same entry.
                    intent.putExtra("SKIN_ID", firebaseDataModel.getFirebaseMVCArrayList().get(position).getDownSkinID());
                    intent.putExtra("POS", firebaseDataModel.getFirebaseMVCArrayList().get(position).getSkinPosition());
                    intent.putExtra("POS_ORGI", position);
                    intent.putExtra("URL_DOWN", firebaseDataModel.getFirebaseMVCArrayList().get(position).urldownStr);
                    intent.putExtra("SKIN_NAME", firebaseDataModel.getFirebaseMVCArrayList().get(position).skinnameStr);
                    // The skin screen's result comes back to the activity's onActivityResult under
                    // request code 21.
                    activity.startActivityForResult(intent, 21);
                }
            });
        }
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon1 = null;
            // try-with-resources closes the stream whether decoding succeeds or throws.
            try (InputStream in = new java.net.URL(urldisplay).openStream()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                mIcon1 = BitmapFactory.decodeStream(in, null, options);
            } catch (Exception e) {
                // On any failure mIcon1 stays null, so onPostExecute sets a null bitmap and the
                // ImageView shows no image.
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            if (mIcon1 != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                mIcon1.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            }
            return mIcon1;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

    public void SaveSkinToPhone(int position) {
        // Zero-pad the position to four digits for the skin_pack key
        String skin_pack = String.valueOf(position);
        // The key is four digits: 7 becomes "0007", 42 becomes "0042" and 123 becomes "0123".
        // Values from 1000 to 9999 keep their digits, as do values of 10000 and above through the
        // default.
        if (position < 10) {
            skin_pack = "000" + position;
        } else if (position > 9 & position < 100) {
            skin_pack = "00" + position;
        } else if (position > 99 & position < 1000) {
            skin_pack = "0" + position;
        } else if (position > 999 & position < 10000) {
            skin_pack = String.valueOf(position);
        }

        // For position 7 the counter lives at "skin_pack/skin0007/downloads".
        myRefDown = database.getReference("skin_pack/skin" + skin_pack + "/downloads");

        // Increment the download counter once
        final String[] value = {null};
        // The counter is read once and then written back from the callback, so the increment
        // happens after this method has returned.
        myRefDown.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The count is stored as a String: "41" is parsed to 41 and written back as "42".
                value[0] = dataSnapshot.getValue(String.class);
                Log.d("ContentValues", "Value is: " + value[0]);
                if (value[0] != null) {
                    int y = Integer.parseInt(value[0]);
                    myRefDown.setValue(String.valueOf(y + 1));
                } else {
                    // A missing counter starts at "1".
                    myRefDown.setValue("1");
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.w("ContentValues", "Failed to read value.", error.toException());
            }
        });

        // The drawable name, TAG_RENDER followed by the position, is only used for this log line.
        String idname = MyConstants.TAG_RENDER + position;
        Log.e("MARDUK Skin ID", activity.getResources().getIdentifier(idname, "drawable", activity.getPackageName()) + " PATH " + idname);

        // position is a skin position, not a list index: the list may have been sorted.
        FirebaseMVC skin = null;
        // The loop compares each entry's skin position, and when several entries match, the last
        // one wins.
        for (FirebaseMVC entry : firebaseDataModel.getFirebaseMVCArrayList()) if (entry.getSkinPosition() == position) skin = entry;
        // The array order matters: XDownloadImageTask reads index 0 as the URL and index 1 as the
        // file name.
        String[] str = {skin.urldownStr, skin.skinnameStr};

        new XDownloadImageTask().execute(str);
    }

    private class XDownloadImageTask extends AsyncTask<String[], Void, Bitmap> {

        protected Bitmap doInBackground(String[]... urls) {
            String urldisplay = urls[0][0];
            String filename = urls[0][1];
            Bitmap mIcon1 = null;
            try (InputStream in = new java.net.URL(urldisplay).openStream()) {
                mIcon1 = BitmapFactory.decodeStream(in);

                // The folder is named after the app and sits at the root of external storage;
                // mkdirs also creates any missing parent folders.
                String root = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + activity.getResources().getString(R.string.app_name);
                File dir = new File(root);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // A skin named "Rose" is written to "Skin-Rose.PNG", and FileOutputStream
                // overwrites any earlier file of that name.
                File file = new File(root, "Skin-" + filename + ".PNG");

                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    Log.e("MARDUK STREAM ERROR", e.getMessage());
                    e.printStackTrace();
                }

                String filePath = file.toString();

                // PNG is lossless, so the quality value 100 has no effect.
                mIcon1.compress(Bitmap.CompressFormat.PNG, 100, out);
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Scanning the new file makes it visible to gallery apps; the completion callback
                // does nothing.
                MediaScannerConnection.scanFile(activity, new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });


            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
                // No file was written, so onPostExecute must not report a save.
                mIcon1 = null;
            }

            if (mIcon1 != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                mIcon1.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            }
            return mIcon1;
        }

        /**
         * Runs on the main thread after the background work, which is why the toast and the
         * interstitial are shown from here. The result is null when the skin was not saved.
         */
        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) Toast.makeText(activity, activity.getResources().getString(R.string.skin_saved), Toast.LENGTH_SHORT).show();
            // The interstitial is shown whether or not the save succeeded.
            UnityAdManager.Instance().showInterstial(activity);
        }
    }

    /**
     * Asks for storage permission through Dexter when read or write access is missing, then saves
     * the skin at the list entry's skin position once it is granted. If both are already granted,
     * or below API 23 where they come with the install, it saves directly.
     */
    public void CheckPermissionAndSaveSkin(int position) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission
                    (activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission
                    (activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                Dexter.withActivity(activity)
                        .withPermissions(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ).withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // The save runs only when every requested permission is granted; otherwise
                        // nothing happens.
                        if (report.areAllPermissionsGranted()) SaveSkinToPhone(firebaseDataModel.getFirebaseMVCArrayList().get(position).getSkinPosition());
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    }
                }).withErrorListener(new PermissionRequestErrorListener() {
                    @Override
                    public void onError(DexterError error) {
                        // Only a REQUEST_ONGOING error is handled: a toast explains it and the
                        // app's system settings page opens so the user can grant access there.
                        if (error.toString().equals("REQUEST_ONGOING")) {
                            Toast.makeText(activity, activity.getResources().getString(R.string.permission_error), Toast.LENGTH_SHORT).show();
                            final Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                            intent.setData(uri);
                            activity.startActivity(intent);
                        }
                    }
                })
                        .check();

            } else {
                SaveSkinToPhone(firebaseDataModel.getFirebaseMVCArrayList().get(position).getSkinPosition());
            }
        } else {
            SaveSkinToPhone(firebaseDataModel.getFirebaseMVCArrayList().get(position).getSkinPosition());
        }
    }
}
