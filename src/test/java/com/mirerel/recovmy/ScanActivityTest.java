/*
 * Checks ScanActivity's scan of the gallery cache directory on external storage. Each test writes
 * a 2.5 MB cache file with three JPEGs at known places, builds the activity and waits through
 * Wait.until for the "Scan finished" label. The found ranges, the selection order and the restored
 * bytes are all checked against the offsets that writeCacheFile uses. Ad requests are read from
 * the banner and, by reflection on the private interstitialAd field, from the interstitial.
 */
package com.mirerel.recovmy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.mirerel.recovmy.model.ScanItem;
import com.restore.deleted.pictures.video.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    /**
     * 1 MB; the file layout places the JPEGs relative to this boundary.
     */
    private static final int CHUNK = 1024 * 1024;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private File cache;

    @Before
    public void makeGalleryCache() {
        // mkdirs returns false when the directory already exists, so the assert also requires that
        // it is absent at the start of each test.
        cache = new File(Environment.getExternalStorageDirectory(), "Android/data/com.android.gallery3d/cache");
        assertTrue(cache.mkdirs());
    }

    /**
     * Encodes a one-colour 16 by 12 image as JPEG bytes through ImageIO; the different colours
     * give the three images different bytes.
     */
    private static byte[] jpeg(Color color) throws IOException {
        BufferedImage image = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics paint = image.getGraphics();
        paint.setColor(color);
        paint.fillRect(0, 0, 16, 12);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * A 2.5 MB cache file: a JPEG at 0, one starting on the last byte of the first 1 MB chunk, and
     * one wrapped in 4 leading and 3 trailing bytes in the middle of the second chunk.
     */
    private byte[] writeCacheFile(byte[] wrapped) throws IOException {
        // Zeros of length 2621440. JPEG one goes at 0 and JPEG two at CHUNK - 1 = 1048575, so it
        // crosses the first boundary. The wrapped image goes at 1572864 + 4 = 1572868, after four
        // bytes of value 7.
        byte[] file = new byte[CHUNK * 5 / 2];
        byte[] first = jpeg(Color.RED);
        System.arraycopy(first, 0, file, 0, first.length);
        byte[] second = jpeg(Color.GREEN);
        System.arraycopy(second, 0, file, CHUNK - 1, second.length);
        Arrays.fill(file, CHUNK * 3 / 2, CHUNK * 3 / 2 + 4, (byte) 7);
        System.arraycopy(wrapped, 0, file, CHUNK * 3 / 2 + 4, wrapped.length);
        // Writes the three trailing bytes of value 7 right after the wrapped image; the end bound
        // of fill is exclusive.
        Arrays.fill(file, CHUNK * 3 / 2 + 4 + wrapped.length, CHUNK * 3 / 2 + 7 + wrapped.length, (byte) 7);
        Files.write(new File(cache, "imgcache.0").toPath(), file);
        return file;
    }

    private static ScanActivity scanned() {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        Wait.until(() -> scan.scanningLabel.getText().toString().equals("Scan finished"));
        return scan;
    }

    /**
     * The latest dialog must be a support AlertDialog, or the cast throws; idling afterwards runs
     * the work the click posts.
     */
    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the private field by reflection, since the test has no other access to the
     * interstitial; it throws if the field is missing.
     */
    private static AdRequest interstitialRequest(ScanActivity scan) throws ReflectiveOperationException {
        java.lang.reflect.Field interstitial = ScanActivity.class.getDeclaredField("interstitialAd");
        interstitial.setAccessible(true);
        return ((InterstitialAd) interstitial.get(scan)).getLastAdRequest();
    }

    @Test
    public void scanListsEachJpegOnceWithThumbnails() throws IOException {
        writeCacheFile(jpeg(Color.BLUE));

        ScanActivity scan = scanned();

        // Three images are found, the adapter holds three items, the grid has three columns and
        // the scanned flag is set once the scan ends.
        assertEquals("3 files found", scan.foundCountLabel.getText().toString());
        assertEquals(3, scan.adapter.getItemCount());
        assertEquals(3, ((GridLayoutManager) scan.resultList.getLayoutManager()).getSpanCount());
        assertTrue(prefs.getBoolean("scanned", false));
        // Waits until the third row's thumbnail is set, not only until the rows are bound.
        Wait.until(() -> scan.resultList.getChildCount() == 3
                && ((ImageView) scan.resultList.getChildAt(2).findViewById(R.id.imgItem)).getDrawable() != null);
        // Each row closes its read of the cache file: no descriptor of this process points at it.
        String cacheFile = new File(cache, "imgcache.0").getCanonicalPath();
        // Needs Linux's /proc/self/fd; each entry's canonical path is the file that descriptor has
        // open.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertNotEquals(cacheFile, fd.getCanonicalPath());
    }

    @Test
    public void cancelStopsRunningScan() throws Exception {
        File pipe = new File(cache, "pipe");
        // Needs the mkfifo command; exit code 0 means the named pipe now exists in the cache
        // directory.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());

        // The scan waits on the pipe until it has a writer, so it is still running here.
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        scan.cancelButton.performClick();
        // Opening the pipe read-write and closing it gives the waiting scan a writer, so it can go
        // on and stop on the cancel.
        new RandomAccessFile(pipe, "rw").close();

        Wait.until(() -> scan.scanningLabel.getText().toString().equals("Scan cancelled"));
        assertEquals("0 files found", scan.foundCountLabel.getText().toString());
        assertEquals(View.INVISIBLE, scan.cancelButton.getVisibility());
        // The default of true means this passes only if scanned was actually written as false.
        assertFalse(prefs.getBoolean("scanned", true));
    }

    @Test
    public void checkboxAndCardTapSelectImages() throws IOException {
        writeCacheFile(jpeg(Color.BLUE));
        ScanActivity scan = scanned();
        Wait.until(() -> scan.resultList.getChildCount() == 3);
        View first = scan.resultList.getChildAt(0);
        View second = scan.resultList.getChildAt(1);

        // The checkbox and a tap on the card both select an item; getCheckedItems keeps selection
        // order, so the first start is 0 and the second is CHUNK - 1.
        first.findViewById(R.id.checkItem).performClick();
        assertEquals(0, scan.adapter.getCheckedItems().get(0).getStartOffset());
        second.findViewById(R.id.cardItem).performClick();
        assertEquals(CHUNK - 1, scan.adapter.getCheckedItems().get(1).getStartOffset());
        // Tapping the same card and checkbox again unselects both, which leaves the list empty.
        second.findViewById(R.id.cardItem).performClick();
        first.findViewById(R.id.checkItem).performClick();
        assertTrue(scan.adapter.getCheckedItems().isEmpty());
    }

    @Test
    public void restoreWritesCheckedRangesAsJpegFiles() throws IOException {
        byte[] wrapped = jpeg(Color.BLUE);
        byte[] file = writeCacheFile(wrapped);
        ScanActivity scan = scanned();
        // With nothing checked, restore only shows the nothing toast.
        scan.restoreButton.performClick();
        assertEquals(app.getString(R.string.nothing), ShadowToast.getTextOfLatestToast());

        Wait.until(() -> scan.resultList.getChildCount() == 3);
        for (int i = 0; i < 3; i++)
            scan.resultList.getChildAt(i).findViewById(R.id.checkItem).performClick();
        ArrayList<ScanItem> checked = scan.adapter.getCheckedItems();
        int wrappedStart = CHUNK * 3 / 2 + 4;
        // Each end offset is where the next image starts, and the last one is the file length:
        // 1048575, then 1572868 (which includes the four bytes of 7), then 2621440.
        assertEquals(CHUNK - 1, checked.get(0).getEndOffset());
        assertEquals(wrappedStart, checked.get(1).getEndOffset());
        assertEquals(file.length, checked.get(2).getEndOffset());
        // The last range as a cache that keeps each image in 4 leading and 3 trailing bytes.
        checked.get(2).setStartOffset(wrappedStart - 4);
        checked.get(2).setEndOffset(wrappedStart + wrapped.length + 3);
        scan.restoreButton.performClick();

        // The checked list empties once the restore has finished, and that is the signal waited
        // on.
        Wait.until(() -> scan.adapter.getCheckedItems().isEmpty());
        // Sorted by name, which the asserts take to match the order of the checked items.
        File[] restored = new File(Environment.getExternalStorageDirectory(), "Restore Deleted Pics_photos").listFiles();
        Arrays.sort(restored);
        assertEquals(3, restored.length);
        // The first two files are their raw ranges; the third comes out as the wrapped JPEG alone,
        // without the 4 bytes before it and the 3 bytes after it.
        assertArrayEquals(Arrays.copyOfRange(file, 0, CHUNK - 1), Files.readAllBytes(restored[0].toPath()));
        assertArrayEquals(Arrays.copyOfRange(file, CHUNK - 1, wrappedStart), Files.readAllBytes(restored[1].toPath()));
        assertArrayEquals(wrapped, Files.readAllBytes(restored[2].toPath()));
        // The third restored path is passed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(restored[2].getPath()));
        Wait.until(() -> scan.findViewById(R.id.snackbar_text) != null);
        assertEquals("Pictures restored", ((TextView) scan.findViewById(R.id.snackbar_text)).getText().toString());

        AdRequest banner = scan.mAdView.getLastAdRequest();
        // Ten seconds of looper time must lead the banner to load a new request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNotSame(banner, scan.mAdView.getLastAdRequest());

        // A cache file gone since the scan restores nothing, and the snackbar says so.
        scan.resultList.getChildAt(0).findViewById(R.id.checkItem).performClick();
        assertTrue(new File(cache, "imgcache.0").delete());
        scan.restoreButton.performClick();
        Wait.until(() -> scan.findViewById(R.id.snackbar_text) != null && app.getString(R.string.FailRestore)
                .equals(((TextView) scan.findViewById(R.id.snackbar_text)).getText().toString()));
    }

    @Test
    public void leavingAsksFirstAndShowsInterstitialOnce() {
        prefs.edit().putBoolean("rated", true).apply();
        ScanActivity scan = scanned();

        // The up button and back both show the dialog_message question; negative keeps the screen
        // open and positive finishes it.
        shadowOf(scan).clickMenuItem(android.R.id.home);
        assertEquals(app.getString(R.string.dialog_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(scan.isFinishing());

        scan.onBackPressed();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(scan.isFinishing());
        // On the first leave, a plain Dialog is the latest dialog and showAds is stored as 0; the
        // default of 1 means it must have been written.
        Dialog ad = ShadowDialog.getLatestDialog();
        assertSame(Dialog.class, ad.getClass());
        assertEquals(0, prefs.getInt("showAds", 1));

        // A second screen finds showAds at 0 and leaves without a plain Dialog as the latest
        // dialog.
        ScanActivity again = scanned();
        again.onBackPressed();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(again.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().getClass() == Dialog.class);
    }

    @Test
    public void adRequestsFollowStoredPreference() throws ReflectiveOperationException {
        // With no stored preference, both requests carry no AdMob extras; after NON_PERSONALIZED
        // is stored, both carry npa set to "1".
        ScanActivity personalized = scanned();
        assertNull(personalized.mAdView.getLastAdRequest().getNetworkExtrasBundle(AdMobAdapter.class));
        assertNull(interstitialRequest(personalized).getNetworkExtrasBundle(AdMobAdapter.class));

        prefs.edit().putString("ads_preference", "NON_PERSONALIZED").apply();
        ScanActivity scan = scanned();
        assertEquals("1", scan.mAdView.getLastAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        assertEquals("1", interstitialRequest(scan).getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        assertEquals(View.VISIBLE, scan.mAdView.getVisibility());
    }
}
