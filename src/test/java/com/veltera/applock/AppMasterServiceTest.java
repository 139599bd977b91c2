/*
 * Tests of the monitor service: usage stats are faked so a chosen package is the last one used,
 * the main looper is advanced by one polling round, and the lock overlay the service starts is
 * read back. foreground() raises the last-used time on each call so the newest package wins;
 * lockedPackage() drains every started-service intent, so each call also forgets earlier starts.
 * verified() sends ACTION_APPLICATION_PASSED to this app's own receivers and then drains. Settings
 * changed through SettingPreference are followed by an idle before the service is expected to act
 * on them.
 */
package com.veltera.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.veltera.applock.common.AppListPreference;
import com.veltera.applock.common.IConstants;
import com.veltera.applock.common.SettingPreference;
import com.veltera.applock.services.AppMasterService;
import com.veltera.applock.services.ui.LockService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppMasterServiceTest {
    private static final String MAIL = "com.example.mail";
    private static final String NEWS = "com.example.news";
    private Application app;
    /**
     * Grows by one per foreground() call; the entry with the highest last-used time counts as the
     * app in front.
     */
    private long used;

    @Before
    public void setUp() throws Exception {
        Fresh.singletons();
        Fresh.grantUsageAccess();
        app = RuntimeEnvironment.getApplication();
    }

    /** The device's usage stats now name this package as the last one used. */
    private void foreground(String pkg) {
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName(pkg)
                        .setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE).setLastTimeUsed(++used).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); // one polling round
    }

    /** The package of the last lock overlay started since the previous call, or null. */
    private String lockedPackage() {
        String pkg = null;
        Intent started;
        // Drains all started services; only overlay starts count and the last one wins, so one
        // call reads and clears.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (IConstants.ACTION_OPEN_APPLOCK_SERVICE.equals(started.getAction())) {
                // The overlay intent must resolve to LockService, not merely carry the right
                // action.
                assertEquals(LockService.class.getName(),
                        app.getPackageManager().resolveService(started, 0).serviceInfo.name);
                pkg = started.getStringExtra(IConstants.BLOCKED_PACKAGE_NAME);
            }
        }
        return pkg;
    }

    private ServiceController<AppMasterService> startWithMailLocked() {
        ServiceController<AppMasterService> service = Robolectric.buildService(AppMasterService.class).create();
        // The service is created before the list is saved, so the idle below lets the saved change
        // reach the running service.
        AppListPreference.getInstance(app).saveApplicationList(new String[]{MAIL});
        Fresh.idle();
        return service;
    }

    private void verified(String pkg) {
        // setPackage limits delivery to this app's receivers.
        app.sendBroadcast(new Intent(IConstants.ACTION_APPLICATION_PASSED)
                .putExtra(IConstants.EXTRA_PACKAGE_NAME, pkg).setPackage(app.getPackageName()));
        Fresh.idle();
        lockedPackage(); // forget the overlays started before the unlock
    }

    @Test
    public void lockedAppInFrontStartsTheOverlayStaysOpenAfterUnlockUntilScreenOff() {
        ServiceController<AppMasterService> service = startWithMailLocked();
        // The foreground notification is expected to say the apps are protected right after
        // creation.
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Apps are protected", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        SettingPreference.getInstance(app).setRelockEnable(true);
        SettingPreference.getInstance(app).setRelockTimeout(600); // until the screen turns off
        Fresh.idle();

        foreground(MAIL);
        // Here the package is put in front first and polling started after; the second test does
        // it the other way round.
        service.startCommand(0, 1);
        assertEquals(MAIL, lockedPackage());

        // After the unlock, switching away and back within one relock period starts no overlay.
        verified(MAIL);
        foreground(NEWS);
        foreground(MAIL);
        assertNull(lockedPackage());

        // A screen-off and screen-on pair ends a 600-second unlock, so returning to Mail locks it
        // again.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Fresh.idle();
        foreground(MAIL);
        assertEquals(MAIL, lockedPackage());
    }

    @Test
    public void anUnlockLastsOnlyTheRelockTimeAndNotAtAllWithRelockOff() {
        ServiceController<AppMasterService> service = startWithMailLocked();
        service.startCommand(0, 1);
        foreground(MAIL);
        verified(MAIL);
        foreground(NEWS);
        foreground(MAIL);
        // With relock off, which is the default, an unlock does not survive switching away and
        // back.
        assertEquals(MAIL, lockedPackage());

        SettingPreference.getInstance(app).setRelockEnable(true); // 15 seconds by default
        verified(MAIL);
        foreground(NEWS);
        foreground(MAIL);
        // Within the 15 seconds Mail stays unlocked; after idling 15 seconds the same switch locks
        // it again.
        assertNull(lockedPackage());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        foreground(NEWS);
        foreground(MAIL);
        assertEquals(MAIL, lockedPackage());
    }

    @Test
    public void anotherAppsVerifiedBroadcastDoesNotPassALockedApp() throws Exception {
        ServiceController<AppMasterService> service = startWithMailLocked();
        foreground(MAIL);
        service.startCommand(0, 1);
        assertEquals(MAIL, lockedPackage());

        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        // The broadcast is sent from another installed package's context and carries no target
        // package; the test expects Mail to stay locked.
        app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent(IConstants.ACTION_APPLICATION_PASSED)
                .putExtra(IConstants.EXTRA_PACKAGE_NAME, MAIL));
        Fresh.idle();
        foreground(MAIL);
        assertEquals(MAIL, lockedPackage());
    }

    @Test
    public void turningTheLockOffStopsWatchingAndSaysSoInTheNotification() {
        ServiceController<AppMasterService> service = startWithMailLocked();
        service.startCommand(0, 1);
        SettingPreference.getInstance(app).setEnabled(false);
        Fresh.idle();
        // The notification posted under this id is expected to switch to the not-protected text.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(36812);
        assertEquals("Apps not protected", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Drains overlay starts made before the lock was turned off.
        lockedPackage();
        foreground(MAIL);
        // A new start command while the lock is off still starts no overlay.
        service.startCommand(0, 2);
        assertNull(lockedPackage());

        // Turning the lock back on resumes watching without another start command.
        SettingPreference.getInstance(app).setEnabled(true);
        Fresh.idle();
        foreground(MAIL);
        assertEquals(MAIL, lockedPackage());
    }

    @Test
    public void repeatedStartsKeepOnePollingRoundEvery200Ms() {
        ServiceController<AppMasterService> service = startWithMailLocked();
        foreground(MAIL);
        // Six start commands in a row; the test expects them not to add polling loops.
        for (int i = 1; i <= 6; i++)
            service.startCommand(0, i);
        // Drains the starts made by the commands themselves, leaving only the second of idling to
        // count.
        lockedPackage();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int checks = 0; // each check with the locked app in front starts the overlay
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null)
            checks += IConstants.ACTION_OPEN_APPLOCK_SERVICE.equals(started.getAction()) ? 1 : 0;
        // One second at one round every 200 ms is 1000 / 200 = 5 checks; six loops would give 30.
        assertEquals(5, checks);
    }

    @Test
    public void theSystemsBootStartsTheMonitor() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Fresh.idle();
        // The boot broadcast alone is expected to start the monitor service.
        assertEquals(AppMasterService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
