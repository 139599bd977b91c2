/*
 * Robolectric tests of the main app list: each installs fake packages through the shadow package
 * manager, saves a lock list, creates the monitor service and then the main activity, and reads
 * the grid's headers and app names by walking its view tree. Rows can be missing right after
 * setup, so shown() re-runs layout and re-reads the grid until the expected count appears or a
 * minute passes. Tests then click rows and check both the list held by AppListPreference and the
 * "applist" string stored in the "AppLockService" shared preferences. setUp runs before each test,
 * so no saved list or setting carries over.
 */
package com.veltera.applock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.veltera.applock.common.AppListPreference;
import com.veltera.applock.services.AppMasterService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppLockListTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Without this, singletons built by an earlier test in the same process would still hold
        // its lock list and settings.
        Fresh.singletons();
        // Usage access and draw-over-apps permission are granted before any service or activity in
        // the test is built.
        Fresh.grantUsageAccess();
        ShadowSettings.setCanDrawOverlays(true);
        app = RuntimeEnvironment.getApplication();
    }

    /** Installs an app; one with a launcher activity gives it the label too. */
    private void install(String pkg, String label, boolean system, boolean launcherApp) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // A non-localized label needs no string resource, so the shadow package manager can report
        // it directly.
        info.applicationInfo.nonLocalizedLabel = label;
        // FLAG_SYSTEM is what separates system apps here; the second test expects a different
        // caption for a system app.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Without a launcher entry the package is installed but not returned for the MAIN/LAUNCHER
        // query; "System UI" is set up this way and is absent from the expected list.
        if (!launcherApp)
            return;
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".Main";
        launcher.activityInfo.nonLocalizedLabel = label;
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        // Each call adds one more activity to the results for the same launcher intent, so every
        // launcher app installed is listed.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }

    /** Headers and app names the list shows, top to bottom, once it holds the given count. */
    private static List<String> shown(View grid, int count) throws InterruptedException {
        List<String> out = new ArrayList<String>();
        // Ends when the count matches or after 60 seconds; on timeout it returns whatever was last
        // read, so the assertion shows the mismatch.
        for (long end = System.currentTimeMillis() + 60000; out.size() != count && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            // Sleeping lets work off the main thread progress, and idling runs the tasks it posted
            // to the main looper.
            Fresh.idle();
            // An explicit measure and layout at 480 by 2000 pixels makes the grid create child
            // views for its current contents, with height to spare for the seven entries expected.
            grid.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY));
            grid.layout(0, 0, 480, 2000);
            // collect() only appends, so the previous round's read must be dropped first.
            out.clear();
            collect(grid, out);
        }
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Header text and app names use different ids; children are visited in index order, depth
        // first, so both come out in on-screen order, and a matched view is not searched further.
        if (view.getId() == R.id.listTextView || view.getId() == R.id.row_item_name) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void listsLauncherAppsRecommendedFirstSearchFiltersAndAToggleReachesTheMonitor() throws Exception {
        // Five packages: two are system apps and one has no launcher entry, so seven entries are
        // expected: three headers and four apps.
        install("com.example.mail", "Mail", false, true);
        install("com.example.atlas", "Atlas", false, true);
        install("com.whatsapp", "WhatsApp", false, true);
        install("com.android.settings", "Settings", true, true);
        install("com.android.systemui", "System UI", true, false);
        // The saved order matters: the final assertions expect a newly locked package appended
        // after these two.
        AppListPreference.getInstance(app).saveApplicationList(new String[]{"com.whatsapp", "com.example.atlas"});
        // The monitor service is created before the activity, as in every test here.
        Robolectric.buildService(AppMasterService.class).create();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View grid = activity.findViewById(R.id.list);

        // Settings is expected under Recommended, the locked third package under Recent apps, and
        // Atlas before Mail under Other apps.
        assertEquals(Arrays.asList("Recommended", "Settings", "Recent apps", "WhatsApp", "Other apps", "Atlas", "Mail"),
                shown(grid, 7));

        MenuItem search = activity.getToolbar().getMenu().findItem(R.id.action_search);
        MenuItemCompat.expandActionView(search);
        ((SearchView) MenuItemCompat.getActionView(search)).setQuery("MAIL", false);
        assertEquals(Arrays.asList("Other apps", "Mail"), shown(grid, 2));

        // Locking during a search keeps the locked apps the search hides.
        ((View) activity.findViewById(R.id.row_item_name).getParent().getParent()).performClick();
        // Runs the work the click posted to the main looper before the list is checked.
        Fresh.idle();
        // Only the clicked row was visible, yet both packages saved earlier stay locked, with the
        // new one added at the end.
        assertEquals(Arrays.asList("com.whatsapp", "com.example.atlas", "com.example.mail"),
                Arrays.asList(AppListPreference.getInstance(app).getApplicationList()));
        // The stored form ends each package name with a semicolon, the last one included.
        assertEquals("com.whatsapp;com.example.atlas;com.example.mail;",
                app.getSharedPreferences("AppLockService", Context.MODE_PRIVATE).getString("applist", null));
    }

    /** The row that shows this app name. */
    private static View row(View view, String name) {
        // An app name's grandparent is its row, the same nesting the first test relies on when it
        // clicks.
        if (view.getId() == R.id.row_item_name && name.equals(((TextView) view).getText().toString()))
            return (View) view.getParent().getParent();
        // Depth-first search returning the first match; null if no row shows the name.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = row(((ViewGroup) view).getChildAt(i), name);
            if (found != null)
                return found;
        }
        return null;
    }

    private static String caption(View row) {
        // The caption is the row's category text, which differs for phone, system and installed
        // apps.
        return ((TextView) row.findViewById(R.id.row_app_cat)).getText().toString();
    }

    @Test
    public void lockedAppsShowSwitchedOnWithTheirCaptionsAndSwitchingOneOffDropsIt() throws Exception {
        // Phone and Clock are both system apps, yet Phone is expected under Recommended and Clock
        // under Other apps.
        install("com.example.mail", "Mail", false, true);
        install("com.android.phone", "Phone", true, true);
        install("com.example.clock", "Clock", true, true);
        AppListPreference.getInstance(app).saveApplicationList(new String[]{"com.android.phone", "com.example.mail"});
        Robolectric.buildService(AppMasterService.class).create();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View grid = activity.findViewById(R.id.list);
        // Five entries: two headers and three apps.
        assertEquals(Arrays.asList("Recommended", "Phone", "Other apps", "Clock", "Mail"), shown(grid, 5));

        View phone = row(grid, "Phone"), mail = row(grid, "Mail"), clock = row(grid, "Clock");
        assertEquals(activity.getString(R.string.app_content_desc_phone), caption(phone));
        assertEquals(activity.getString(R.string.app_content_desc_system), caption(clock));
        assertEquals(activity.getString(R.string.app_content_desc_installed), caption(mail));
        // Each switch shows whether the package is in the saved lock list: Phone and Mail are,
        // Clock is not.
        assertEquals(true, ((CompoundButton) phone.findViewById(R.id.check_box)).isChecked());
        assertEquals(true, ((CompoundButton) mail.findViewById(R.id.check_box)).isChecked());
        assertEquals(false, ((CompoundButton) clock.findViewById(R.id.check_box)).isChecked());

        // Clicking a row that is switched on unlocks it, leaving only Mail stored.
        phone.performClick();
        Fresh.idle();
        assertEquals(Arrays.asList("com.example.mail"),
                Arrays.asList(AppListPreference.getInstance(app).getApplicationList()));
        assertEquals("com.example.mail;",
                app.getSharedPreferences("AppLockService", Context.MODE_PRIVATE).getString("applist", null));
    }
}
