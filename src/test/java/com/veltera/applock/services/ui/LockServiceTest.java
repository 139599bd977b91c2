package com.veltera.applock.services.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.veltera.applock.R;
import com.veltera.applock.common.IConstants;
import com.veltera.applock.common.SettingPreference;
import com.veltera.applock.widget.pattern.LockSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void monitorsIntentStartsTheOverlayThatUnlockRemoves() {
        // The intent MonitorAppImpl.blockActivity sends reaches this service through the manifest.
        Intent intent = new Intent(IConstants.ACTION_OPEN_APPLOCK_SERVICE).setPackage(app.getPackageName())
                .putExtra(IConstants.BLOCKED_PACKAGE_NAME, "com.example.chat");
        ResolveInfo resolved = app.getPackageManager().resolveService(intent, 0);
        assertEquals(LockService.class.getName(), resolved.serviceInfo.name);

        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        chat.applicationInfo.nonLocalizedLabel = "Chat";
        shadowOf(app.getPackageManager()).installPackage(chat);
        LockSettings.LockSecurity.setPin(app, "1234");
        SettingPreference.getInstance(app).saveLockstyle(1);

        ServiceController<LockService> controller = Robolectric.buildService(LockService.class, intent)
                .create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf(
                (WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windows.getViews();
        assertEquals(1, views.size());
        View overlay = views.get(0);
        assertEquals("Chat", ((TextView) overlay.findViewById(R.id.txtAppName)).getText().toString());

        // Started again while the app stays in front: the same overlay.
        controller.startCommand(0, 2);
        assertEquals(1, windows.getViews().size());

        for (int id : new int[]{R.id.pin_btn1, R.id.pin_btn2, R.id.pin_btn3, R.id.pin_btn4}) {
            overlay.findViewById(id).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(windows.getViews().isEmpty());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.example.chat", sent.get(sent.size() - 1).getStringExtra(IConstants.EXTRA_PACKAGE_NAME));

        // Stopped by the monitor when the app leaves the front.
        ServiceController<LockService> again = Robolectric.buildService(LockService.class, intent)
                .create().startCommand(0, 1);
        assertEquals(1, windows.getViews().size());
        again.destroy();
        assertTrue(windows.getViews().isEmpty());
    }
}
