/*
 * Drives the app's lock screens under Robolectric: the intro and pattern setup, PIN setup and its
 * reset after a rotation, unlocking at launch by PIN, pattern or fingerprint, and the exit to the
 * home screen after too many failures. Each test first resets the preference and theme singletons.
 * It then stores a lock through LockSettings and SettingPreference, builds an activity, and feeds
 * it clicks or touch events. Between steps it advances the main looper's clock so delayed steps
 * run. Outcomes that arrive later are polled by waitFor. The static helpers are shared with
 * LockOverlayTest, and fingerprint tests register an in-memory "AndroidKeyStore" provider that the
 * @After step removes again.
 */
package com.veltera.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.veltera.applock.common.SettingPreference;
import com.veltera.applock.common.ThemeResourceUtils;
import com.veltera.applock.widget.pattern.BaseLockPatternView;
import com.veltera.applock.widget.pattern.BaseLockPatternView.Cell;
import com.veltera.applock.widget.pattern.LPEncrypter;
import com.veltera.applock.widget.pattern.LockSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.lang.reflect.Field;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** Jobs 1 to 4: first start, setting a PIN, unlocking at launch, unlocking by fingerprint. */
@RunWith(RobolectricTestRunner.class)
public class LockFlowTest {
    /**
     * Four cells each, the count the setup asks for, since three are refused below. The two shapes
     * visit different cells in a different order, so Z_SHAPE serves as the wrong pattern whenever
     * L_SHAPE is stored.
     */
    static final List<Cell> L_SHAPE = Arrays.asList(Cell.of(0, 0), Cell.of(1, 0), Cell.of(2, 0), Cell.of(2, 1));
    static final List<Cell> Z_SHAPE = Arrays.asList(Cell.of(0, 0), Cell.of(0, 1), Cell.of(1, 1), Cell.of(2, 1));
    /**
     * Robolectric's application for the running test; its shared preferences, started activities
     * and broadcasts are what the assertions read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * SettingPreference and ThemeResourceUtils keep static instances that outlive a test while the
     * application is rebuilt, so without this reset one test's settings would leak into the next.
     */
    @Before
    public void freshSettings() throws Exception {
        freshSingletons();
    }

    /**
     * Security providers are JVM-wide, so the provider that fingerprintHardware adds would
     * otherwise stay registered for every later test.
     */
    @After
    public void dropKeyStore() {
        Security.removeProvider("AndroidKeyStore");
    }

