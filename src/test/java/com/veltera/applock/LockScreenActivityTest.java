package com.veltera.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.veltera.applock.common.IConstants;
import com.veltera.applock.common.SettingPreference;
import com.veltera.applock.homewidget.LockWidgetIntentReceiver;
import com.veltera.applock.widget.pattern.LockSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockScreenActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetTheSettingsOfAnEarlierTest() throws Exception {
        Field instance = SettingPreference.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private LockScreenActivity launch(String blockedPackage) {
        Intent intent = new Intent(app, LockScreenActivity.class);
        if (blockedPackage != null) {
            intent.putExtra(IConstants.BLOCKED_PACKAGE_NAME, blockedPackage);
        }
        LockScreenActivity activity = Robolectric.buildActivity(LockScreenActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void enter(LockScreenActivity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final int[] RIGHT_PIN = {R.id.pin_btn1, R.id.pin_btn2, R.id.pin_btn3, R.id.pin_btn4};

    @Test
    public void freshInstallHandsOverToTheIntro() {
        LockScreenActivity activity = launch(null);
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetLockActivity.class.getName(), next.getComponent().getClassName());
        assertNull(next.getExtras());
    }

    @Test
    public void rightPinOpensTheAppOrPassesTheBlockedOneAndExitGoesHome() {
        LockSettings.LockSecurity.setPin(app, "1234");
        SettingPreference.getInstance(app).saveLockstyle(1);

        LockScreenActivity own = launch(null);
        assertEquals(app.getString(R.string.app_name), ((TextView) own.findViewById(R.id.txtAppName)).getText().toString());
        enter(own, RIGHT_PIN);
        assertTrue(own.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(own).getNextStartedActivity().getComponent().getClassName());

        LockScreenActivity other = launch("com.example.chat");
        enter(other, R.id.pin_btn4, R.id.pin_btn3, R.id.pin_btn2, R.id.pin_btn1);
        assertFalse(other.isFinishing());
        enter(other, RIGHT_PIN);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent passed = sent.get(sent.size() - 1);
        assertEquals(IConstants.ACTION_APPLICATION_PASSED, passed.getAction());
        assertEquals("com.example.chat", passed.getStringExtra(IConstants.EXTRA_PACKAGE_NAME));
        assertTrue(other.isFinishing());

        LockScreenActivity exit = launch("com.example.chat");
        enter(exit, R.id.pin_unlock_rtn);
        assertTrue(exit.isFinishing());
        assertTrue(shadowOf(exit).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void widgetUnlockAllTurnsTheLockOff() {
        LockSettings.LockSecurity.setPin(app, "1234");
        SettingPreference.getInstance(app).saveLockstyle(1);
        SettingPreference.getInstance(app).setEnabled(true);

        enter(launch(app.getPackageName()), RIGHT_PIN);

        boolean unlockAll = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            unlockAll |= LockWidgetIntentReceiver.WIDGET_UPDATE_ACTION.equals(sent.getAction()) && sent.getExtras() != null;
        }
        assertTrue(unlockAll);
        assertFalse(SettingPreference.getInstance(app).isEnabled());
    }
}
