/*
 * Checks how the home screen reacts to an alert answer from a local HTTP server. Before each test,
 * a server is started on a free loopback port over a temporary data file, and the app's alert_url
 * setting is pointed at it. Each test then writes one record and opens HomeActivity. open() waits
 * until the screen has logged one more zedddd entry before the shown AlertDialog is inspected, so
 * the setup must have run before any open() call.
 */
package com.mirerel.recovmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import alertservice.AlertServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The home screen's server alert, against the alert service's stand-in on a loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertTaskTest {
    /**
     * Records kept under this name are the ones the home screen is expected to receive; other.app
     * is used for a record it must not receive.
     */
    private static final String PACKAGE = "com.restore.deleted.pictures.video";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private Path alerts;

    @Before
    public void startAlertService() throws IOException {
        // Port 0 lets the system pick a free port, and the URL below reads that port back from the
        // server's address.
        alerts = folder.newFile("alerts.tsv").toPath();
        server = AlertServer.start(0, alerts);
        // apply() writes the setting before any activity of the test is built, so every open()
        // finds it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("alert_url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/app_webservice/getAlertStat.php").apply();
    }

    @After
    public void stopAlertService() {
        // A delay of 0 stops the server at once; the next test starts its own server on a newly
        // picked port.
        server.stop(0);
    }

    /**
     * Files.write with no options replaces the whole file, so a second keep in the same test
     * replaces the earlier record rather than adding to it.
     */
    private void keep(String packageName, String record) throws IOException {
        Files.write(alerts, (packageName + "\t" + record + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Opens the home screen once its alert answer has been handled. */
    private HomeActivity open(long installTime) {
        // The install time is set before the activity is built; 0 is the epoch, which is far from
        // the current day.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).firstInstallTime = installTime;
        // The earlier zedddd entries are counted first, so when open() is called twice in a test,
        // the wait needs a new entry and is not met by the first screen's.
        final int answers = ShadowLog.getLogsForTag("zedddd").size();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Wait.until(() -> ShadowLog.getLogsForTag("zedddd").size() > answers);
        return home;
    }

    /**
     * Returns the first support AlertDialog that is still showing, or null; dialogs closed by an
     * earlier click stay in the shown list but fail isShowing().
     */
    private static AlertDialog alert() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing())
                return (AlertDialog) dialog;
        }
        return null;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles the main looper so that work posted by the click, such as starting the linked
        // activity or finishing, has run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void activeAlertForAllUsersShowsServerDialog() throws IOException {
        keep(PACKAGE, "{\"actif\": 1, \"all_user\": 1, \"message_dialog\": \"Try our new app\","
                + " \"yes_btn\": \"Open\", \"no_btn\": \"Exit\", \"lien\": \"market://details?id=new.app\"}");

        HomeActivity home = open(0);
        AlertDialog dialog = alert();
        assertEquals("Try our new app", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Open", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The positive button starts an activity whose data is the record's lien value, and it
        // leaves the home screen open.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=new.app", shadowOf(home).getNextStartedActivity().getDataString());
        assertFalse(home.isFinishing());

        // A second screen on the same record shows the alert again; its negative button finishes
        // that screen.
        HomeActivity again = open(0);
        click(alert(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(again.isFinishing());
    }

    @Test
    public void alertForNewUsersShowsOnlyOnInstallDay() throws IOException {
        keep(PACKAGE, "{\"actif\": 1, \"all_user\": 0, \"message_dialog\": \"Welcome\","
                + " \"yes_btn\": \"Open\", \"no_btn\": \"Later\", \"lien\": \"https://example.org\"}");

        // Two days before now: the record has all_user 0, so no dialog is expected for this older
        // install, while an install time of now shows the message.
        open(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        assertNull(alert());
        open(System.currentTimeMillis());
        assertEquals("Welcome", ((TextView) alert().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void noAlertOrIncompleteAlertShowsNothing() throws IOException {
        // The server filters out a record kept under another package name, so the answer is an
        // empty array and no dialog appears.
        keep("other.app", "{\"actif\": 1, \"all_user\": 1, \"message_dialog\": \"Not ours\","
                + " \"yes_btn\": \"Open\", \"no_btn\": \"Later\", \"lien\": \"https://example.org\"}");
        open(0);
        assertNull(alert());

        // This replaces the file with a record for this package that lacks the message, button and
        // lien fields; it must not show a dialog either.
        keep(PACKAGE, "{\"actif\": 1, \"all_user\": 1}");
        open(0);
        assertNull(alert());
    }
}
