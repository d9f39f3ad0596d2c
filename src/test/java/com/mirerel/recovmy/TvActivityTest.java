/*
 * Checks that a leanback launcher intent for the app's package resolves to TvActivity, and that
 * the activity built from that intent shows the app name in its first TextView.
 */
package com.mirerel.recovmy;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TvActivityTest {

    @Test
    public void tvLauncherEntryOpensTvScreen() {
        Context app = RuntimeEnvironment.getApplication();
        Intent entry = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setPackage(app.getPackageName());
        assertEquals(TvActivity.class.getName(), app.getPackageManager().resolveActivity(entry, 0).activityInfo.name);

        TvActivity tv = Robolectric.buildActivity(TvActivity.class, entry).setup().get();
        // The inflated layout is the first child of android.R.id.content; the test expects a
        // ViewGroup there whose first child is the title TextView.
        ViewGroup layout = (ViewGroup) ((ViewGroup) tv.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Restore Deleted Pics", ((TextView) layout.getChildAt(0)).getText().toString());
    }
}
