/*
 * Helpers called from test set-up and after actions: reflection sets static singleton fields back
 * to null so the next access builds new ones, usage access is set through the shadow app-ops
 * service, and idle() runs pending main-looper tasks.
 */
package com.veltera.applock;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Looper;
import android.os.Process;

import com.veltera.applock.common.AppListPreference;
import com.veltera.applock.common.SettingPreference;
import com.veltera.applock.loading.LoadAppList;
import com.veltera.applock.services.monitor.MonitorAppImpl;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Test set-up: forgets the app's process-wide singletons that an earlier test built. */
final class Fresh {

    static void singletons() throws Exception {
        clear(SettingPreference.class, "mInstance");
        clear(AppListPreference.class, "mInstance");
        clear(MonitorAppImpl.class, "_instance");
        clear(LoadAppList.class, "_LoadApps");
    }

    private static void clear(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on that class; a renamed field throws
        // NoSuchFieldException and fails set-up.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The receiver is null because the field is static; setAccessible allows writing it even
        // when private.
        field.set(null, null);
    }

    /** The device grants this app the usage-stats app-op (usage access). */
    static void grantUsageAccess() {
        usageAccess(AppOpsManager.MODE_ALLOWED);
    }

    static void usageAccess(int mode) {
        Context app = RuntimeEnvironment.getApplication();
        // The mode applies to this app's own uid and package only.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                mode);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
