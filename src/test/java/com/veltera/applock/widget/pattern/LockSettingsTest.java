/*
 * Checks that LockSettings.LockSecurity gives null for both the PIN and the pattern before
 * anything is stored. It then stores both through the application context and reads them back
 * through a separate Activity, so the values must outlive the context that wrote them.
 */
package com.veltera.applock.widget.pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockSettingsTest {

    @Test
    public void answersNullUntilSetAndKeepsPinAndPatternForANewReader() {
        Context writer = RuntimeEnvironment.getApplication();
        assertNull(LockSettings.LockSecurity.getPin(writer));
        assertNull(LockSettings.LockSecurity.getPattern(writer));

        LockSettings.LockSecurity.setPin(writer, "0472");
        LockSettings.LockSecurity.setPattern(writer, "stored".toCharArray());

        // The activity is only built, never created, and serves purely as a second context for
        // reading.
        Activity reader = Robolectric.buildActivity(Activity.class).get();
        assertEquals("0472", LockSettings.LockSecurity.getPin(reader));
        // The pattern is a char array, so its contents are compared element by element.
        assertArrayEquals("stored".toCharArray(), LockSettings.LockSecurity.getPattern(reader));
    }
}