    @Test
    public void firstStartRunsTheIntroAndATwiceDrawnPatternIntoTheMainScreen() throws Exception {
        // Nothing is stored yet, so the launcher is expected to pass straight on to
        // SetLockActivity and finish itself; the captured intent is reused to build that activity.
        Activity launcher = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SetLockActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        SetLockActivity setup = Robolectric.buildActivity(SetLockActivity.class, next).setup().get();
        View start = setup.findViewById(R.id.start_button);
        idle(8000); // the intro's animations end by showing the button
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        idle(3000);

        // The first drawing is followed by Continue, and a second, identical drawing is followed
        // by Confirm; the same button serves both steps.
        BaseLockPatternView pattern = (BaseLockPatternView) setup.findViewById(R.id.view_lock_pattern);
        final Button confirm = (Button) setup.findViewById(R.id.button_confirm);
        draw(pattern, L_SHAPE);
        // Polls until the button turns on, with a 60-second limit, instead of idling for a fixed
        // time.
        waitFor(confirm::isEnabled);
        confirm.performClick(); // Continue
        // After Continue the button goes off again until the redraw is accepted, which keeps a
        // stray second click from confirming early.
        assertFalse(confirm.isEnabled());
        draw(pattern, L_SHAPE);
        waitFor(confirm::isEnabled);
        confirm.performClick(); // Confirm

        assertEquals(MainActivity.class.getName(),
                shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        // Read straight from "settings_pref" with -1 as default, so an unwritten key cannot pass
        // for 0, the value lockWithPattern uses for a pattern.
        assertEquals(0, app.getSharedPreferences("settings_pref", 0).getInt("lock_style", -1));
        // The pattern is stored encrypted; decrypting it must give back the same cells in the same
        // order.
        assertEquals(L_SHAPE, new LPEncrypter().decrypt(app, LockSettings.LockSecurity.getPattern(app)));
    }

    @Test
    public void settingAPatternRefusesTooFewDotsAndAMismatchedRedraw() throws Exception {
        // lock_mode 0 opens the pattern setup directly, without the intro that the first test
        // sees.
        Intent in = new Intent(app, SetLockActivity.class).putExtra("lock_mode", 0);
        SetLockActivity setup = Robolectric.buildActivity(SetLockActivity.class, in).setup().get();
        idle(100);
        BaseLockPatternView pattern = (BaseLockPatternView) setup.findViewById(R.id.view_lock_pattern);
        TextView info = (TextView) setup.findViewById(R.id.textview_info);
        final Button confirm = (Button) setup.findViewById(R.id.button_confirm);

        // Three cells only: the info line must ask for four dots, and even 1.5 s later the button
        // stays off.
        draw(pattern, L_SHAPE.subList(0, 3));
        assertEquals(setup.getString(R.string.apmsg_connect_4_dots), info.getText().toString());
        idle(1500);
        assertFalse(confirm.isEnabled());

        draw(pattern, L_SHAPE);
        waitFor(confirm::isEnabled);
        confirm.performClick();
        // A redraw that differs from the first drawing must only ask again: nothing is stored and
        // the activity stays open.
        draw(pattern, Z_SHAPE);
        waitFor(() -> info.getText().toString().equals(setup.getString(R.string.msg_redraw_pattern_to_confirm)));
        assertFalse(confirm.isEnabled());
        assertNull(LockSettings.LockSecurity.getPattern(app));
        assertFalse(setup.isFinishing());
    }

    @Test
    public void aPinIsStoredOnlyWhenEnteredTwiceAlikeAndAMismatchStartsOver() {
        // lock_mode 1 selects PIN entry.
        Intent in = new Intent(app, SetLockActivity.class).putExtra("lock_mode", 1);
        SetLockActivity setup = Robolectric.buildActivity(SetLockActivity.class, in).setup().get();
        // The root view is passed so that press can find every pin_btn key under it.
        View pad = setup.findViewById(R.id.pin_lin_board).getRootView();
        TextView title = (TextView) setup.findViewById(R.id.pinTvTitle);

        // Four digits complete an entry, and press idles 1 s afterwards, so the title has already
        // moved on to the confirm prompt.
        press(pad, "1234");
        assertEquals(setup.getString(R.string.confirm_pin), title.getText().toString());
        press(pad, "5678"); // mismatch: shakes, then asks for a first PIN again
        idle(1000);
        assertEquals(setup.getString(R.string.select_first_pin), title.getText().toString());
        assertNull(LockSettings.LockSecurity.getPin(app));

        press(pad, "2468");
        press(pad, "2468");
        // The PIN is read back as its plain digits, and style 1 marks PIN, the value lockWithPin
        // writes.
        assertEquals("2468", LockSettings.LockSecurity.getPin(app));
        assertEquals(1, SettingPreference.getInstance(app).getLockstyle());
        // Without reset_lock the activity returns RESULT_OK and finishes rather than opening the
        // main screen; the next test checks the other case.
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void aPinResetFinishedAfterARotationIsStoredAsAPinAndOpensTheMainScreen() {
        Intent in = new Intent(app, SetLockActivity.class).putExtra("lock_mode", 1).putExtra("reset_lock", true);
        // recreate() rebuilds the activity as a rotation would, so the PIN mode and the reset flag
        // must survive recreation for the entry to be stored as a PIN and lead to MainActivity.
        SetLockActivity setup = Robolectric.buildActivity(SetLockActivity.class, in).setup().recreate().get();
        View pad = setup.findViewById(R.id.pin_lin_board).getRootView();
        press(pad, "2468");
        press(pad, "2468");
        assertEquals(1, SettingPreference.getInstance(app).getLockstyle());
        assertEquals(MainActivity.class.getName(),
                shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theRightPinAtLaunchOpensTheMainScreenAfterAWrongOneAndADeletedDigit() {
        lockWithPin("2580");
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        View pad = lock.findViewById(R.id.pin_lin_board).getRootView();

        // A wrong PIN must leave the lock screen open.
        press(pad, "1111");
        idle(1000);
        assertFalse(lock.isFinishing());
        // "259", then the delete key drops the 9, and "80" completes "2580", the stored PIN.
        press(pad, "259");
        pad.findViewById(R.id.pin_unlock_clean).performClick();
        press(pad, "80");

        assertEquals(MainActivity.class.getName(),
                shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
        assertTrue(lock.isFinishing());
    }

    @Test
    public void aShuffledPadEntersTheDigitEachKeyShows() {
        lockWithPin("2580");
        // With the random pad on, the key ids no longer match the digits, so pressByLabel finds
        // each digit by the text its key shows.
        SettingPreference.getInstance(app).setRandomPin(true);
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        View pad = lock.findViewById(R.id.pin_lin_board).getRootView();
        pressByLabel(pad, "2580");
        assertEquals(MainActivity.class.getName(),
                shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSixthWrongPinAndBackBothLeaveForTheHomeScreen() {
        lockWithPin("2580");
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        View pad = lock.findViewById(R.id.pin_lin_board).getRootView();
        // Five wrong entries, each given 1 s to reset the pad, must start nothing; only the sixth
        // sends the user to the home screen.
        for (int i = 0; i < 5; i++) {
            press(pad, "1111");
            idle(1000);
        }
        assertNull(shadowOf(lock).getNextStartedActivity());
        press(pad, "1111");
        assertTrue(shadowOf(lock).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // A fresh lock screen left by Back must also start the home screen and finish.
        LockScreenActivity again = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        again.onBackPressed();
        assertTrue(shadowOf(again).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(again.isFinishing());
    }

    @Test
    public void theStoredPatternUnlocksAndTheFifthWrongOneGoesHome() throws Exception {
        lockWithPattern(L_SHAPE);
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        BaseLockPatternView pattern = (BaseLockPatternView) lock.findViewById(R.id.view_lock_pattern);
        draw(pattern, L_SHAPE);
        // The result is polled because it arrives later; the screen finishing is the sign that the
        // unlock went through.
        waitFor(lock::isFinishing);
        assertEquals(MainActivity.class.getName(),
                shadowOf(lock).getNextStartedActivity().getComponent().getClassName());

        LockScreenActivity wrong = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        pattern = (BaseLockPatternView) wrong.findViewById(R.id.view_lock_pattern);
        TextView info = (TextView) wrong.findViewById(R.id.textview_info);
        // Four wrong drawings; after each one the test waits for the try-again message, then gives
        // the view 1.5 s to clear before the next drawing.
        for (int i = 0; i < 4; i++) {
            draw(pattern, Z_SHAPE);
            waitFor(() -> info.getText().toString().equals(wrong.getString(R.string.msg_try_again)));
            idle(1500);
        }
        assertFalse(wrong.isFinishing());
        draw(pattern, Z_SHAPE);
        waitFor(wrong::isFinishing);
        assertTrue(shadowOf(wrong).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void anAcceptedFingerUnlocksTheLaunch() {
        lockWithPin("2580");
        ShadowFingerprintManager finger = fingerprintHardware();
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        // Gives the screen time to begin listening before the shadow delivers a result.
        idle(100);
        finger.authenticationSucceeds();
        // The main screen is checked after 1.5 s of looper time, allowing for a delay between the
        // accepted finger and the start.
        idle(1500);
        assertEquals(MainActivity.class.getName(),
                shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noFingerIsHeardWhileTheLockScreenIsLeftAndOneIsAgainOnItsReturn() {
        lockWithPin("2580");
        ShadowFingerprintManager finger = fingerprintHardware();
        ActivityController<LockScreenActivity> screen = Robolectric.buildActivity(LockScreenActivity.class).setup();
        idle(100);
        screen.pause();
        // After pause the shadow has no pending authentication, so delivering a success throws,
        // and nothing is started even 1.5 s later.
        assertThrows(IllegalStateException.class, finger::authenticationSucceeds); // none listens
        idle(1500);
        assertNull(shadowOf(screen.get()).getNextStartedActivity());

        // Resuming must register a listener again, so the same success now unlocks.
        screen.resume();
        finger.authenticationSucceeds();
        idle(1500);
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRejectedFingerOnlySaysSoAndAnAcceptedOnePassesTheBlockedApp() {
        lockWithPin("2580");
        ShadowFingerprintManager finger = fingerprintHardware();
        // With a blocked package in the extra, an accepted unlock does not open the main screen:
        // it broadcasts the package as passed and finishes.
        Intent in = new Intent(app, LockScreenActivity.class)
                .putExtra("applock.blocked.package_name", "com.example.chat");
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class, in).setup().get();
        idle(100);
        finger.authenticationFails();
        idle(100);
        TextView status = (TextView) lock.findViewById(R.id.fingerprint_status);
        // A rejected finger only changes the status text; the screen stays open for another try.
        assertEquals(lock.getString(R.string.fingerprint_not_recognized), status.getText().toString());
        assertFalse(lock.isFinishing());

        finger.authenticationSucceeds();
        idle(1500);
        Intent passed = lastBroadcast(app, "applock.open.varified");
        assertEquals("com.example.chat", passed.getStringExtra("applock.lock.package_name"));
        assertTrue(lock.isFinishing());
    }

    /**
     * Everything here must be set before the activity is built. That includes the key store
     * provider for the key the fingerprint code generates, the permission, the system feature,
     * detected hardware with one enrolled finger, and the app's own finger setting. The returned
     * shadow is what the tests use to deliver results.
     */
    private ShadowFingerprintManager fingerprintHardware() {
        Security.addProvider(new DeviceKeyStore());
        shadowOf(app).grantPermissions(android.Manifest.permission.USE_FINGERPRINT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager finger = Shadow.extract(app.getSystemService(FingerprintManager.class));
        finger.setIsHardwareDetected(true);
        finger.setDefaultFingerprints(1);
        SettingPreference.getInstance(app).setFinger(true);
        return finger;
    }

    // ---- shared with LockOverlayTest ----

    static void freshSingletons() throws Exception {
        // Nulls the private static mInstance by reflection, so the next getInstance call builds a
        // new object over the current test's preferences.
        Field instance = SettingPreference.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ThemeResourceUtils.destroy();
    }

    static void lockWithPin(String pin) {
        Context app = RuntimeEnvironment.getApplication();
        // Both the secret and the lock style are written; style 1 is the PIN, matching what the
        // PIN setup test reads back.
        LockSettings.LockSecurity.setPin(app, pin);
        SettingPreference.getInstance(app).saveLockstyle(1);
    }

    static void lockWithPattern(List<Cell> cells) {
        Context app = RuntimeEnvironment.getApplication();
        // Stored through LPEncrypter in the same form the setup flow writes, with style 0 for a
        // pattern.
        LockSettings.LockSecurity.setPattern(app, new LPEncrypter().encrypt(app, cells));
        SettingPreference.getInstance(app).saveLockstyle(0);
    }

    static void idle(long millis) {
        // Advances the main looper's clock by the given time and runs every message that falls
        // due, so postDelayed steps run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets AsyncTasks finish on their threads and delivers their results. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round sleeps 20 ms of real time and then runs whatever the main looper has queued.
        // It stops when the condition holds or 60 s have passed. If the condition is true at once,
        // the body never runs.
        for (long end = System.currentTimeMillis() + 60000; !condition.call() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more, so a timeout fails with this message instead of returning quietly.
        assertTrue("condition not reached", condition.call());
    }

    /** Taps the keys pin_btn0..9 by their digit. */
    static void press(View pad, String digits) {
        // Indexed by digit: c - '0' turns '7' into 7, which selects R.id.pin_btn7.
        int[] keys = {R.id.pin_btn0, R.id.pin_btn1, R.id.pin_btn2, R.id.pin_btn3, R.id.pin_btn4,
                R.id.pin_btn5, R.id.pin_btn6, R.id.pin_btn7, R.id.pin_btn8, R.id.pin_btn9};
        for (char c : digits.toCharArray()) {
            pad.findViewById(keys[c - '0']).performClick();
            // A short idle after each tap lets the pad handle one digit before the next.
            idle(10);
        }
        // One second after the whole entry lets delayed reactions run before the caller asserts,
        // such as a shake, a reset of the title or the start of the next screen.
        idle(1000);
    }

    static void pressByLabel(View pad, String digits) {
        int[] keys = {R.id.pin_btn0, R.id.pin_btn1, R.id.pin_btn2, R.id.pin_btn3, R.id.pin_btn4,
                R.id.pin_btn5, R.id.pin_btn6, R.id.pin_btn7, R.id.pin_btn8, R.id.pin_btn9};
        // For each digit every key is checked and the one whose text equals it is clicked. If no
        // key shows the digit nothing is clicked, and if two do both are. Unlike press, there is
        // no idle between taps.
        for (char c : digits.toCharArray()) {
            for (int id : keys) {
                TextView key = (TextView) pad.findViewById(id);
                if (key.getText().toString().equals(String.valueOf(c))) key.performClick();
            }
        }
        idle(1000);
    }

    /** A finger down on the first cell, through each next one, and up. */
    static void draw(BaseLockPatternView view, List<Cell> cells) {
        // A view that has not been laid out has zero size, so it is given 300 by 300 pixels to
        // place the cells on.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 300, 300);
        }
        // One third of the padded width; with 300 pixels and no padding a cell is 100 wide, so
        // column 1's centre is at 150.
        float w = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f;
        float h = (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
        // The loop runs size + 1 times. For the four cells of L_SHAPE that means DOWN on the first
        // cell, three MOVEs, and an UP repeated on the last cell. Math.min keeps that final index
        // in range.
        for (int i = 0; i <= cells.size(); i++) {
            Cell cell = cells.get(Math.min(i, cells.size() - 1));
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.size() ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            long now = SystemClock.uptimeMillis();
            MotionEvent event = MotionEvent.obtain(now, now, action,
                    view.getPaddingLeft() + (cell.getColumn() + 0.5f) * w, view.getPaddingTop() + (cell.getRow() + 0.5f) * h, 0);
            view.dispatchTouchEvent(event);
            // The event goes back to the platform's pool once dispatched.
            event.recycle();
        }
    }

    static Intent lastBroadcast(Application app, String action) {
        // Keeps the last matching broadcast and returns null when none was sent, which the tests
        // use to show that no unlock was announced.
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found = intent;
        }
        return found;
    }

    /** The device's key store, which Robolectric lacks: holds the key FingerFactory makes. */
    public static class DeviceKeyStore extends Provider {
        /**
         * Shared by Generator and Store, so a key generated under an alias can later be loaded
         * from the key store under that same alias. It is static and only engineDeleteEntry
         * removes entries.
         */
        static final Map<String, Key> KEYS = new HashMap<String, Key>();

        public DeviceKeyStore() {
            // Registered under the name the platform key store uses, and removed by that name in
            // dropKeyStore. The JCA builds both engines from these class names by reflection,
            // which is why the nested classes are public and static.
            super("AndroidKeyStore", 1.0, "test stand-in for the device key store");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        public static class Generator extends KeyGeneratorSpi {
            private String alias;
            protected void engineInit(SecureRandom random) { }
            protected void engineInit(int keysize, SecureRandom random) { }
            protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
                // Only this init form records an alias; the other two leave it null. A spec of any
                // other type fails the cast.
                alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
            }
            protected SecretKey engineGenerateKey() {
                // Makes a 16-byte AES key and files it under the alias from init, so the store can
                // later return it.
                SecretKey key = new SecretKeySpec(new byte[16], "AES");
                KEYS.put(alias, key);
                return key;
            }
        }

        public static class Store extends KeyStoreSpi {
            /**
             * Keys come from the shared map; certificates are never held, so those lookups return
             * null or false.
             */
            public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
            public Certificate[] engineGetCertificateChain(String alias) { return null; }
            public Certificate engineGetCertificate(String alias) { return null; }
            public Date engineGetCreationDate(String alias) { return null; }
            public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
            public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
            public void engineSetCertificateEntry(String alias, Certificate cert) { }
            public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
            public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
            public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
            public int engineSize() { return KEYS.size(); }
            public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
            public boolean engineIsCertificateEntry(String alias) { return false; }
            public String engineGetCertificateAlias(Certificate cert) { return null; }
            public void engineStore(java.io.OutputStream stream, char[] password) { }
            /**
             * Loading and storing do nothing, so a load(null) call before use succeeds.
             */
            public void engineLoad(java.io.InputStream stream, char[] password) { }
        }
    }
}
