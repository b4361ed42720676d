/*
 * Checks under Robolectric that the package's launch intent names AudioplayerActivity, that this
 * activity reaches the resumed state after a full setup, that the running application is an
 * AudioplayerApplication, and that AppUtils.isOnline reports true in the test environment.
 */
package com.caldavio.SHDA.carinsurancequotesonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void hostStartsTheLauncherActivityAndTheApplication() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Class.forName turns the launcher component's class name into a class, so it can be
        // compared with AudioplayerActivity.class itself.
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        assertEquals(AudioplayerActivity.class, launcher);

        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class, launch).setup().get();
        assertTrue(activity.isResumed());
        assertTrue(RuntimeEnvironment.getApplication() instanceof AudioplayerApplication);
        assertTrue(AppUtils.isOnline());
    }
}
