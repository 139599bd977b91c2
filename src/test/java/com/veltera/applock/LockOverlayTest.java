/*
 * Drives LockService, which lays a lock view over a blocked package through the WindowManager. The
 * tests cover PIN and pattern unlock, the exit home after a fifth wrong pattern, the fake crash
 * dialog cover, the handoff to LockScreenActivity when no lock is chosen, and a retry after the
 * system refuses the window. setUp resets the singletons and installs a package labelled "Chat"
 * for the overlay to name. Each test starts the service with the intent the monitor sends. It then
 * inspects the views held by the shadow window manager, using helpers from LockFlowTest.
 */
package com.veltera.applock;

import static com.veltera.applock.LockFlowTest.L_SHAPE;
import static com.veltera.applock.LockFlowTest.Z_SHAPE;
import static com.veltera.applock.LockFlowTest.draw;
import static com.veltera.applock.LockFlowTest.idle;
import static com.veltera.applock.LockFlowTest.lastBroadcast;
import static com.veltera.applock.LockFlowTest.lockWithPattern;
import static com.veltera.applock.LockFlowTest.lockWithPin;
import static com.veltera.applock.LockFlowTest.press;
import static com.veltera.applock.LockFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.veltera.applock.common.SettingPreference;
import com.veltera.applock.services.ui.LockService;
import com.veltera.applock.widget.pattern.BaseLockPatternView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/** Job 8: the lock overlay that LockService lays over a blocked app. */
@RunWith(RobolectricTestRunner.class)
public class LockOverlayTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The application's window manager; its shadow records each view the service adds or removes.
     */
    private final WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);

    @Before
    public void setUp() throws Exception {
        LockFlowTest.freshSingletons();
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        // The label the overlay shows for the blocked app comes from this package's application
        // info.
        chat.applicationInfo.nonLocalizedLabel = "Chat";
        shadowOf(app.getPackageManager()).installPackage(chat);
    }

    @Test
    public void theRightPinBroadcastsTheVerifiedPackageAndRemovesTheOverlay() {
        lockWithPin("2580");
        LockService service = startOverlay();
        View overlay = overlay();
        assertEquals("Chat", ((TextView) overlay.findViewById(R.id.txtAppName)).getText().toString());
        // The monitor's next round starts it again while the app stays in front: the same overlay.
        service.onStartCommand(service.getIntent(), 0, 2);
        // A second start for the same app must not add a second window.
        assertEquals(1, views().size());

        // A wrong PIN sends no unlock broadcast.
        press(overlay, "1111");
        assertNull(lastBroadcast(app, "applock.open.varified"));
        press(overlay, "2580");

        Intent passed = lastBroadcast(app, "applock.open.varified");
        assertEquals("com.example.chat", passed.getStringExtra("applock.lock.package_name"));
        // The broadcast is limited to the app's own package.
        assertEquals(app.getPackageName(), passed.getPackage());
        // On success the overlay is taken down and the service stops itself.
        assertTrue(views().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theRightPatternAlsoPassesTheApp() throws Exception {
        lockWithPattern(L_SHAPE);
        LockService service = startOverlay();
        draw((BaseLockPatternView) overlay().findViewById(R.id.view_lock_pattern), L_SHAPE);
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals("com.example.chat",
                lastBroadcast(app, "applock.open.varified").getStringExtra("applock.lock.package_name"));
        assertTrue(views().isEmpty());
    }

    @Test
    public void theFifthWrongPatternGoesHomeAndDropsTheOverlayASecondLater() throws Exception {
        lockWithPattern(L_SHAPE);
        LockService service = startOverlay();
        View overlay = overlay();
        BaseLockPatternView pattern = (BaseLockPatternView) overlay.findViewById(R.id.view_lock_pattern);
        TextView info = (TextView) overlay.findViewById(R.id.textview_info);
        // Four wrong drawings, each waited out until the try-again message shows, then given 1.5 s
        // to clear.
        for (int i = 0; i < 4; i++) {
            draw(pattern, Z_SHAPE);
            waitFor(() -> info.getText().toString().equals(app.getString(R.string.msg_try_again)));
            idle(1500);
        }
        // peek leaves the intent in place, so getNextStartedActivity below still finds the home
        // intent.
        assertNull(shadowOf(app).peekNextStartedActivity());
        draw(pattern, Z_SHAPE);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // The home screen starts first, and the overlay is removed only once a further second of
        // looper time has passed.
        assertFalse(views().isEmpty());
        idle(1000);
        assertTrue(views().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(lastBroadcast(app, "applock.open.varified"));
    }

    @Test
    public void fakeCoverOneShowsTheCrashDialogUntilATapThenLongPress() {
        lockWithPin("2580");
        // Fake cover type 1 puts a crash dialog in front, and the lock view is not yet placed in
        // its container.
        SettingPreference.getInstance(app).setFakeType(1);
        startOverlay();
        ViewGroup lockPlace = (ViewGroup) overlay().findViewById(R.id.container);
        AlertDialog crash = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(crash.isShowing());
        assertEquals(0, lockPlace.getChildCount());

        View button = crash.getButton(AlertDialog.BUTTON_POSITIVE);
        // A long press counts only after a tap, so on its own it leaves the dialog up.
        button.performLongClick(); // no tap first: nothing
        assertTrue(crash.isShowing());
        button.performClick();
        button.performLongClick();
        // Three seconds covers the 2 s after a tap when a lone tap would send the user home, as
        // the next test shows.
        idle(3000);

        assertFalse(crash.isShowing());
        assertEquals(1, lockPlace.getChildCount());
        assertTrue(overlay().findViewById(R.id.pin_btn5) != null);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void onTheCrashDialogATapAloneOrBackGoesHome() {
        lockWithPin("2580");
        SettingPreference.getInstance(app).setFakeType(1);
        LockService tapped = startOverlay();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Nothing at 1.9 s and the home screen by 2.1 s, so a lone tap sends the user home about 2
        // s later.
        idle(1900);
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(200);
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(views().isEmpty());
        assertTrue(shadowOf(tapped).isStoppedBySelf());

        LockService backed = startOverlay();
        // Cancelling the dialog, as Back does, goes home within 100 ms.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle(100);
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(shadowOf(backed).isStoppedBySelf());
    }

    @Test
    public void withNoLockChosenTheOverlayHandsOverToTheLockScreen() {
        // With no lock stored, the service must leave no window and pass on to the lock screen
        // activity.
        LockService service = startOverlay();
        assertEquals(LockScreenActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(views().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    @Config(shadows = RefusingWindows.class)
    public void anOverlayTheSystemRefusedIsAddedOnTheMonitorsNextRound() {
        lockWithPin("2580");
        // One refusal makes the first addView throw. The service must survive with no view and add
        // it on the next start, here startId 2.
        RefusingWindows.refusals = 1;
        LockService service = startOverlay();
        assertTrue(views().isEmpty());
        service.onStartCommand(service.getIntent(), 0, 2);
        assertEquals(1, views().size());
    }

    /** A window manager that refuses the next windows, as without the overlay right. */
    @Implements(className = "android.view.WindowManagerImpl", isInAndroidSdk = false)
    public static class RefusingWindows extends ShadowWindowManagerImpl {
        /**
         * Static, so it is set inside the test before the service starts.
         */
        static int refusals;

        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            // Post-decrement: with 1, the first call sees 1 and throws, leaving 0; the next sees 0
            // and adds. Later calls take the count below zero and still add.
            if (refusals-- > 0) throw new WindowManager.BadTokenException("permission denied");
            super.addView(view, params);
        }
    }

    /** As the monitor starts it when the blocked app comes to the front. */
    private LockService startOverlay() {
        // The action and the extra that name the blocked app are what the service reads. The
        // intent is delivered as start id 1 after create, and the idle runs the work the service
        // posts.
        Intent in = new Intent("applock.open.applock_service").setPackage(app.getPackageName())
                .putExtra("applock.blocked.package_name", "com.example.chat");
        LockService service = Robolectric.buildService(LockService.class, in).create().startCommand(0, 1).get();
        idle(100);
        return service;
    }

    private List<View> views() {
        // The views the window manager currently holds.
        return ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
    }

    private View overlay() {
        View found = null;
        for (View view : views()) {
            // The overlay is the view holding relLock; this returns the last such view, or null
            // when none is left.
            if (view.findViewById(R.id.relLock) != null) found = view;
        }
        return found;
    }
}
