/*
 * Starts MainActivity, checks that it launches AppMasterService and shows AppLockFragment, then
 * clicks each drawer row. For each row it checks the fragment in the container, that fragment's
 * view, the toolbar title and the row's selected state.
 */
package com.veltera.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.veltera.applock.fragments.AboutFragment;
import com.veltera.applock.fragments.AppLockFragment;
import com.veltera.applock.fragments.FakeCoverFragment;
import com.veltera.applock.fragments.SettingFragment;
import com.veltera.applock.fragments.ThemesFragment;
import com.veltera.applock.fragments.VaultAlbumFragment;
import com.veltera.applock.services.AppMasterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheMonitorAndEveryDrawerRowOpensItsScreen() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted work so the first fragment is committed and the service start is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AppMasterService.class.getName(), service.getComponent().getClassName());
        assertTrue(shown(activity) instanceof AppLockFragment);

        // Each row holds the view id, the fragment class and the title string. The photo and video
        // rows share one fragment class, and the table ends on App Lock, so switching back to the
        // first screen is checked too.
        Object[][] rows = {
                {R.id.linPhotoVault, VaultAlbumFragment.class, R.string.tab_photo_vault},
                {R.id.linVideoVault, VaultAlbumFragment.class, R.string.tab_video_vault},
                {R.id.linFakeCover, FakeCoverFragment.class, R.string.tab_fake_cover},
                {R.id.linThemes, ThemesFragment.class, R.string.tab_themes},
                {R.id.linSettings, SettingFragment.class, R.string.tab_settings},
                {R.id.linAbout, AboutFragment.class, R.string.tab_about},
                {R.id.linAppLock, AppLockFragment.class, R.string.tab_applock}};
        for (Object[] row : rows) {
            activity.findViewById((Integer) row[0]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = shown(activity);
            // A view proves the fragment went through creation, not merely that it was added.
            assertNotNull(shown.getView());
            assertEquals(row[1], shown.getClass());
            assertEquals(app.getString((Integer) row[2]), activity.getToolbar().getTitle().toString());
            assertTrue(activity.findViewById((Integer) row[0]).isSelected());
        }
    }

    /**
     * Whatever fragment currently occupies the container.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
