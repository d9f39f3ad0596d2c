/*
 * Scans image cache files on external storage for JPEG start markers and lets the user copy chosen
 * byte ranges out as new JPEG files. onCreate binds the views, loads the ads and starts ScanTask.
 * ScanTask walks the cache folders on a worker thread and appends ScanItem ranges to a
 * synchronized list, which the UI thread copies into the adapter's list. The restore button hands
 * the checked items to RestoreTask, which reads each range, writes it to a folder on external
 * storage and asks the media scanner to index it. Shared preferences carry the "scanned" flag and
 * the ad settings read on back.
 */
package com.mirerel.recovmy;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.mirerel.recovmy.adapter.ScanResultAdapter;
import com.mirerel.recovmy.model.ScanItem;
import com.restore.deleted.pictures.video.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Views are bound in onCreate, except adapter, which ScanTask.onPreExecute creates; the click
 * handlers and task callbacks read these fields on the UI thread.
 */
public class ScanActivity extends AppCompatActivity {

    RecyclerView resultList;
    private InterstitialAd interstitialAd;
    TextView scanningLabel;
    TextView foundCountLabel;
    ImageView cancelButton;
    ScanResultAdapter adapter;
    ProgressBar progressBar;
    FloatingActionButton restoreButton;
    AdView mAdView;
    /**
     * Default shared preferences: ScanTask writes "scanned" here, and the ad code reads
     * "ads_preference", "showAds" and "rated".
     */
    SharedPreferences preferences;

    /**
     * Copies the checked scan ranges into new JPEG files on a worker thread while a progress
     * dialog counts them; the result is the number of items not restored.
     */
    private class RestoreTask extends AsyncTask<ArrayList<ScanItem>, Long, Long> {

        /**
         * Built when the task is constructed, which happens in the restore button's click handler
         * on the UI thread.
         */
        ProgressDialog progressDialog = new ProgressDialog(ScanActivity.this);
        /**
         * Set by the worker before its first progress update, so onProgressUpdate can show the
         * position out of the total.
         */
        long total = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(ScanActivity.this.getString(R.string.dialog_restoring));
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            // values[0] is the one-based number of the item in progress, e.g. 3 with total 10.
            progressDialog.setMessage(ScanActivity.this.getString(R.string.dialog_restoring_var, values[0], total));
        }

