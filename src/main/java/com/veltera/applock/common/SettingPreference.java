/*
 * Keeps lock settings from the "settings_pref" preferences file cached in fields for the whole
 * process. getInstance creates one instance on first use, which loads every value and registers
 * itself as a change listener, so any write to the file, including its own setters, runs
 * reloadPreferences and refreshes all fields. Getters return the cached fields; setters update the
 * field and commit the value. setEnabled, setRelockTimeout, setRelockEnable and setFinger also
 * broadcast an app-scoped intent so other components can react, and the enable and fingerprint
 * setters refresh the home widgets.
 */
package com.veltera.applock.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.veltera.applock.fp.FingerFactory;
import com.veltera.applock.homewidget.LockWidgetIntentReceiver;

public class SettingPreference implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String SETTING_PREF_NAME = "settings_pref";
    private static final String PREF_ENABLED = "enabled";
    private static final String PREF_RELOCK_ENABLE = "relock_policy";
    private static final String PREF_RELOCK_TIME = "relock_timeout";
    private static final String PREF_LOCK_STYLE = "lock_style";
    private static final String PREF_PATTERN_HEPTIC = "customHeptic";
    private static final String PREF_PATTERN_INVISIBLE = "patten_hide";
    private static final String PREF_FAKETYPE = "fake_screen";
    private static final String PREF_SD_ENABLE = "external_enable";
    private static final String PREF_RANDOM_PIN = "random_pin";
    private static final String PREF_FINGER_ENABLE = "finger_enable";

    /**
     * Application context, so the shared instance does not hold on to an activity.
     */
    private Context context;
    private SharedPreferences mPref;

    private boolean mEnabled;
    private boolean mRelockEnable;
    private boolean mPatternHidden;
    private boolean mHeptic = false;
    private boolean mSdEnable = false;
    private boolean mRandomPin = false;
    private boolean mFinger = false;
    private int mRelockTimeout;
    private int mLockstyle;
    private int mFakeType;
    /**
     * Created on the first getInstance call and never cleared in this class.
     */
    private static SettingPreference mInstance;

    private SettingPreference(Context context) {
        this.context = context.getApplicationContext();
        mPref = PreferenceManager.getDefaultSharedPreferences(this.context);
        mPref = context.getSharedPreferences(SETTING_PREF_NAME, Context.MODE_PRIVATE);
        // Every key change, whether from these setters or elsewhere, now reloads all cached
        // fields.
        mPref.registerOnSharedPreferenceChangeListener(this);
        reloadPreferences();
    }

    /**
     * Only the context from the first call is used; later calls ignore their argument.
     */
    public static SettingPreference getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SettingPreference(context);
        }
        return mInstance;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public boolean isHepticEbabled() {
        return mHeptic;
    }

    public boolean isRelockEbabled() {
        return mRelockEnable;
    }

    public void setEnabled(boolean enable) {
        // Writes and broadcasts only when the state actually changes, so repeated calls with the
        // same value send nothing.
        if (enable != mEnabled) {
            mEnabled = enable;
            mPref.edit().putBoolean(PREF_ENABLED, enable).commit();
            try {
                // Receivers get "lock_state" with the new value, and setPackage limits delivery to
                // this app. Errors from the broadcast or the widget update are ignored after the
                // preference has been committed.
                Intent intent = new Intent("applock.enable.disble.lock");
                intent.putExtra("lock_state", enable);
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
                LockWidgetIntentReceiver.updateWidgets(context);
            } catch (Exception rex) {
            }

        }
    }

    public void setHeptic(boolean enable) {
        mHeptic = enable;
        mPref.edit().putBoolean(PREF_PATTERN_HEPTIC, enable).commit();
    }

    private void reloadPreferences() {
        mRelockEnable = mPref.getBoolean(PREF_RELOCK_ENABLE, false);
        mPatternHidden = mPref.getBoolean(PREF_PATTERN_INVISIBLE, false);
        // Defaults for absent keys: haptic on, locking enabled, lock style -1, fake type 0, relock
        // timeout 15.
        mHeptic = mPref.getBoolean(PREF_PATTERN_HEPTIC, true);
        mEnabled = mPref.getBoolean(PREF_ENABLED, true);
        mLockstyle = mPref.getInt(PREF_LOCK_STYLE, -1);
        mFakeType = mPref.getInt(PREF_FAKETYPE, 0);
        mSdEnable = mPref.getBoolean(PREF_SD_ENABLE, false);
        mRandomPin = mPref.getBoolean(PREF_RANDOM_PIN, false);
        boolean defualt = false;
        // Above API 22 the fingerprint default follows FingerFactory.isFingerPrintEnable; on older
        // versions it is false.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            defualt = FingerFactory.isFingerPrintEnable(context);
        }
        mFinger = mPref.getBoolean(PREF_FINGER_ENABLE, defualt);
        mRelockTimeout = mPref.getInt(PREF_RELOCK_TIME, 15);
    }

    public int getRelockTimeout() {
        return mRelockTimeout;
    }

    public int getLockstyle() {
        return mLockstyle;
    }


    /**
     * The new timeout is broadcast even while relock is disabled; only setRelockEnable sends -1.
     */
    public void setRelockTimeout(int timeout) {
        mRelockTimeout = timeout;
        mPref.edit().putInt(PREF_RELOCK_TIME, timeout).commit();
        Intent intent = new Intent("applock.relock.updated");
        intent.putExtra("relock_timeout", mRelockTimeout);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public void setRelockEnable(boolean enable) {
        mRelockEnable = enable;
        mPref.edit().putBoolean(PREF_RELOCK_ENABLE, enable).commit();
        Intent intent = new Intent("applock.relock.updated");
        // For example, with a stored timeout of 15, disabling sends -1 and enabling sends 15.
        intent.putExtra("relock_timeout", enable ? mRelockTimeout : -1);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public void saveLockstyle(int lockSty) {
        mLockstyle = lockSty;
        mPref.edit().putInt(PREF_LOCK_STYLE, lockSty).commit();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The key is ignored: every change reloads all fields, so values written by other code are
        // picked up as well.
        reloadPreferences();
    }

    public boolean isPatternHidden() {
        return mPatternHidden;
    }

    public void setPatternHidden(boolean mPatternHidden) {
        this.mPatternHidden = mPatternHidden;
        mPref.edit().putBoolean(PREF_PATTERN_INVISIBLE, mPatternHidden).commit();
    }

    public int getFakeType() {
        return mFakeType;
    }

    public void setFakeType(int mFakeType) {
        this.mFakeType = mFakeType;
        mPref.edit().putInt(PREF_FAKETYPE, mFakeType).commit();
    }

    public boolean isSdEnable() {
        return mSdEnable;
    }

    public void setSdEnable(boolean mSdEnable) {
        this.mSdEnable = mSdEnable;
        mPref.edit().putBoolean(PREF_SD_ENABLE, mSdEnable).commit();
    }

    public void setRandomPin(boolean random) {
        this.mRandomPin = random;
        mPref.edit().putBoolean(PREF_RANDOM_PIN, random).commit();
    }

    public boolean isRandomLock() {
        return mRandomPin;
    }

    public boolean isFinger() {
        return mFinger;
    }

    /**
     * Commits the fingerprint setting, then announces the new state and refreshes the widgets;
     * failures in those last steps are ignored.
     */
    public void setFinger(boolean finger) {
        this.mFinger = finger;
        mPref.edit().putBoolean(PREF_FINGER_ENABLE, finger).commit();
        try {
            Intent intent = new Intent("applock.finger.updated");
            intent.putExtra("finger", finger);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
            LockWidgetIntentReceiver.updateWidgets(context);
        } catch (Exception rex) {
        }
    }
}
