/*
 * Runs HomeActivity once and prints its visible screen and its showing dialogs as an indented text
 * tree. A non-empty alert.url property is written to alert_url before the activity is built. The
 * main looper is then idled thirty times, 100 ms apart (about three seconds), so that answers from
 * background work can post their results before anything is printed.
 */
package com.mirerel.recovmy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs HomeActivity under Robolectric as the Android host does (create, start, resume,
 * visible), lets its background work finish and prints what the screen and its dialogs show.
 * `mvn -q test-compile exec:exec` runs it through JUnitCore; -Dalert.url=URL sets the app's
 * alert_url setting first.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws InterruptedException {
        String alertUrl = System.getProperty("alert.url", "");
        if (!alertUrl.isEmpty())
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("alert_url", alertUrl).apply();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== HomeActivity");
        print(home.getWindow().getDecorView(), "");
        // Dialogs that were already dismissed stay in the shown list, so isShowing() filters them
        // out.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== dialog");
                print(dialog.getWindow().getDecorView(), "");
            }
        }
    }

    /**
     * Skips a view that isn't VISIBLE, together with all its children. It prints a TextView's text
     * when that text is non-empty, otherwise the content description when one is set, then
     * recurses into the children with two more spaces of indent. A view with neither is not
     * printed, but its children still are.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        else if (view.getContentDescription() != null)
            System.out.println(indent + view.getClass().getSimpleName() + " [" + view.getContentDescription() + "]");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
