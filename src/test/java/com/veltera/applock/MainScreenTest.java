/*
 * Robolectric tests drive MainActivity through its header text, section navigation, back handling,
 * the overlay-permission prompt and the lock-off banner. Each test checks both the stored
 * SettingPreference state and what the screen shows. setUp runs the shared Fresh preparation and
 * grants overlay drawing, and each test then builds its own activity. Tests call Fresh.idle after
 * each action so that work posted to the main looper has run before they assert.
 */
package com.veltera.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.veltera.applock.common.SettingPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() throws Exception {
        Fresh.singletons();
        Fresh.grantUsageAccess();
        // Overlay drawing is granted by default. The overlay test turns it off again before
        // building its activity, which is why no activity is built here.
        ShadowSettings.setCanDrawOverlays(true);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String title(MainActivity activity) {
        return activity.getToolbar().getTitle().toString();
    }

    /**
     * Idles after the click so that the button's handler, and anything it posts, has run before
     * the caller asserts.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Fresh.idle();
    }

    @Test
    public void theHeaderShowsTheLockAndBackFromASectionLeadsToAppLockThenExit() {
        // setup() takes the activity through create, start and resume, and the idle that follows
        // runs whatever those steps posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fresh.idle();
        assertEquals(activity.getString(R.string.sl_lock_enabled), text(activity, R.id.sl_text_header));
        activity.findViewById(R.id.linAbout).performClick();
        Fresh.idle();
        assertEquals(activity.getString(R.string.tab_about), title(activity));

        // The first back press from a section does not leave the app. It shows the "applock"
        // fragment again, restores its title and clears the About row's selection.
        activity.onBackPressed();
        Fresh.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("applock").isVisible());
        assertEquals(activity.getString(R.string.tab_applock), title(activity));
        assertFalse(activity.findViewById(R.id.linAbout).isSelected());

        // A back press from AppLock itself opens a confirm dialog, and the activity finishes only
        // once its positive button is clicked.
        activity.onBackPressed();
        Fresh.idle();
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutTheOverlayPermissionTheStartAsksAndComingBackWithoutItTurnsTheLockOff() {
        // Turned off before the activity is built, so the start finds no overlay permission and
        // shows the dialog that asks for it.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fresh.idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        click(ask, AlertDialog.BUTTON_POSITIVE);
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());

        // A cancelled result while overlays are still not allowed stands for coming back from
        // settings without granting. The lock must then be stored as off and the header must say
        // so.
        shadowOf(activity).receiveResult(overlay, Activity.RESULT_CANCELED, null);
        Fresh.idle();
        assertFalse(SettingPreference.getInstance(activity).isEnabled());
        assertEquals(activity.getString(R.string.sl_lock_disabled), text(activity, R.id.sl_text_header));
    }

    @Test
    public void withTheLockOffTheHeaderSaysSoAndTheAppLockBannerTurnsItOn() throws Exception {
        // Disabled before the activity is built, so the header already reads the disabled text
        // when it is created.
        SettingPreference.getInstance(RuntimeEnvironment.getApplication()).setEnabled(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity.getString(R.string.sl_lock_disabled), text(activity, R.id.sl_text_header));
        View banner = activity.findViewById(R.id.lock_lin_top);
        // the app list loads first
        for (long end = System.currentTimeMillis() + 60000;
                banner.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end; ) {
            // The sleep gives the background loading real time to progress, while Fresh.idle runs
            // what it posts to the main looper. The loop gives up after 60 seconds even if the
            // banner never appears.
            Thread.sleep(50);
            Fresh.idle();
        }
        assertEquals(activity.getString(R.string.tp_msg_title_disabled), text(activity, R.id.tv_message_title));

        // The checks follow the click with no idle, so the preference change and the header update
        // must both happen within the click itself.
        activity.findViewById(R.id.btn_fix).performClick();
        assertTrue(SettingPreference.getInstance(activity).isEnabled());
        assertEquals(activity.getString(R.string.sl_lock_enabled), text(activity, R.id.sl_text_header));
    }
}
