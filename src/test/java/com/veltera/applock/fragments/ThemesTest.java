/*
 * Robolectric tests for the theme browser, the theme list check and the reaction to a removed
 * theme plugin. setUp clears the SettingPreference, ThemeResourceUtils, LoadThemeList and
 * LoadLocalThemeList singletons and installs a package named SEA, so each test starts from the
 * same state. Tests that need a network list call serve, which starts a local ThemeListServer and
 * points the static LoadThemeList.link at it; tearDown puts the address back and stops the server.
 * Background loading is awaited with waitFor, which idles the main looper between polls so results
 * posted from worker threads reach the UI.
 */
package com.veltera.applock.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.veltera.applock.MainActivity;
import com.veltera.applock.R;
import com.veltera.applock.ThemesActivity;
import com.veltera.applock.common.SettingPreference;
import com.veltera.applock.common.ThemeResourceUtils;
import com.veltera.applock.loading.LoadLocalThemeList;
import com.veltera.applock.loading.LoadThemeList;
import com.veltera.applock.model.ThemeItem;
import com.veltera.applock.services.UnInstallReceiver;
import com.veltera.applock.stubs.ThemeListServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThemesTest {
    /**
     * Installed in setUp, so a listed theme with this package name is found on the device; the
     * offline test expects such an entry to report isDownloaded.
     */
    private static final String SEA = "com.example.sea.theme";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The address as it was before any test changed it; LoadThemeList.link is static, so tearDown
     * writes this back to keep a served address from leaking into later tests.
     */
    private final String hiddenLink = LoadThemeList.link;
    /**
     * Set only by serve, so it stays null in tests without a local list; tearDown checks for null
     * before stopping it.
     */
    private ThemeListServer server;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Clears the SettingPreference singleton so the next getInstance builds a new one on this
        // test's application instead of reusing one from an earlier test.
        Field instance = SettingPreference.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ThemeResourceUtils.destroy();
        LoadThemeList.destroy();
        LoadLocalThemeList.destroy();
        PackageInfo sea = new PackageInfo();
        sea.packageName = SEA;
        // The shadow package manager now lists SEA as installed, which decides whether a theme's
        // apply stores it or sends the user to the store.
        shadowOf(app.getPackageManager()).installPackage(sea);
    }

    @After
    public void tearDown() {
        // The link is restored before destroy, so the next test's loading starts from the original
        // address.
        LoadThemeList.link = hiddenLink;
        LoadThemeList.destroy();
        if (server != null)
            server.stop();
    }

    private static void write(File file, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /**
     * Writes the JSON to a new temporary file, serves it locally and redirects LoadThemeList.link
     * to that server; tests call it before building MainActivity, which starts the list check.
     */
    private void serve(String json) throws Exception {
        File file = tmp.newFile();
        write(file, json);
        server = new ThemeListServer(file);
        LoadThemeList.link = server.getUrl();
    }

    /**
     * Polls every 10 ms for at most 60 seconds, idling the main looper after each sleep so work
     * posted from background threads runs; the final assert fails the test if the deadline passed
     * before the check held.
     */
    private static void waitFor(Check check) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; !check.done() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(check.done());
    }

    /**
     * A condition that waitFor polls until it returns true.
     */
    private interface Check {
        boolean done();
    }

    /**
     * Looks through the themes fragment's child pages for the one whose "type" argument matches (0
     * is the online list and 1 the installed themes, as the first test shows) and returns its
     * grid, or null if no such page exists yet.
     */
    private static GridView grid(Fragment themes, int type) {
        for (Fragment page : themes.getChildFragmentManager().getFragments())
            if (page.getArguments().getInt("type") == type)
                return (GridView) page.getView().findViewById(R.id.grid_themes);
        return null;
    }

    private static String name(GridView grid, int position) {
        // Reads the app name of the ThemeItem at that position of the grid's adapter.
        return ((ThemeItem) grid.getAdapter().getItem(position)).getAppName();
    }

    @Test
    public void newListIsAnnouncedListedAndADownloadedThemeApplied() throws Exception {
        // Three entries: Sea, whose package is installed; Sand, which is not; and one with only an
        // app name, which the list is expected to drop.
        serve("{version:10,themes:[{appName:\"Sea Theme\",packageName:\"" + SEA + "\",url:\"u\",thumb_url:\"t\"},"
                + "{appName:\"Sand Theme\",packageName:\"com.example.sand.theme\",url:\"u\",thumb_url:\"t\"},"
                + "{appName:\"Broken Theme\"}]}");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The check posts notification id 1 once it has loaded a list; its text names the first
        // theme, "Sea Theme".
        waitFor(new Check() {
            public boolean done() {
                return shadowOf(notifications).getNotification(1) != null;
            }
        });
        assertEquals("Try Sea Theme for AppLock Master",
                shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TEXT));

        final Fragment themes = openThemes(main);
        // The two pages fill separately, so the test waits for the installed page as well before
        // reading either grid.
        waitFor(new Check() {
            public boolean done() {
                return grid(themes, 1).getAdapter() != null;
            }
        });
        GridView list = grid(themes, 0);
        assertEquals(2, list.getAdapter().getCount()); // the broken entry is left out
        assertEquals("Sea Theme", name(list, 0));
        assertEquals("Sand Theme", name(list, 1));
        GridView installed = grid(themes, 1);
        assertEquals(1, installed.getAdapter().getCount());
        assertEquals(app.getString(R.string.theme_default), name(installed, 0));

        // The not downloaded theme's apply leads to the store, the downloaded one's is stored.
        ThemesActivity sand = openDetail(main, list, 1);
        // Sand is not installed, so apply starts a market intent for its package and the detail
        // screen stays open.
        sand.findViewById(R.id.apply).performClick();
        assertEquals(Uri.parse("market://details?id=com.example.sand.theme"),
                shadowOf(sand).getNextStartedActivity().getData());
        assertFalse(sand.isFinishing());
        ThemesActivity sea = openDetail(main, list, 0);
        // Sea is installed, so apply saves its package as pluginPackage, sets RESULT_OK and
        // finishes the detail screen.
        sea.findViewById(R.id.apply).performClick();
        assertEquals(SEA, PreferenceManager.getDefaultSharedPreferences(app).getString("pluginPackage", null));
        assertEquals(Activity.RESULT_OK, shadowOf(sea).getResultCode());
        assertTrue(sea.isFinishing());
    }

    private static ThemesActivity openDetail(MainActivity main, GridView grid, int position) {
        // Clicking a cell makes MainActivity start ThemesActivity; the test checks the position
        // extra and then builds the detail screen from that same intent.
        grid.getAdapter().getView(position, null, grid).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(position, started.getIntExtra(ThemesActivity.EXTRA_POSITION, -1));
        return Robolectric.buildActivity(ThemesActivity.class, started).setup().get();
    }

    private Fragment openThemes(MainActivity main) throws Exception {
        // Clicks the themes entry and idles so the fragment transaction commits before the
        // fragment is looked up by its "explore" tag; the fragment is ready once its progress view
        // is GONE.
        main.findViewById(R.id.linThemes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Fragment themes = main.getSupportFragmentManager().findFragmentByTag("explore");
        waitFor(new Check() {
            public boolean done() {
                return themes.getView().findViewById(R.id.progress).getVisibility() == View.GONE;
            }
        });
        return themes;
    }

    @Test
    public void offlineTheStoredListIsShownAndAnEmptyOneSaysThereIsNoConnection() throws Exception {
        // With no active network the list comes from the "themeslist" file in the app's external
        // files directory, written on the next lines.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        File stored = new File(app.getExternalFilesDir(null), "themeslist");
        write(stored, "{version:11,themes:[{appName:\"Sea Theme\",packageName:\"" + SEA + "\",url:\"u\",thumb_url:\"t\"}]}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView list = grid(openThemes(main), 0);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(((ThemeItem) list.getAdapter().getItem(0)).isDownloaded());

        // The stored list is replaced by an empty one; switching to the app lock screen and back
        // opens the themes screen again, which now shows the no-connection message.
        write(stored, "{version:11,themes:[]}");
        main.findViewById(R.id.linAppLock).performClick();
        TextView empty = (TextView) openThemes(main).getView().findViewById(R.id.emptyTheme);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app.getString(R.string.no_connection), empty.getText().toString());
    }

    @Test
    public void aSecondMainScreenStartsItsOwnThemeCheck() {
        // Offline again, so neither check can fetch a list.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Background work runs at once, so the first check surely finishes before the second starts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The first main screen is built and dropped; idling delivers the result of its finished
        // check.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The first check has finished with the bundled list; the second must not take it over.
        assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
    }

    /**
     * Delivers the system's broadcast to the receivers the manifest declares for it (Robolectric
     * registers manifest receivers without their data scheme, so sendBroadcast would miss them).
     */
    private void packageRemoved(String pName) throws Exception {
        // The intent carries a "package:" URI, the form the system uses; exactly one manifest
        // receiver must match, and it is created by class name and called directly.
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pName));
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(removed, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, removed);
    }

    @Test
    public void removingTheChosenThemePluginResetsTheTheme() throws Exception {
        // commit writes synchronously, so ThemeResourceUtils reads the chosen plugin right away.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pluginPackage", SEA).commit();
        assertTrue(ThemeResourceUtils.getInstance(app).isExternalTheme());

        // Removing an unrelated package leaves the chosen theme as it was.
        packageRemoved("com.example.other");
        assertEquals(SEA, PreferenceManager.getDefaultSharedPreferences(app).getString("pluginPackage", null));

        // Removing the chosen package clears pluginPackage, and ThemeResourceUtils then reports no
        // external theme.
        packageRemoved(SEA);
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("pluginPackage", null));
        assertFalse(ThemeResourceUtils.getInstance(app).isExternalTheme());
    }

    @Test
    public void anUpdateOfTheChosenThemePluginKeepsTheTheme() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pluginPackage", SEA).commit();
        // EXTRA_REPLACING true marks the removal as part of an update of the same package, so the
        // chosen theme must stay.
        new UnInstallReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + SEA))
                .putExtra(Intent.EXTRA_REPLACING, true));
        assertEquals(SEA, PreferenceManager.getDefaultSharedPreferences(app).getString("pluginPackage", null));
    }

    @Test
    public void aLeftThemeListNoLongerFollowsTheChosenTheme() throws Exception {
        // Offline, so only the stored or bundled lists load; the test waits for the installed
        // page's adapter so it exists before the fragment is left.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Fragment themes = openThemes(main);
        waitFor(new Check() {
            public boolean done() {
                return grid(themes, 1).getAdapter() != null;
            }
        });
        // Switching to the app lock screen removes the themes fragment, checked by isAdded right
        // after.
        main.findViewById(R.id.linAppLock).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(themes.isAdded());
        // A left adapter still listening would refresh here, without an activity, and throw.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pluginPackage", SEA).commit();
    }
}
