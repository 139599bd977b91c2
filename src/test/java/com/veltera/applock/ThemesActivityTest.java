package com.veltera.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.veltera.applock.model.ThemeItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ThemesActivityTest {

    private static ThemeItem theme(String name, String pkg) {
        ThemeItem theme = new ThemeItem();
        theme.setAppName(name);
        theme.setAppPackage(pkg);
        theme.setUrl("theme_bg");
        theme.setDownloaded(true);
        return theme;
    }

    @Test
    public void pagesThroughTheThemesAndAppliesTheShownOne() {
        ArrayList<ThemeItem> themes = new ArrayList<>();
        themes.add(theme("Default", "com.veltera.applock"));
        themes.add(theme("Second", "com.example.second.theme"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThemesActivity.class)
                .putParcelableArrayListExtra(ThemesActivity.EXTRA_THEMES, themes)
                .putExtra(ThemesActivity.EXTRA_POSITION, 1).putExtra(ThemesActivity.EXTRA_TYPE, 1);
        ThemesActivity activity = Robolectric.buildActivity(ThemesActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Second", ((TextView) activity.findViewById(R.id.textThemeName)).getText().toString());

        activity.findViewById(R.id.apply).performClick();
        assertEquals("com.example.second.theme", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("pluginPackage", null));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
