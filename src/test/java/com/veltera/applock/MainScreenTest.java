package com.veltera.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.veltera.applock.common.SettingPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void grantOverlayAndUsageAccess() throws Exception {
        Field instance = SettingPreference.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowSettings.setCanDrawOverlays(true);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(MainActivity activity, int id) {
        return activity.getString(id);
    }

    @Test
    public void drawerRowsOpenTheirSectionsAndBackLeadsToAppLockThenExit() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        TextView header = (TextView) activity.findViewById(R.id.sl_text_header);
        assertEquals(text(activity, R.string.sl_lock_enabled), header.getText().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("applock").isVisible());

        int[] rows = {R.id.linPhotoVault, R.id.linVideoVault, R.id.linFakeCover, R.id.linThemes,
                R.id.linSettings, R.id.linAbout};
        String[] tags = {"image_vault", "video_vault", "fake_cover", "explore", "settings", "about"};
        int[] titles = {R.string.tab_photo_vault, R.string.tab_video_vault, R.string.tab_fake_cover,
                R.string.tab_themes, R.string.tab_settings, R.string.tab_about};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            idle();
            assertTrue(tags[i], activity.getSupportFragmentManager().findFragmentByTag(tags[i]).isVisible());
            assertEquals(text(activity, titles[i]), activity.getToolbar().getTitle().toString());
            assertTrue(activity.findViewById(rows[i]).isSelected());
        }

        activity.onBackPressed();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("applock").isVisible());
        assertEquals(text(activity, R.string.tab_applock), activity.getToolbar().getTitle().toString());

        activity.onBackPressed();
        idle();
        AlertDialog exit = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