        @Override
        protected void onPostExecute(final Long result) {
            progressDialog.dismiss();
            adapter.uncheckAll();
            adapter.notifyDataSetChanged();


            // result counts the items that could not be restored.
            final Snackbar snackbar = Snackbar.make(findViewById(R.id.parentLayout),result == 0 ? R.string.SuccesRestore : R.string.FailRestore, Snackbar.LENGTH_INDEFINITE);

            // The action opens the external images collection in whatever app handles viewing it.
            snackbar.setAction(R.string.open_gallery, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("content://media/external/images/media"));
                    startActivity(intent);
                }
            }).show();

            // The banner is hidden while the snackbar shows; after 10 seconds the snackbar is
            // dismissed and a fresh banner request goes out, and the AdListener set in onCreate
            // makes the view visible again once it loads.
            final Handler handler = new Handler();

            mAdView.setVisibility(View.INVISIBLE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    snackbar.dismiss();

                    AdRequest adRequest;

                    // Any value other than NON_PERSONALIZED, including the UNKNOWN default when
                    // the key is absent, gives a plain request.
                    if (preferences.getString("ads_preference","UNKNOWN").equals("NON_PERSONALIZED")) {
                        // ad request with NON-PERSONALIZED ads
                        Bundle extras = new Bundle();
                        extras.putString("npa", "1");
                        Log.v("kml_eu","npa");
                        adRequest = new AdRequest.Builder()
                                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                                .build();
                    } else {
                        // ad request with PERSONALIZED ads
                        adRequest = new AdRequest.Builder().build();
                        Log.v("kml_eu","pa");
                    }

                    mAdView.loadAd(adRequest);
                }
            }, 10*1000);

        }

        /**
         * Only item[0] is used. Returns the number of items that could not be restored.
         */
        protected Long restoreImages(ArrayList<ScanItem>... item) {
            ArrayList<ScanItem> selectedItems = item[0];
            total = selectedItems.size();
            long failed = 0;
            byte[] imageBytes;
            for (int i = 0; i < selectedItems.size(); i++) {
                ScanItem scanItem;
                try {
                    // Published before the item's work, so the dialog shows the item now in
                    // progress, counted from 1.
                    publishProgress((long) i + 1);

                    scanItem = selectedItems.get(i);
                    File f = new File(scanItem.getPath());
                    FileInputStream is = new FileInputStream(f);
                    FileChannel fc = is.getChannel();

                    // The range is [start, end) in the cache file, as ScanTask recorded it, so its
                    // length is end - start.
                    imageBytes = readBytes(scanItem.getStartOffset(), scanItem.getEndOffset(), fc);
                    is.close();
                    //check if jpeg begins with ffd8ff
                    String shortByteString = "";
                    int hexNumDigits = 3;
                    for (int l = 0; l < hexNumDigits; l++) {
                        // Builds an uppercase hex string from the first three bytes, e.g. FF D8 FF
                        // gives "FFD8FF"; a range shorter than three bytes throws here and is
                        // counted as failed.
                        shortByteString += String.format("%02X", imageBytes[l]);
                    }
                    if (!shortByteString.equals("FFD8FF")) {
                        int seekBites = 4;
                        // Otherwise the first 4 and last 3 bytes are dropped, e.g. a 1000-byte
                        // range keeps indices 4 to 996, 993 bytes; a range under 7 bytes makes
                        // copyOfRange throw, which is counted as failed.
                        imageBytes = Arrays.copyOfRange(imageBytes, seekBites, imageBytes.length - 3);
                    }


                    // save jpg file to photo directory and start external scan
                    boolean success = true;
                    // The folder is created once. If mkdir fails, this item is skipped and counted
                    // as not restored.
                    File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Restore Deleted Pics_photos/");
                    if (!folder.exists())
                        success = folder.mkdir();
                    if (success) {

                        // The name joins the time in milliseconds and the loop index as text, not
                        // as a sum: time 1000 and i 2 give recoverpics_10002.jpg.
                        File toSave = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                                "/Restore Deleted Pics_photos/recoverpics_" + System.currentTimeMillis() + i + ".jpg");
                        // try-with-resources closes the stream even when write throws; that
                        // exception reaches the catch below and the item counts as failed.
                        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(toSave))) {
                            bos.write(imageBytes);
                            bos.flush();
                        }

                        // The scan runs asynchronously and its callback only logs; the item counts
                        // as restored once the file is written.
                        MediaScannerConnection.scanFile(ScanActivity.this,
                                new String[]{toSave.toString()}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.v("kml_ExternalStorage", "Scanned " + path + ":");
                                        Log.v("kml_ExternalStorage", "-> uri=" + uri);
                                    }
                                });
                    } else
                        failed++;
                    //end save jpg file to photo directory and start external scan

                } catch (Exception ex) {
                    // A failing item is logged and counted, and the loop moves on to the next one.
                    failed++;
                    Log.v("kml_err", String.valueOf(ex.getMessage()));
                }

                // Checked after each item, so a cancel takes effect only when the current item is
                // done, and the result then counts failures among the items tried.
                if (isCancelled())
                    break;
            }

            return failed;
        }

        /**
         * Reads end - start bytes starting at start in a single read call; the length must fit in
         * an int. A heap buffer, since only it has an array to return.
         */
        private byte[] readBytes(long start, long end, FileChannel fc) throws IOException {
            // Ranges from ScanTask are at most 10 MB, so the length fits the int cast.
            ByteBuffer bb = ByteBuffer.allocate((int) (end - start));
            fc.position(start);
            // One read fills at most the buffer's capacity; any bytes it doesn't fill stay zero.
            fc.read(bb);
            bb.flip();
            // After flip the data already sits at index 0, so compact leaves it in place and
            // bb.array() returns it, always end - start bytes long.
            bb.compact();
            return bb.array();

        }

        @Override
        protected Long doInBackground(ArrayList<ScanItem>... item) {
            // Runs on the worker thread and passes the argument array on unchanged.
            return restoreImages(item);
        }
    }

    /**
     * Scans cache files for JPEG start markers and publishes the ranges between them; the result
     * is always 0, so only the callbacks matter.
     */
    private class ScanTask extends AsyncTask<Void, String, Long> {

        /**
         * The worker appends to foundImages. The adapter shows shownImages, which only the UI
         * thread fills from it.
         */
        List<ScanItem> foundImages;
        ArrayList<ScanItem> shownImages;
        /**
         * The worker sets it false when it posts an update and onProgressUpdate sets it back, so
         * at most one update waits at a time and thresholds reached in between are skipped.
         */
        boolean progressSent = true;

        protected Long scanForImages(Void... params) {

            // Paths of every plain file under the thumbnail folder and the gallery cache folder,
            // depth first.
            ArrayList<String> cacheFiles = new ArrayList<String>();

            // The folder holding the file of the first thumbnail row MediaStore returns is taken
            // as the thumbnail cache folder.
            Uri externalUri = MediaStore.Images.Thumbnails.getContentUri("external");
            String pathThumbs = getPathFromUri(externalUri);
            File firstThumbnail = new File(pathThumbs);
            cacheFiles.addAll(listFilesRecursive(firstThumbnail.getParent()));

            String pathGallery = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.android.gallery3d/cache/";
            cacheFiles.addAll(listFilesRecursive(pathGallery));

            for (int i = 0; i < cacheFiles.size(); i++) {
                if (isCancelled())
                    return 0L;
                try {
                    // jpgOffset starts empty for each file, so no range ever spans two files.
                    ArrayList<Long> jpgOffset = new ArrayList<Long>();
                    File file = new File(cacheFiles.get(i));
                    FileInputStream is = new FileInputStream(file);

                    // Mapped bytes are copied in chunks of up to 1 MB; markers inside a chunk are
                    // found by the j loop, markers split across two chunks through doubleCheck.
                    byte[] buf = new byte[1024 * 1024]; //1MB buffer

                    FileChannel fc = is.getChannel();
                    // The whole file is mapped read-only; a failure here goes to the outer catch
                    // and the file is skipped.
                    MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                    Log.v("kml", "1111");

                    try {
                        // 2: previous chunk ended with FF D8, 1: previous chunk ended with FF, 0: neither
                        int doubleCheck = 0;
                        Log.v("kml", "2222");
                        // index is the file offset of buf[j]; each chunk moves it forward by
                        // nbread in total, nbread - 2 in the loop plus 2 after it.
                        long index = 0;
                        long offset;
                        int nbread;

                        while (bb.hasRemaining() && !isCancelled()) {
                            nbread = Math.min(bb.remaining(), buf.length);

                            bb.get(buf, 0, nbread);
                            // header split between the previous chunk and this one
                            if (doubleCheck == 2 && buf[0] == (byte) 0xFF) {
                                // Example: a chunk ends FF D8 and the next begins FF; index is the
                                // new chunk's start, so index - 2 is the offset of that FF.
                                offset = index - doubleCheck;
                                jpgOffset.add(offset);
                            } else if (doubleCheck == 1 && buf[0] == (byte) 0xD8 && buf[1] == (byte) 0xFF) {
                                offset = index - doubleCheck;
                                jpgOffset.add(offset);
                            } else
                                doubleCheck = 0;

                            // Each new offset closes the range that began at the previous one, so
                            // this runs only when a border check above added one.
                            if (doubleCheck != 0 && jpgOffset.size() > 1) {
                                long start = jpgOffset.get(jpgOffset.size() - 2);
                                long end = jpgOffset.get(jpgOffset.size() - 1);

                                ScanItem item = new ScanItem();
                                item.setStartOffset(start);
                                item.setEndOffset(end);
                                item.setPath(cacheFiles.get(i));

                                // Ranges over 10 MB are dropped, but their offsets stay in
                                // jpgOffset, so the next range still starts at this end.
                                if (end - start <= 10 * 1024 * 1024)//check for max 10MB
                                    foundImages.add(item);

                                Log.v("kml_index", foundImages.indexOf(item) + "___" + foundImages.size());
                                // An update is asked for when the list size reaches a multiple of
                                // 27, e.g. 27 or 54, and only once the previous update has been
                                // handled.
                                if (foundImages.size() % 27 == 0 && progressSent){
                                    progressSent = false;
                                    publishProgress(foundImages.indexOf(item) + ";0");
                                }
                            }

                            // j stops at nbread - 3 so that j + 2 stays inside the chunk; a marker
                            // starting in the last two bytes is left to doubleCheck.
                            for (int j = 0; j < nbread - 2; j++) {
                                if (buf[j] == (byte) 0xFF && buf[j + 1] == (byte) 0xD8 &&
                                        buf[j + 2] == (byte) 0xFF) {
                                    offset = index;
                                    jpgOffset.add(offset);

                                    // Example: markers at 100 and then 5000 add the range [100,
                                    // 5000); bytes before a file's first marker never belong to
                                    // any range.
                                    if (jpgOffset.size() > 1) {
                                        long start = jpgOffset.get(jpgOffset.size() - 2);
                                        long end = jpgOffset.get(jpgOffset.size() - 1);

                                        ScanItem item = new ScanItem();
                                        item.setStartOffset(start);
                                        item.setEndOffset(end);
                                        item.setPath(cacheFiles.get(i));
                                        if (end - start <= 10 * 1024 * 1024)//check for max 10MB
                                            foundImages.add(item);

                                        Log.v("kml_index", foundImages.indexOf(item) + "___" + foundImages.size());
                                        if (foundImages.size() % 27 == 0 && progressSent){
                                            progressSent = false;
                                            publishProgress(foundImages.indexOf(item) + ";0");
                                        }

                                    }
                                }
                                index += 1;
                            }

                            index += 2;
                            // The last one or two bytes are carried in doubleCheck for the border
                            // checks at the start of the next chunk.
                            if (buf[nbread - 2] == (byte) 0xFF && buf[nbread - 1] == (byte) 0xD8)
                                doubleCheck = 2;
                            else if (buf[nbread - 1] == (byte) 0xFF)
                                doubleCheck = 1;
                            else
                                doubleCheck = 0;

                        }

                        // The end offset closes the range opened by the last marker, e.g. a last
                        // marker at 5000 in a 9000-byte file gives [5000, 9000); a file with no
                        // marker yields only this offset and no item.
                        offset = index;
                        jpgOffset.add(offset);

                        if (jpgOffset.size() > 1) {
                            long start = jpgOffset.get(jpgOffset.size() - 2);
                            long end = jpgOffset.get(jpgOffset.size() - 1);

                            ScanItem item = new ScanItem();
                            item.setStartOffset(start);
                            item.setEndOffset(end);
                            item.setPath(cacheFiles.get(i));
                            if (end - start <= 10 * 1024 * 1024)//check for max 10MB
                                foundImages.add(item);

                            Log.v("kml_index", foundImages.indexOf(item) + "___" + foundImages.size());
                            if (foundImages.size() % 27 == 0 && progressSent){
                                progressSent = false;
                                publishProgress(foundImages.indexOf(item) + ";0");
                            }
                        }

                    } catch (Exception ex) {
                        // Errors while scanning one file are logged and the loop goes on with the
                        // next file; ranges already added stay.
                        Log.d("kml_err", "error11" + ex.getMessage());
                    }
                    Log.v("kml_size", "size: " + jpgOffset.size());
                    is.close();
                } catch (Exception ex) {
                    Log.d("kml_err", "error22" + ex.getMessage());
                }
            }
            // Returned also when the loop runs to the end; onPostExecute ignores the value.
            return 0L;

        }

        @Override
        protected Long doInBackground(Void... params) {
            return scanForImages(params);
        }

        @Override
        protected void onCancelled() {
            showFoundImages();
            adapter.notifyDataSetChanged();
            foundCountLabel.setText(ScanActivity.this.getString(R.string.nb_files_found, foundImages.size()));
            scanningLabel.setText(R.string.scan_canceled);
            progressBar.setVisibility(View.INVISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);

            Log.v("kml", "canceled");

        }

        @Override
        protected void onPreExecute() {
            // The adapter is built on its own list, which each update below first fills with what
            // the worker has added to foundImages since the last one.
            foundImages = Collections.synchronizedList(new ArrayList<ScanItem>());
            shownImages = new ArrayList<ScanItem>();
            resultList.setLayoutManager(new GridLayoutManager(ScanActivity.this, 3));
            adapter = new ScanResultAdapter(ScanActivity.this, shownImages);
            resultList.setAdapter(adapter);

            scanningLabel.setText(R.string.initializing);
            foundCountLabel.setText("");
            // Set true only in onPostExecute, so a scan that was cancelled or is still running
            // counts as not scanned in onBackPressed.
            preferences.edit().putBoolean("scanned",false).apply();

        }

        @Override
        protected void onProgressUpdate(final String... values) {
            showFoundImages();
            Log.v("kml_p", "progress:" + values[0]);
            // Only the part before ';' is read, as the item's position in foundImages.
            int index = Integer.parseInt(values[0].split(";")[0]);
            scanningLabel.setText(R.string.scanning);
            foundCountLabel.setText(ScanActivity.this.getString(R.string.nb_files_found, foundImages.size()));
            try{
                // Only this one position is announced, though showFoundImages may have copied
                // more; the full refresh in onPostExecute or onCancelled covers the rest.
                adapter.notifyItemInserted(index);
                Log.v("kml_pnotify", "" + index);
            }catch(Exception e){
                Log.v("kml_perror", e.getMessage());
            }
            progressSent = true;
        }

        /**
         * Copies the items found since the last call into the adapter's list, on the UI thread.
         */
        private void showFoundImages() {
            // subList is read while holding the list's own lock because the worker appends
            // concurrently; e.g. 27 shown and 40 found copies items 27 to 39.
            synchronized (foundImages) {
                shownImages.addAll(foundImages.subList(shownImages.size(), foundImages.size()));
            }
        }

        @Override
        protected void onPostExecute(Long result) {
            showFoundImages();
            adapter.notifyDataSetChanged();
            foundCountLabel.setText(ScanActivity.this.getString(R.string.nb_files_found, foundImages.size()));
            scanningLabel.setText(R.string.scan_finished);
            progressBar.setVisibility(View.INVISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);
            preferences.edit().putBoolean("scanned",true).apply();
            Log.v("kml", "finished");
        }
    }

    /**
     * Reads the DATA column of the first row the URI returns; falls back to the URI's own path
     * when no cursor comes back or getString throws IndexOutOfBoundsException, as on a cursor with
     * no rows.
     */
    private String getPathFromUri(Uri contentUri) {
        String res = null;
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            res = contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            Log.v("kml_idx", column_index + "" + cursor.getPosition());
            try {
                res = cursor.getString(column_index);
            }catch(IndexOutOfBoundsException e){
                res = contentUri.getPath();
            }
            cursor.close();
        }
        return res;
    }


    /**
     * Depth-first list of every plain file under dirFilter; directories are expanded, never
     * returned, and a folder listFiles can't read (null) or an empty one gives an empty list.
     */
    private ArrayList<String> listFilesRecursive(String dirFilter) {
        ArrayList<String> res = new ArrayList<String>();
        File[] files = new File(dirFilter).listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isDirectory()) {
                    res.addAll(listFilesRecursive(file.getPath()));
                } else{
                    Log.v("kml_alldir",file.getPath());
                    res.add(file.getPath());
                }
            }
        }
        return res;
    }

    @Override
    public void onBackPressed() {
        Log.v("kml_back", "pressed");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_message);

        builder.setPositiveButton(
                R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (cancelButton.getVisibility() == View.VISIBLE) {
                            cancelButton.performClick();

                        }
                        int showAds = preferences.getInt("showAds", 1);
                        boolean scanned = preferences.getBoolean("scanned", false);
                        boolean rated = preferences.getBoolean("rated", false);
                        Log.v("kml_back_ads", "" + showAds);
                        // The interstitial shows at most once, since showAds drops to 0 after it
                        // shows, and only when the user has rated or no scan has finished; if no
                        // ad has loaded, showAds stays 1 and the activity still closes.
                        if (showAds == 1 && (rated || !scanned)) {
                            if (interstitialAd.isLoaded()) {
                                interstitialAd.show();
                                preferences.edit().putInt("showAds", 0).apply();

                            }
                            ScanActivity.super.onBackPressed();
                        }else
                            ScanActivity.super.onBackPressed();

                    }
                });
        builder.setNegativeButton(
                R.string.no,
                new DialogInterface.OnClickListener() {
                    // No just closes the dialog and the activity stays open.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        setTitle(R.string.scan_title);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarScan);
        setSupportActionBar(toolbar);
        try{
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }catch (NullPointerException e){}

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        String appId = "";
        MobileAds.initialize(this, appId);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        AdRequest interstitialRequest;

        if (preferences.getString("ads_preference","UNKNOWN").equals("NON_PERSONALIZED")) {
            // ad request with NON-PERSONALIZED ads
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            Log.v("kml_eu","npa");
            interstitialRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();

        } else {
            // ad request with PERSONALIZED ads
            interstitialRequest = new AdRequest.Builder().build();

            Log.v("kml_eu","pa");
        }
        // Loaded now so it can be ready by the time onBackPressed wants it.
        interstitialAd.loadAd(interstitialRequest);



        resultList = (RecyclerView) findViewById(R.id.scan_result_list);
        scanningLabel = (TextView) findViewById(R.id.scanning);
        foundCountLabel = (TextView) findViewById(R.id.nb_files_found);
        progressBar = (ProgressBar) findViewById(R.id.scan_progress);
        cancelButton = (ImageView) findViewById(R.id.cancel_scan);
        restoreButton = (FloatingActionButton) findViewById(R.id.restoreBtn);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.v("kml_menu", "click: " + adapter.getCheckedItems().size());
                // adapter exists here because ScanTask.onPreExecute runs synchronously inside the
                // execute call below, before any click can be handled.
                if (adapter.getCheckedItems().size() > 0) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // The thread pool executor lets a restore run while a scan is still in
                        // progress instead of waiting behind it.
                        new RestoreTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adapter.getCheckedItems());
                    } else new RestoreTask().execute(adapter.getCheckedItems());

                } else
                    Toast.makeText(ScanActivity.this, R.string.nothing, Toast.LENGTH_LONG).show();
            }
        });


        final AsyncTask<Void, String, Long> scanTask;
        // The scan starts as soon as the activity is created; onPreExecute runs on this thread
        // before the execute call returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            scanTask = new ScanTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else scanTask = new ScanTask().execute();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel(true) interrupts the worker; the scan loops stop at their next
                // isCancelled check and onCancelled then updates the screen.
                scanTask.cancel(true);
            }
        });

        final AdRequest adRequest;

        mAdView = (AdView) findViewById(R.id.adViewScan);

        if (preferences.getString("ads_preference","UNKNOWN").equals("NON_PERSONALIZED")) {
            // ad request with NON-PERSONALIZED ads
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            Log.v("kml_eu","npa");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        } else {
            // ad request with PERSONALIZED ads
            adRequest = new AdRequest.Builder().build();
            Log.v("kml_eu","pa");
        }
        mAdView.loadAd(adRequest);

        // The banner stays hidden until onAdLoaded shows it; a failed load keeps it gone.
        mAdView.setVisibility(View.GONE);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.v("kml_ad", "loaded");
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Log.v("kml_ad", "failed");
                mAdView.setVisibility(View.GONE);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
            // Clearing first keeps menu_main's items from being added twice if the menu is built
            // again.
            menu.clear();
            getMenuInflater().inflate(R.menu.menu_main, menu);

            return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow goes through the same confirmation as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
