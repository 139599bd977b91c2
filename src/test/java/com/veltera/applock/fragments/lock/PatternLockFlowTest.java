package com.veltera.applock.fragments.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.veltera.applock.LockScreenActivity;
import com.veltera.applock.MainActivity;
import com.veltera.applock.R;
import com.veltera.applock.SetLockActivity;
import com.veltera.applock.common.SettingPreference;
import com.veltera.applock.widget.pattern.LockSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PatternLockFlowTest {
    // Cells as {row, column}: an L down the left side and along the bottom, and a Z.
    private static final int[][] L = {{0, 0}, {1, 0}, {2, 0}, {2, 1}, {2, 2}};
    private static final int[][] Z = {{0, 0}, {0, 1}, {0, 2}, {1, 1}, {2, 0}};

    @Before
    public void setUp() throws Exception {
        Field instance = SettingPreference.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void aPatternSetInSetPatternLockFragmentOpensPatternLockFragmentAndNoOtherDoes() {
        Intent setup = new Intent(RuntimeEnvironment.getApplication(), SetLockActivity.class)
                .putExtra("lock_mode", 0);
        SetLockActivity set = Robolectric.buildActivity(SetLockActivity.class, setup).setup().get();
        View confirm = set.findViewById(R.id.button_confirm);
        draw(set, L);
        confirm.performClick(); // Continue
        draw(set, L);
        assertTrue(confirm.isEnabled());
        confirm.performClick(); // Confirm
        assertTrue(set.isFinishing());
        assertNotNull(LockSettings.LockSecurity.getPattern(set));

        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        draw(lock, Z);
        assertFalse(lock.isFinishing());
        assertEquals(lock.getString(R.string.msg_try_again),
                ((TextView) lock.findViewById(R.id.textview_info)).getText().toString());
        draw(lock, L);
        assertTrue(lock.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
    }

    /** Drags a finger from cell to cell of the activity's pattern view, then lets the tasks run. */
    private static void draw(Activity activity, int[][] cells) {
        shadowOf(Looper.getMainLooper()).idle();
        View view = activity.findViewById(R.id.view_lock_pattern);
        float third = view.getWidth() / 3f;
        for (int i = 0; i < cells.length; i++) {
            touch(view, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    (cells[i][1] + 0.5f) * third, (cells[i][0] + 0.5f) * third);
        }
        touch(view, MotionEvent.ACTION_UP, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
