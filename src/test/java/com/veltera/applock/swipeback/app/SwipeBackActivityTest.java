/*
 * Robolectric tests of SwipeBackActivity.checkPermission, using a Gallery subclass that counts
 * calls to resume. With write access to external storage granted, one checkPermission call leads
 * to one resume; without it, a permission request is made and resume follows only when the result
 * reports the permission granted.
 */
package com.veltera.applock.swipeback.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SwipeBackActivityTest {

    /**
     * Public and static so Robolectric can create it as an activity.
     */
    public static class Gallery extends SwipeBackActivity {
        /**
         * Number of resume calls seen by the test.
         */
        int resumed;

        @Override
        public void resume() {
            resumed++;
        }
    }

    private Gallery start(boolean granted) {
        // The permission is granted after setup and before checkPermission, so that call sees the
        // granted state.
        Gallery activity = Robolectric.buildActivity(Gallery.class).setup().get();
        if (granted)
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.checkPermission();
        return activity;
    }

    @Test
    public void resumesAtOnceWhenStorageMayBeWritten() {
        assertEquals(1, start(true).resumed);
    }

    @Test
    public void asksForStorageAndResumesOnceGranted() {
        Gallery activity = start(false);
        assertEquals(0, activity.resumed);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request must name WRITE_EXTERNAL_STORAGE as its first permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Answers the recorded request with its own request code and a granted result.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(1, activity.resumed);
    }
}
