/*
 * Adds AboutFragment to a plain AppCompatActivity and checks its version label. It also checks
 * that the rate, share and like rows start, in that order, a market details link, a chooser and a
 * VIEW intent.
 */
package com.veltera.applock.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.veltera.applock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    @Test
    public void showsTheVersionAndItsRowsRateShareAndLike() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow attaches the fragment synchronously so its views can be found; the idle
        // afterwards runs any work it posted.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new AboutFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.about_version)).getText().toString());

        // Each click records one started activity, and getNextStartedActivity takes them in order,
        // so every check reads the intent from the row just clicked.
        activity.findViewById(R.id.about_rate).performClick();
        assertEquals("market://details?id=com.veltera.applock",
                shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.about_share).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.about_like).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
