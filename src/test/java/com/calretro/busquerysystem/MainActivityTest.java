/*
 * Clicks the TRA button on the main screen and checks the recorded next intent. It must target
 * TrainActivity and carry "TRA" under the extra "TRAILTYPE". The screen itself is not launched.
 */
package com.calretro.busquerysystem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calretro.busquerysystem.traininfo.TrainActivity;
import com.calretro.busquerysystemtrain.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {
    @Test
    public void traButtonOpensTrainActivityForTRA() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.btnMainTRA).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TrainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("TRA", next.getStringExtra("TRAILTYPE"));
    }
}
