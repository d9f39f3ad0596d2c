/*
 * Drives HomeActivity under Robolectric and checks what each control opens and stores. Started
 * intents are read from the shadow's queue, where each started() call removes and returns the next
 * one, so calls follow the order of the clicks. Drawer entries are triggered through the
 * navigation menu, and the main looper is idled so that posted work has run. Preferences the
 * screen reads (ads_preference, scanned, rated) are written before an activity is built or before
 * a pause and resume, and the asserts check that the screen follows them.
 */
package com.mirerel.recovmy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.DebugGeography;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.restore.deleted.pictures.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * The app's own store page, opened by the rate entry, the rate menu item and the rate prompt's
     * second yes.
     */
    private static final String STORE_PAGE = "market://details?id=com.restore.deleted.pictures.video";
    private static final String DEVELOPER_PAGE = "https://play.google.com/store/apps/developer?id=SampleDeveloper";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * setup() takes the activity through create, start, resume and visible, so its views and any
     * dialogs shown at start exist on return.
     */
    private static HomeActivity open() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /**
     * Each call removes the intent it returns, so two calls in a row give two different starts,
     * and null once none is left.
     */
    private static Intent started(HomeActivity home) {
        return shadowOf(home).getNextStartedActivity();
    }

    private static void selectDrawerEntry(HomeActivity home, int id) {
        // Runs the handler of the menu item with this id, as a tap on that drawer entry would.
        home.navigationView.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the drawer's animation run to its end. */
    private static void settle(DrawerLayout drawer) {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    @Test
    public void opensWithToolbarVersionAndOurApps() {
        // The launch intent for the app's package must resolve to HomeActivity.
        assertEquals(HomeActivity.class.getName(),
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        HomeActivity home = open();

        assertTrue(home.getSupportActionBar() != null);
        TextView version = home.navigationView.getHeaderView(0).findViewById(R.id.appVersion);
        // The header joins the app name and the version with a space.
        assertEquals("Restore Deleted Pics 1.0", version.getText().toString());
        RecyclerView apps = home.findViewById(R.id.ourApps);
        // Three app rows are bound, and the name of the third row is checked.
        assertEquals(3, apps.getChildCount());
        assertEquals("Smart Mom - Baby care app",
                ((TextView) apps.getChildAt(2).findViewById(R.id.appName)).getText().toString());
        // The first FirebaseAnalytics log line must mention select_content.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("select_content"));
    }

    @Test
    public void startButtonAndScanEntryOpenScanScreen() {
        HomeActivity home = open();

        home.startButton.performClick();
        assertEquals(ScanActivity.class.getName(), started(home).getComponent().getClassName());
        selectDrawerEntry(home, R.id.nav_scan);
        assertEquals(ScanActivity.class.getName(), started(home).getComponent().getClassName());
    }

    @Test
    public void ourAppsRowAndInstallButtonOpenStorePage() {
        HomeActivity home = open();
        RecyclerView apps = home.findViewById(R.id.ourApps);

        // A tap on the whole row and a tap on a row's install button both start the store page of
        // that row's app.
        apps.getChildAt(0).performClick();
        assertEquals("market://details?id=com.mirerel.cleanerforwhatsapp.w4b", started(home).getDataString());
        apps.getChildAt(1).findViewById(R.id.btInstall).performClick();
        assertEquals("market://details?id=com.mirerel.uninstallerpro", started(home).getDataString());
    }

    @Test
    public void moreAppsButtonAndEntryOpenDeveloperPage() {
        HomeActivity home = open();

        home.moreAppsButton.performClick();
        assertEquals(DEVELOPER_PAGE, started(home).getDataString());
        selectDrawerEntry(home, R.id.nav_apps);
        assertEquals(DEVELOPER_PAGE, started(home).getDataString());
    }

    @Test
    public void shareEntryAndMenuSendTextWithPackageName() {
        HomeActivity home = open();

        selectDrawerEntry(home, R.id.nav_share);
        // The drawer entry runs first and the menu item second, so the loop reads the two send
        // intents in that order and checks both the same way.
        shadowOf(home).clickMenuItem(R.id.action_share);
        for (Intent share : new Intent[]{started(home), started(home)}) {
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.restore.deleted.pictures.video"));
            assertEquals("Restore Deleted Pics", share.getStringExtra(Intent.EXTRA_SUBJECT));
        }
    }

    @Test
    public void rateEntryAndMenuOpenOwnStorePage() {
        HomeActivity home = open();

        selectDrawerEntry(home, R.id.nav_rate);
        assertEquals(STORE_PAGE, started(home).getDataString());
        shadowOf(home).clickMenuItem(R.id.action_rate);
        assertEquals(STORE_PAGE, started(home).getDataString());
    }

    @Test
    public void drawerClosesOnEntryAndOnBackBeforeLeaving() {
        HomeActivity home = open();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);

        // Passing false opens the drawer without animation, so it is open at once; closing is
        // animated, which is why settle() follows.
        drawer.openDrawer(Gravity.START, false);
        selectDrawerEntry(home, R.id.nav_rate);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        drawer.openDrawer(Gravity.START, false);
        // The first back press only closes the open drawer; the screen finishes only on the second
        // press.
        home.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void consentFormChoiceIsStoredAndBannerRequestFollowsIt() {
        HomeActivity home = open();
        // In the default test geography, the privacy entry is visible and a consent dialog is
        // shown at start.
        assertTrue(home.navigationView.getMenu().findItem(R.id.eu_privacy).isVisible());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button stores PERSONALIZED, and the banner is shown with a request that
        // carries no AdMob extras bundle.
        assertEquals("PERSONALIZED", prefs.getString("ads_preference", null));
        assertEquals(View.VISIBLE, home.adView.getVisibility());
        assertNull(home.adView.getLastAdRequest().getNetworkExtrasBundle(AdMobAdapter.class));

        // Selecting the privacy entry shows the consent dialog again, and its negative button
        // stores NON_PERSONALIZED.
        selectDrawerEntry(home, R.id.eu_privacy);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("NON_PERSONALIZED", prefs.getString("ads_preference", null));

        // A new screen reads the stored choice and builds its banner request with npa set to "1".
        HomeActivity again = open();
        assertEquals("1", again.adView.getLastAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        assertEquals(View.VISIBLE, again.adView.getVisibility());
    }

    @Test
    public void outsideEeaStoresUnknownAndHidesPrivacyEntry() {
        // Outside the EEA, an earlier NON_PERSONALIZED choice is overwritten with UNKNOWN, the
        // privacy entry is hidden, the request has no extras and no consent dialog is shown.
        ConsentInformation.getInstance(app).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA);
        prefs.edit().putString("ads_preference", "NON_PERSONALIZED").apply();

        HomeActivity home = open();

        assertEquals("UNKNOWN", prefs.getString("ads_preference", null));
        assertFalse(home.navigationView.getMenu().findItem(R.id.eu_privacy).isVisible());
        assertNull(home.adView.getLastAdRequest().getNetworkExtrasBundle(AdMobAdapter.class));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void ratePromptLeadsToStoreOrFeedbackMailAndEnds() {
        // Without the scanned flag, the rate prompt stays hidden; a new screen built after scanned
        // is set to true shows it.
        assertEquals(View.GONE, open().rateLayout.getVisibility());
        prefs.edit().putBoolean("scanned", true).apply();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        assertEquals(View.VISIBLE, home.rateLayout.getVisibility());

        // The first yes turns the prompt into the store request message; the second yes opens the
        // store page and sets rated.
        home.rateYesButton.performClick();
        assertEquals(app.getString(R.string.playstore_rate), home.rateMessage.getText().toString());
        home.rateYesButton.performClick();
        assertEquals(STORE_PAGE, started(home).getDataString());
        assertTrue(prefs.getBoolean("rated", false));
        // After pause and resume, the screen sees rated and hides the prompt.
        controller.pause().resume();
        assertEquals(View.GONE, home.rateLayout.getVisibility());

        // With rated cleared, resuming brings the prompt back; no followed by yes sends an
        // ACTION_SENDTO mail with a feedback subject and also sets rated.
        prefs.edit().putBoolean("rated", false).apply();
        controller.pause().resume();
        home.rateNoButton.performClick();
        assertEquals(app.getString(R.string.feedback_rate), home.rateMessage.getText().toString());
        home.rateYesButton.performClick();
        Intent mail = started(home);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@mail.example?subject=Restore Deleted Pics Feedback", mail.getDataString());
        assertTrue(prefs.getBoolean("rated", false));

        // Answering no twice hides the prompt and still sets rated.
        prefs.edit().putBoolean("rated", false).apply();
        controller.pause().resume();
        home.rateNoButton.performClick();
        home.rateNoButton.performClick();
        assertEquals(View.GONE, home.rateLayout.getVisibility());
        assertTrue(prefs.getBoolean("rated", false));
    }

    @Test
    public void storagePermissionIsAskedForWhenNotHeld() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // The first resume asks for READ_EXTERNAL_STORAGE because the test app starts without it.
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // The resume that follows a denial does not ask again at once; a later return does.
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        // assertSame shows that the resume right after the denial made no new request;
        // assertNotSame shows that the next resume asked again.
        assertSame(asked, shadowOf(controller.get()).getLastRequestedPermission());
        controller.pause().resume();
        assertNotSame(asked, shadowOf(controller.get()).getLastRequestedPermission());

        // Once the permission is granted, a fresh screen asks for nothing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertNull(shadowOf(open()).getLastRequestedPermission());
    }
}
