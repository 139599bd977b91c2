package com.veltera.applock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltera.applock.common.SettingPreference;
import com.veltera.applock.widget.pattern.LockSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start command, not a test: starts the manifest's launcher activity in Robolectric, follows
 * it to the screen it opens, prints the texts shown and writes target/start-screen.png.
 * Run it with {@code mvn -B -q test -Dtest=StartApp}; {@code -Dstart.pin=1234} sets that PIN as
 * the lock first, as if the intro had been done. Its name keeps it out of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String pin = System.getProperty("start.pin");
        if (pin != null) {
            LockSettings.LockSecurity.setPin(app, pin);
            SettingPreference.getInstance(app).saveLockstyle(1);
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(intent);
        // An activity that hands over at once (the launcher without a lock) is followed.
        for (Intent next; activity.isFinishing()
                && (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            activity = start(next);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "start-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Lets the screen's animations play out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return activity;
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
