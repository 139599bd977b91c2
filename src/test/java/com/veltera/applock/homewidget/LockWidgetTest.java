/*
 * Robolectric test of the home-screen lock widget's button, whose tap is simulated by sending the
 * pending intent LockWidgetProvider builds for it. With the lock disabled, a tap enables it and
 * starts nothing; with it enabled, a tap starts LockScreenActivity, and only that screen's success
 * callback disables the lock. The SettingPreference singleton is reset through reflection so the
 * test reads a fresh instance on this application.
 */
package com.veltera.applock.homewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.veltera.applock.LockScreenActivity;
import com.veltera.applock.R;
import com.veltera.applock.common.IConstants;
import com.veltera.applock.common.SettingPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LockWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The widget button's tap. (Robolectric drops updates pushed by provider name, so the button
     * never shows; its pending intent is sent as the home screen would.)
     */
    private void tap() throws Exception {
        LockWidgetProvider.buildButtonPendingIntent(app).send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTapEnablesTheLockAndWhileEnabledUnlockingDisablesIt() throws Exception {
        // Clears the cached SettingPreference instance so getInstance below builds a new one.
        Field instance = SettingPreference.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        SettingPreference preference = SettingPreference.getInstance(app);
        // Fixed starting point: lock style 1 and the lock disabled.
        preference.saveLockstyle(1);
        preference.setEnabled(false);

        tap();
        assertTrue(preference.isEnabled());
        // Enabling needs no confirmation, so no activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Enabled, a tap asks for the lock first; only its success disables it.
        tap();
        assertTrue(preference.isEnabled());
        // The lock request names this app's own package as the blocked package, and the lock
        // screen titles it "Unlock all apps".
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals("appMaster.open.lock", lock.getAction());
        assertEquals(app.getPackageName(), lock.getStringExtra(IConstants.BLOCKED_PACKAGE_NAME));
        LockScreenActivity screen = Robolectric.buildActivity(LockScreenActivity.class, lock).setup().get();
        assertEquals("Unlock all apps", ((TextView) screen.findViewById(R.id.txtAppName)).getText().toString());
        // onSuccess is called directly instead of entering the lock; it disables the lock and
        // finishes the screen.
        screen.onSuccess();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(preference.isEnabled());
        assertTrue(screen.isFinishing());
    }
}
