/*
 * Tests AppConsts behaviour reached from the main screen: the change log dialog after an update,
 * and the publisher and rating links with and without an app for market: links. Each launch starts
 * the way a fresh process would: it clears AppConsts.initialized, passes the lock screen with a
 * right PIN, and builds MainActivity from the intent the lock screen starts. setUp resets the
 * SettingPreference singleton, removes the active network and stores lock style 1 before any
 * activity is built.
 */
package com.veltera.applock.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.veltera.applock.LockScreenActivity;
import com.veltera.applock.MainActivity;
import com.veltera.applock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AppConstsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Field instance = SettingPreference.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Offline: the theme list check that the main screen starts stays on this machine.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SettingPreference.getInstance(app).saveLockstyle(1);
    }

    /**
     * Kept between launches so that the previous MainActivity is torn down before the next one is
     * built.
     */
    private ActivityController<MainActivity> main;

    /**
     * A start from the launcher (a fresh process) through a right PIN to the main screen.
     */
    private MainActivity launch() {
        if (main != null)
            main.pause().stop().destroy();
        // Clearing this flag makes the start-up checks run again, as they would on a first start.
        AppConsts.initialized = false;
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        // onSuccess is the right-PIN path, and the intent it starts is used to build MainActivity.
        lock.onSuccess();
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(lock).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main.get();
    }

    @Test
    public void afterAnUpdateTheChangeLogShowsOnce() {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Equal install and update times mark a fresh install, which must show no change log.
        info.firstInstallTime = info.lastUpdateTime = 1000;
        // With the lock off the main screen asks for no permission before the change log.
        SettingPreference.getInstance(app).setEnabled(false);
        launch();
        assertEquals(0, ShadowDialog.getShownDialogs().size()); // a fresh install

        // A later update time marks an update, so exactly one dialog, carrying changelog_24, must
        // appear.
        info.lastUpdateTime = 2000;
        launch();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog changeLog = ShadowDialog.getLatestDialog();
        assertTrue(changeLog.isShowing());
        assertEquals(app.getString(R.string.changelog_24),
                ((TextView) changeLog.findViewById(android.R.id.message)).getText().toString());

        // getShownDialogs counts every dialog shown during the test, so a count that stays at 1
        // means the third launch, with the same update time, showed nothing new.
        launch();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void moreAppsOpensTheStoreAndWithoutAStoreTheWebPages() {
        MainActivity main = launch();
        // Without activity checking the shadow lets any intent start, so the market search link is
        // the one recorded.
        main.findViewById(R.id.linMore).performClick();
        assertEquals(Uri.parse("market://search?q=pub:SamplePublisher"),
                shadowOf(main).getNextStartedActivity().getData());

        // No app takes market: links, a browser takes web pages.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        for (String page : new String[]{"https://play.google.com/store/apps/developer?id=SamplePublisher",
                "http://play.google.com/store/apps/details?id=" + app.getPackageName()})
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        main.findViewById(R.id.linMore).performClick();
        assertEquals("https://play.google.com/store/apps/developer?id=SamplePublisher",
                shadowOf(main).getNextStartedActivity().getDataString());
        // rateUs follows the same fallback and lands on the http details page for this package.
        AppConsts.rateUs(main);
        assertEquals("http://play.google.com/store/apps/details?id=" + app.getPackageName(),
                shadowOf(main).getNextStartedActivity().getDataString());
    }
}
