/*
 * Checks that SettingPreference.setEnabled sends the lock-state broadcast only when the state
 * actually changes, and that it addresses the broadcast to the app's own package. The calls true
 * (already the default), false, false, true must produce exactly two broadcasts, carrying false
 * and then true.
 */
package com.veltera.applock.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingPreferenceTest {

    @Before
    public void forgetTheInstanceOfAnEarlierTest() throws Exception {
        // Clears the singleton so that getInstance builds a new one over this test's application
        // and its default state.
        Field instance = SettingPreference.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void setEnabledBroadcastsTheStateOnlyWhenItChanges() {
        Application app = RuntimeEnvironment.getApplication();
        SettingPreference preference = SettingPreference.getInstance(app);

        preference.setEnabled(true); // already on by default
        preference.setEnabled(false);
        preference.setEnabled(false);
        preference.setEnabled(true);

        List<Boolean> states = new ArrayList<Boolean>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only broadcasts with this action are counted; any other broadcasts the app sends are
            // ignored.
            if ("applock.enable.disble.lock".equals(intent.getAction())) {
                assertEquals(app.getPackageName(), intent.getPackage());
                // The default of true only applies if the extra is missing; the expected list
                // below would then fail on the first entry.
                states.add(intent.getBooleanExtra("lock_state", true));
            }
        }
        List<Boolean> expected = new ArrayList<Boolean>();
        expected.add(false);
        expected.add(true);
        assertEquals(expected, states);
    }
}
