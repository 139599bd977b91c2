/*
 * Exercises the fake cover screen of MainActivity, which has rows for none, force close and
 * fingerprint. The force close and fingerprint rows open a FakeLockActivity preview with a type
 * extra of 1 or 2. A preview stores its type only after a tap followed by a long press on its
 * control, then finishes with RESULT_OK. Its result is handed back to MainActivity, which moves
 * the selected marker to the matching row. Cancelling the preview's dialog stores nothing, and the
 * none row applies at once without a preview.
 */
package com.veltera.applock.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.veltera.applock.FakeLockActivity;
import com.veltera.applock.MainActivity;
import com.veltera.applock.R;
import com.veltera.applock.common.SettingPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class FakeCoverTest {
    private MainActivity main;

    @Before
    public void openFakeCover() throws Exception {
        // Resets the SettingPreference singleton and removes the network before MainActivity is
        // built, then opens the fake cover screen.
        Field instance = SettingPreference.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Offline: the theme list check that the main screen starts stays on this machine.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.linFakeCover).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the stored fake cover type; in these tests 0 goes with none, 1 with force close and 2
     * with the fingerprint.
     */
    private int stored() {
        return SettingPreference.getInstance(main).getFakeType();
    }

    private boolean selected(int id) {
        return main.findViewById(id).isSelected();
    }

    /**
     * Taps the row and opens the preview it asks for, passing on its result to the fake cover.
     */
    private FakeLockActivity preview(int row, int expectedType) {
        main.findViewById(row).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FakeLockActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(expectedType, started.getIntExtra(FakeLockActivity.EXTRA_FC_TYPE, 0));
        return Robolectric.buildActivity(FakeLockActivity.class, started).setup().get();
    }

    /**
     * Hands back the preview's own intent and result code, as if it had finished, so MainActivity
     * refreshes its selection.
     */
    private void returnResult(FakeLockActivity preview) {
        shadowOf(main).receiveResult(preview.getIntent(), shadowOf(preview).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void forceCloseAndFingerPassTheirGestureAndNoneAppliesAtOnce() {
        // Cancelling the crash dialog leaves the preview without a choice.
        FakeLockActivity cancelled = preview(R.id.rel_force_close, 1);
        // Cancelling the crash dialog must finish the preview while the stored type stays 0 and
        // none stays selected.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.isFinishing());
        returnResult(cancelled);
        assertEquals(0, stored());
        assertTrue(selected(R.id.fc_btn_none_select));

        FakeLockActivity forceClose = preview(R.id.rel_force_close, 1);
        AlertDialog crash = ShadowAlertDialog.getLatestAlertDialog();
        View close = crash.getButton(DialogInterface.BUTTON_POSITIVE);
        // A long press before any tap is not handled; only the tap-then-long-press order stores
        // type 1 and finishes the preview.
        assertFalse(close.performLongClick()); // a long press alone is no gesture
        close.performClick();
        assertTrue(close.performLongClick());
        assertEquals(1, stored());
        assertTrue(forceClose.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(forceClose).getResultCode());
        returnResult(forceClose);
        assertTrue(selected(R.id.fc_btn_fc_select));
        assertFalse(selected(R.id.fc_btn_none_select));

        FakeLockActivity finger = preview(R.id.rel_force_finger, 2);
        View print = finger.findViewById(R.id.img_finger);
        // The fingerprint image follows the same rule: a tap must come before the long press,
        // which then stores type 2.
        assertFalse(print.performLongClick());
        print.performClick();
        assertTrue(print.performLongClick());
        assertEquals(2, stored());
        returnResult(finger);
        assertTrue(selected(R.id.fc_btn_finger_select));
        assertFalse(selected(R.id.fc_btn_fc_select));

        // The none row starts no preview, stores 0 straight away and moves the marker back to
        // none.
        main.findViewById(R.id.rel_force_none).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(0, stored());
        assertTrue(selected(R.id.fc_btn_none_select));
        assertFalse(selected(R.id.fc_btn_finger_select));
    }
}
