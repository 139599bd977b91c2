package com.veltera.applock;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltera.applock.common.AppConsts;
import com.veltera.applock.common.IConstants;
import com.veltera.applock.common.SettingPreference;
import com.veltera.applock.common.ThemeResourceUtils;
import com.veltera.applock.fp.FingerFactory;
import com.veltera.applock.fragments.lock.FingerPrintFrament;
import com.veltera.applock.fragments.lock.PINLockFragment;
import com.veltera.applock.fragments.lock.PatternLockFragment;
import com.veltera.applock.homewidget.LockWidgetIntentReceiver;

/**
 * The launcher, and the lock of a blocked app when the fingerprint is on. Without a saved lock
 * style it hands over to the lock setup. The blocked app comes in the extras
 * IConstants.BLOCKED_PACKAGE_NAME and BLOCKED_ACTIVITY_NAME; none means this app's own start.
 */
public class LockScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConsts.onInit(this);
        SettingPreference preference = SettingPreference.getInstance(this);
        int style = preference.getLockstyle();
        if (style == -1) {
            // First start: the intro, then the pattern setup.
            startActivity(new Intent(this, SetLockActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_lock_screen);
        findViewById(R.id.relLock).setBackground(ThemeResourceUtils.getInstance(this).getLockBgDrawable());
        showBlockedApp();
        // The fragment manager restores the fragments after a recreation.
        if (savedInstanceState == null) {
            Fragment lock = style == 1 ? new PINLockFragment() : new PatternLockFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, lock).commit();
            if (preference.isFinger() && FingerFactory.isFingerPrintEnable(this)) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.finger_container, new FingerPrintFrament()).commit();
            }
        }
    }

    private void showBlockedApp() {
        String pName = getIntent().getStringExtra(IConstants.BLOCKED_PACKAGE_NAME);
        PackageManager pm = getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(pName != null ? pName : getPackageName(), 0);
            String name = getIntent().getStringExtra(IConstants.BLOCKED_ACTIVITY_NAME);
            ((TextView) findViewById(R.id.txtAppName)).setText(name != null ? name : pm.getApplicationLabel(info));
            ((ImageView) findViewById(R.id.imageAppIcon)).setImageDrawable(pm.getApplicationIcon(info));
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * The right PIN, pattern or finger. This app's own start opens the main screen; a blocked app
     * is reported as passed to the monitor; this app's package (the widget's "unlock all") turns
     * the lock off through the widget receiver.
     */
    public void onSuccess() {
        String pName = getIntent().getStringExtra(IConstants.BLOCKED_PACKAGE_NAME);
        if (pName == null) {
            startActivity(new Intent(this, MainActivity.class));
        } else if (pName.equals(getPackageName())) {
            Intent in = new Intent(LockWidgetIntentReceiver.WIDGET_UPDATE_ACTION);
            in.putExtra(IConstants.EXTRA_PACKAGE_NAME, pName);
            in.setPackage(getPackageName());
            sendBroadcast(in);
        } else {
            Intent in = new Intent(IConstants.ACTION_APPLICATION_PASSED);
            in.putExtra(IConstants.EXTRA_PACKAGE_NAME, pName);
            in.setPackage(getPackageName());
            sendBroadcast(in);
        }
        finish();
    }

    /**
     * Too many wrong tries or the exit key: back to the home screen.
     */
    public void onFailted() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
        finish();
    }

    /**
     * Back would uncover the blocked app, so it leaves for the home screen as a failure does.
     */
    @Override
    public void onBackPressed() {
        onFailted();
    }
}
