/*
 * Robolectric tests of MainActivity's settings section: every row tapped or picked must change its
 * SettingPreference value and its own text, and some rows start other screens whose results are
 * fed back. openSettings stores the pattern style, builds the activity, opens the section and
 * discards the intents started at launch. After that, getNextStartedActivity sees only what a
 * tapped row launched. pick clicks an entry in the newest popup window, and answer returns a
 * result to the last started screen. The language tests change the default Locale and
 * AppConsts.initialized; restoreLocale puts both back after every test.
 */
package com.veltera.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.veltera.applock.common.AppConsts;
import com.veltera.applock.common.SettingPreference;
import com.veltera.applock.services.AppMasterService;
import com.veltera.applock.vaultmngr.StorageUtils;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    private ActivityController<MainActivity> main;
    private MainActivity activity;
    private SettingPreference preference;
    /**
     * JUnit makes a new instance for each test, so this holds the default locale from before that
     * test changed anything.
     */
    private final Locale before = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        Fresh.singletons();
        Fresh.grantUsageAccess();
        ShadowSettings.setCanDrawOverlays(true);
        app = RuntimeEnvironment.getApplication();
    }

    private void openSettings() {
        preference = SettingPreference.getInstance(app);
        // Style 0 makes pattern the starting mode, so the lock-mode tests move from pattern to
        // PIN, which is style 1.
        preference.saveLockstyle(0); // pattern
        // The controller is kept so that tests can recreate the activity and then read the new
        // instance through main.get().
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        activity.findViewById(R.id.linSettings).performClick();
        Fresh.idle();
        shadowOf(activity).clearNextStartedActivities(); // the storage permission asked at start
    }

    private void tap(int row) {
        activity.findViewById(row).performClick();
        Fresh.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Picks an entry of the popup menu now shown. */
    private void pick(int position) {
        // A popup menu is added as its own window. The last view the window manager holds is
        // therefore the popup just shown.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        // The list sits somewhere inside the popup's view tree. find returns null if there is
        // none, and the click on the next line would then throw.
        ListView list = find(windows.get(windows.size() - 1));
        list.performItemClick(null, position, 0);
        Fresh.idle();
    }

    /**
     * Depth-first search that returns the first ListView met, checking the view itself before its
     * children, or null if the tree has none.
     */
    private static ListView find(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** Answers the activity this screen started last and returns its intent. */
    private Intent answer(int resultCode) {
        // getNextStartedActivity removes the intent from the queue, so a later call sees only
        // activities started after this one.
        Intent started = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(started, resultCode, null);
        Fresh.idle();
        return started;
    }

    @Test
    public void eachRowChangesWhatItNames() {
        // Fingerprint hardware with one enrolled print, plus the permission and the system
        // feature, so that the fingerprint row is shown and can be toggled.
        FingerprintManager fingers = (FingerprintManager) app.getSystemService(Context.FINGERPRINT_SERVICE);
        ShadowFingerprintManager hardware = Shadow.extract(fingers);
        hardware.setIsHardwareDetected(true);
        hardware.setDefaultFingerprints(1);
        shadowOf(app).grantPermissions(android.Manifest.permission.USE_FINGERPRINT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        Robolectric.buildService(AppMasterService.class).create();
        openSettings();

        // Each tap flips one setting. The assertions that follow pair the stored value with the
        // text the row now shows.
        tap(R.id.lin_enable_applock);
        assertFalse(preference.isEnabled());
        assertEquals(activity.getString(R.string.lock_disabled), text(R.id.tvLockEnabled));
        tap(R.id.lin_pattern_invisible);
        assertTrue(preference.isPatternHidden());
        assertEquals(activity.getString(R.string.pattern_hidden), text(R.id.tv_pattern_invisible));
        tap(R.id.lin_pattern_vibration);
        assertFalse(preference.isHepticEbabled());
        assertEquals(activity.getString(R.string.vibration_disabled), text(R.id.tv_pattern_vibrarion));
        tap(R.id.lin_enable_relock);
        assertTrue(preference.isRelockEbabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ripleRelock).getVisibility());
        tap(R.id.lin_relock_value);
        // The sixth entry of the relock popup stores a timeout of 600, as the next assertion
        // checks.
        pick(5);
        assertEquals(600, preference.getRelockTimeout());
        assertEquals(activity.getString(R.string.popup_time_until_lock), text(R.id.tv_relock_value));
        // The timeout is also written to the "AppLockService" preferences under "relock". The
        // default of 0 proves the value was actually written.
        assertEquals(600, app.getSharedPreferences("AppLockService", Context.MODE_PRIVATE).getInt("relock", 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rel_finger).getVisibility());
        tap(R.id.lin_finger);
        assertFalse(preference.isFinger());
        // The getBoolean default is true, so reading false proves a false was stored under
        // "finger".
        assertFalse(app.getSharedPreferences("AppLockService", Context.MODE_PRIVATE).getBoolean("finger", true));

        tap(R.id.lin_lock_mode);
        pick(0); // PIN: none saved yet, so its set-up comes first
        // Returning OK from the set-up screen is what makes style 1 (PIN) stick and the mode row
        // change its text.
        Intent setup = answer(Activity.RESULT_OK);
        assertEquals(SetLockActivity.class.getName(), setup.getComponent().getClassName());
        // lock_mode 1 tells the set-up screen to create a PIN.
        assertEquals(1, setup.getIntExtra("lock_mode", -1));
        assertEquals(1, preference.getLockstyle());
        assertEquals(activity.getString(R.string.mode_pin_locked), text(R.id.tvLockMode));
        tap(R.id.lin_random_pin);
        assertTrue(preference.isRandomLock());
        assertEquals(activity.getString(R.string.txt_random_pin_on), text(R.id.tv_random_pin));
        tap(R.id.lin_change_pass);
        // The change-password row now starts its screen with lock_mode 1, matching the style
        // chosen above.
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("lock_mode", -1));

        tap(R.id.lin_device_admin);
        // peek leaves the intent in the queue, so answer can still take it and return the result.
        Intent admin = shadowOf(activity).peekNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
        // An OK result from the device-admin request turns the row on and shows the
        // uninstall-protection row.
        answer(Activity.RESULT_OK);
        assertEquals(activity.getString(R.string.uninstall_pro_enabled), text(R.id.tv_device_admin));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rippleUnistall).getVisibility());
    }

    @Test
    public void theLockStaysOffWithoutUsageAccessAndADeclinedAdminSwitchesBack() {
        Fresh.usageAccess(AppOpsManager.MODE_IGNORED);
        openSettings();
        tap(R.id.lin_enable_applock); // on to off
        // With usage access ignored, switching the lock back on is refused. The preference and the
        // switch both stay off, and a toast explains why.
        tap(R.id.lin_enable_applock);
        assertFalse(preference.isEnabled());
        assertFalse(((CompoundButton) activity.findViewById(R.id.sb_enable_lock)).isChecked());
        assertEquals(activity.getString(R.string.disable_settings_msg), ShadowToast.getTextOfLatestToast());

        tap(R.id.lin_device_admin);
        // A cancelled admin request leaves the switch unchecked and the row showing its disabled
        // text.
        answer(Activity.RESULT_CANCELED);
        assertFalse(((CompoundButton) activity.findViewById(R.id.sb_device_admin)).isChecked());
        assertEquals(activity.getString(R.string.uninstall_pro_disabled), text(R.id.tv_device_admin));
    }

    @Test
    public void aSavedPinIsTakenAtOnceWhileChangingThePatternOpensItsSetUp() {
        LockSettings.LockSecurity.setPin(app, "1234");
        openSettings();
        tap(R.id.lin_change_pass);
        // Pattern is still the current style, so the change-password screen is started with
        // lock_mode 0.
        assertEquals(0, shadowOf(activity).getNextStartedActivity().getIntExtra("lock_mode", -1));
        tap(R.id.lin_lock_mode);
        // A PIN is already saved, so picking PIN switches to style 1 at once and retitles the
        // password row.
        pick(0);
        assertEquals(1, preference.getLockstyle());
        assertEquals(activity.getString(R.string.change_pin), text(R.id.tv_password_set_title));
        // The earlier intent was already taken at the change-password step, so null here means
        // picking PIN started no set-up screen.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aChosenLanguageIsStoredAndItsLocaleAppliedAtTheNextStart() {
        openSettings();
        tap(R.id.lin_localization);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking item 13 only selects it. The language is applied when the positive button is
        // clicked.
        dialog.getListView().performItemClick(null, 13, 0); // French
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Fresh.idle();
        SharedPreferences language = app.getSharedPreferences("app_language", Context.MODE_PRIVATE);
        // The language is stored twice: as list index 13 and as the code "fr". The defaults 0 and
        // null prove that both values were written.
        assertEquals(13, language.getInt("language_int", 0));
        assertEquals("fr", language.getString("language_string", null));
        // Applying the language recreates the activity, so the controller's current instance is
        // read again. The old reference would still be the pre-change screen.
        activity = main.get(); // recreated in French
        assertEquals("fr", activity.getResources().getConfiguration().locale.getLanguage());
        // The language row shows the language's name on its first line.
        assertTrue(text(R.id.tv_language).startsWith("French\n"));

        Locale.setDefault(before); // a new process
        // Resetting this together with the default locale makes the next activity start begin as a
        // fresh process would. The assertions then show that the stored "fr" is applied to both
        // the default locale and the new screen's configuration.
        AppConsts.initialized = false;
        LockScreenActivity next = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals("fr", next.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void theLanguageDialogIsShownAgainAfterARecreate() {
        openSettings();
        tap(R.id.lin_localization);
        main.recreate();
        // The language dialog opened before the recreate must be showing again on the new
        // instance.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sdAccessTurnedOnFromTheMainScreenIsSavedAndKeptOnARecreate() {
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/card%3A");
        // The tree URI gets persisted read and write permission and is stored before the activity
        // starts, so the SD access it grants is already in place.
        app.getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        StorageUtils.setStorageUri(app, tree.toString());
        openSettings();
        final File card = new File(app.getFilesDir(), "card");
        card.mkdirs();
        // The wrapper reports a second external files directory under the app's own "card" folder,
        // which stands for a writable removable card.
        StorageUtils.init(new ContextWrapper(app) { // a writable card
            @Override
            public File[] getExternalFilesDirs(String type) {
                return new File[]{getExternalFilesDir(type), new File(card, "Android/data/x/files")};
            }
        });
        // Clicking the dialog's positive button is what turns SD access on and saves it to the
        // preference.
        activity.openSDCardAccess(); // clears the preference, then opens settings with "sd"
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Fresh.idle();
        assertTrue(preference.isSdEnable());
        main.recreate(); // StorageUtils starts again without the card
        assertTrue(preference.isSdEnable());
        // After the recreate, both the preference and StorageUtils must still report SD access as
        // on.
        assertTrue(StorageUtils.isSDEnable(app));
    }

    /**
     * Runs after each test, pass or fail, so a French default locale or a set initialized flag
     * cannot leak into later tests.
     */
    @After
    public void restoreLocale() {
        Locale.setDefault(before);
        AppConsts.initialized = false;
    }
}
