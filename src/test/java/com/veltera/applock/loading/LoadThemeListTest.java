/*
 * Robolectric test of LoadThemeList's fetch. load forgets the last update check, clears the
 * loader's state, starts initLoading with a listener that stores the delivered list, and polls the
 * main looper until the list arrives. The test loads once with the unchanged address, expecting
 * the bundled list, and once from a local ThemeListServer whose single entry must come back.
 */
package com.veltera.applock.loading;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.veltera.applock.model.ThemeItem;
import com.veltera.applock.stubs.ThemeListServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoadThemeListTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    private List<ThemeItem> load() throws Exception {
        // Forget the last check, so the list is fetched again.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("checkUpdate").commit();
        LoadThemeList.destroy();
        // A one-element array lets the anonymous listener hand its list back out of the callback.
        final List<?>[] result = new List<?>[1];
        LoadThemeList.initLoading(context, new IOnThemeLoadListener() {
            public void onLoadComplete(List<ThemeItem> themes) {
                result[0] = themes;
            }
        });
        // Waits up to 60 seconds, idling the main looper so the listener is called; on timeout the
        // method returns null and the caller fails when it reads the list.
        for (long end = System.currentTimeMillis() + 60000; result[0] == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        @SuppressWarnings("unchecked")
        List<ThemeItem> themes = (List<ThemeItem>) result[0];
        return themes;
    }

    @Test
    public void theHiddenAddressFallsBackToTheBundledListAndAPlainOneIsFetched() throws Exception {
        // With the unchanged address the result is the bundled list, whose first entry is "Holi
        // Theme".
        assertEquals("Holi Theme", load().get(0).getAppName());

        File json = tmp.newFile();
        FileWriter writer = new FileWriter(json);
        writer.write("{\"version\":\"10\",\"themes\":[{\"appName\":\"Served Theme\",\"packageName\":\"a.b\","
                + "\"url\":\"http://127.0.0.1/t.png\",\"thumb_url\":\"http://127.0.0.1/s.png\"}]}");
        writer.close();
        ThemeListServer server = new ThemeListServer(json);
        String hidden = LoadThemeList.link;
        // The static address is replaced, so the finally block must restore it whatever the
        // asserts do.
        LoadThemeList.link = server.getUrl();
        try {
            List<ThemeItem> themes = load();
            assertEquals(1, themes.size());
            assertEquals("Served Theme", themes.get(0).getAppName());
        } finally {
            // Restores the address, stops the server and clears the loader so later tests do not
            // see the served list.
            LoadThemeList.link = hidden;
            server.stop();
            LoadThemeList.destroy();
        }
    }
}
