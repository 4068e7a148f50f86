/*
 * Finds the app's launcher activity through the package manager's launch intent, starts it under
 * Robolectric, and checks that the photo view is shown and the select button is visible and reads
 * "Select photo".
 */
package com.obtalor.babymagicalvideomakerwithmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest's launcher activity starts and shows its photo area and "Select photo". */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherActivityShowsSelectPhoto() throws Exception {
        // Asking for the launch intent keeps the test tied to whatever activity the manifest marks
        // as launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(launch);
        // asSubclass throws if the launcher component is not an Activity.
        Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives create, start and resume and makes the activity visible, which the
        // isShown check relies on.
        Activity activity = Robolectric.buildActivity(start, launch).setup().get();

        Button select = activity.findViewById(R.id.btn_select);
        assertEquals("Select photo", select.getText().toString());
        assertEquals(View.VISIBLE, select.getVisibility());
        assertTrue(activity.findViewById(R.id.img_photo).isShown());
        System.out.println("Started " + start.getSimpleName() + ": shows the photo area and '" + select.getText() + "'");
    }
}
