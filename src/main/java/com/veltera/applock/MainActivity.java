/*
 * Main screen of the app lock: a navigation drawer whose entries swap fragments into one
 * container, plus a chain of prompts that walks the user through the system permissions that
 * locking needs. onCreate builds the toolbar, drawer and database, shows the app lock fragment
 * and, on a fresh start, starts the monitoring service. On Lollipop and later, onPostCreate runs
 * initSettings, which shows at most one dialog per call. The overlay and usage-access dialogs open
 * system settings with request codes 10 and 11, and onActivityResult uses those codes to re-run
 * the chain and refresh the app lock fragment and the drawer's lock label. The field cId, together
 * with the back-stack count, decides whether a drawer tap rebuilds a fragment and what Back does.
 */
package com.veltera.applock;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.veltera.applock.common.AppConsts;
import com.veltera.applock.common.IFragmentTags;
import com.veltera.applock.common.SettingPreference;
import com.veltera.applock.db.DBHelper;
import com.veltera.applock.fragments.AboutFragment;
import com.veltera.applock.fragments.AppLockFragment;
import com.veltera.applock.fragments.FakeCoverFragment;
import com.veltera.applock.fragments.SettingFragment;
import com.veltera.applock.fragments.ThemesFragment;
import com.veltera.applock.fragments.VaultAlbumFragment;
import com.veltera.applock.loading.LoadAppList;
import com.veltera.applock.loading.LoadThemeList;
import com.veltera.applock.services.AppMasterService;
import com.veltera.applock.services.BackupService;
import com.veltera.applock.vaultmngr.HideMdiaVaultUtils;
import com.veltera.applock.vaultmngr.StorageUtils;
import com.veltera.applock.vaultmngr.UnhideMediaUtils;

import java.util.Random;

/**
 * Lint's API-level warnings are silenced for the whole class, so each newer-API call depends on
 * its own SDK_INT guard or on being reachable only from guarded code.
 */
@SuppressLint("NewApi")
public class MainActivity extends AppCompatActivity implements IFragmentTags {
    /**
     * The same toolbar becomes the support action bar; fragments reach it through getToolbar and
     * set its title through setTopTitle.
     */
    private Toolbar mToolbar;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Every drawer entry gets a ripple and the shared clickListener in initSlider, and uncheckAll
     * clears all of them, so a new entry needs an id here and a case in clickListener.
     */
    private int[] sliderViewsId = new int[]{R.id.linAppLock, R.id.linPhotoVault, R.id.linVideoVault, R.id.linFakeCover, R.id.linSettings, R.id.linAbout, R.id.linThemes, R.id.linMore};
    /**
     * Index of the drawer entry on screen: 0 app lock, 1 photo vault, 2 video vault, 3 fake cover,
     * 4 themes, 5 settings, 6 about; the More entry never changes it. onBackPressed treats any
     * non-zero value as "return to app lock first".
     */
    public int cId = 0;
    /**
     * Drawer header label, rewritten by updateLockStatus from the enabled preference.
     */
    private TextView slLockStatus;

    protected void createRipple(int id) {
        AppConsts.createRipple(findViewById(id));
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Scales dp by the display density and truncates toward zero; for example, 60dp at density 2.0
     * gives 120px, and at density 1.5 gives 90px.
     */
    protected int dpToPx(float dp) {
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, metrics);
        return (int) px;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mToolbar = (Toolbar) findViewById(R.id.tool_bar);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.my_drawer_layout);
        slLockStatus = (TextView) findViewById(R.id.sl_text_header);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(R.string.tab_applock);
        // Storage helpers get the application context, which outlives this activity.
        StorageUtils.init(getApplicationContext());
        initSlider();
        // The database is set up on every creation, before the first fragment transaction is
        // committed.
        DBHelper dbhelper = new DBHelper(this);
        dbhelper.createDataBase();
        // On recreation the fragment manager restores the previous fragment, so the first fragment
        // is added and the service check runs only on a fresh start.
        if (savedInstanceState == null) {
            findViewById(R.id.linAppLock).setSelected(true);
            replaceFragment(new AppLockFragment(), "applock");
            checkAndStartService(AppMasterService.class);
        }

        final ViewGroup viewGroup = (ViewGroup) findViewById(R.id.content);
        // The content slides right as the drawer opens, by at most 60dp: slideOffset runs from 0
        // to 1, so a half-open drawer shifts it by dpToPx(60) * 0.5.
        final int maxSlide = dpToPx(60);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Invalidating the menu makes onPrepareOptionsMenu run again, which empties the
                // menu while the drawer is open.
                ActivityCompat.invalidateOptionsMenu(MainActivity.this);
                // The enabled preference may have changed while the drawer was closed, for example
                // through a dialog's Later button, so the label is re-read on every open.
                updateLockStatus();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                ActivityCompat.invalidateOptionsMenu(MainActivity.this);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // setTranslationX needs API 11, so on older devices the drawer opens without
                // shifting the content.
                if (StorageUtils.SystemUtil.isAtLeastVersion(Build.VERSION_CODES.HONEYCOMB)) {
                    viewGroup.setTranslationX(maxSlide * slideOffset);
                }
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // syncState matches the toolbar's drawer icon to the drawer's current open or closed
        // state.
        mDrawerToggle.syncState();
        // The toolbar is the action bar, so this replaces the title set on the action bar a few
        // lines above.
        mToolbar.setTitle(R.string.title_applock);
        updateLockStatus();

        // Theme loading starts here and is released in onDestroy through LoadThemeList.destroy.
        LoadThemeList.initLoading(this, null);
    }

    @Override
    protected void onDestroy() {
        // The cleanup sits in a try so that any failure is swallowed and super.onDestroy, which
        // the lifecycle requires, still runs.
        try {
            Intent backupgservice = new Intent(this, BackupService.class);
            // The "action" extra tells BackupService to back up, and it runs on the application
            // context because this activity is being destroyed.
            backupgservice.putExtra("action", "backup");
            backupgservice.setPackage(getPackageName());
            getApplicationContext().startService(backupgservice);
            HideMdiaVaultUtils.onDestroy();
            UnhideMediaUtils.onDestroy();
            LoadThemeList.destroy();
            LoadAppList.destroy();
            Intent restart = new Intent("applock.kill.process");
            restart.setPackage(getPackageName());
            restart.putExtra("pid", android.os.Process.myPid());
        } catch (Exception e) {
        }
        super.onDestroy();

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The chain runs in onPostCreate, after the drawer toggle is set up, and only on Lollipop
        // and later, because the usage-access check it relies on starts at that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            initSettings(true);
        }
    }

    /**
     * Runs one step of the permission chain and shows at most one dialog. Order: the overlay check
     * (only when first is true and locking is enabled), then usage access, then SD card access,
     * then the write-storage request. For example, with locking enabled, overlay granted and usage
     * access missing, only the openSetting dialog appears. first is false when called back from
     * request code 10, so the overlay prompt is not shown again straight away.
     */
    private void initSettings(boolean first) {
        boolean enable = SettingPreference.getInstance(this).isEnabled();
        boolean needed = false;
        if (first && enable)
            needed = checkDrawOverlayPermission();
        // A shown overlay dialog ends this call; its result comes back through onActivityResult
        // code 10, which calls this method again.
        if (!needed) {
            needed = needPermissionForBlocking(this);
            if (needed && enable) {
                openSetting();
            } else {
                boolean sdEnabled = SettingPreference.getInstance(this).isSdEnable();
                boolean writeEnable = StorageUtils.isSDEnable(this);
                // The preference says SD is on but write access is missing: openSDCardAccess
                // clears the preference and offers the settings screen.
                if (sdEnabled && !writeEnable) {
                    openSDCardAccess();
                } else {
                    // The reverse case quietly turns the preference back on once write access
                    // exists.
                    if (!sdEnabled && writeEnable) {
                        SettingPreference.getInstance(this).setSdEnable(true);
                    }
                    if (AppConsts.showUpdated(this)) {
                        checkWritePermission();
                    }
                }
            }
        }
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE under request code 109 only when it is not yet granted.
     */
    protected void checkWritePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    109);
            return;
        }
    }

    @SuppressLint("NewApi")
    public boolean checkDrawOverlayPermission() {
        boolean needed = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                openMSetting();
                needed = true;
            }
        }
        return needed;
    }

    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 235 refreshes whichever vault album is visible. The image vault is looked up first,
        // and the video vault is used only if the image vault is missing or hidden.
        if (requestCode == 235) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("image_vault");
            if (fragment == null || !fragment.isVisible()) {
                fragment = getSupportFragmentManager().findFragmentByTag("video_vault");
            }
            if (fragment != null && fragment.isVisible() && fragment instanceof VaultAlbumFragment) {
                ((VaultAlbumFragment) fragment).onRefresh();
            }
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("applock");
            // Code 10 comes back from the overlay settings that openMSetting launches, and that
            // dialog appears only on Marshmallow and later, so canDrawOverlays is reachable here.
            // If the overlay is still denied, locking is turned off and the label is updated.
            // Otherwise the fragment gets initCondition(false), after its earlier
            // initCondition(true).
            if (requestCode == 10) {
                if (fragment != null && fragment instanceof AppLockFragment)
                    ((AppLockFragment) fragment).initCondition(true);
                initSettings(false);
                if (!Settings.canDrawOverlays(this)) {
                    SettingPreference.getInstance(this).setEnabled(false);
                    updateLockStatus();
                } else {
                    if (fragment != null && fragment instanceof AppLockFragment)
                        ((AppLockFragment) fragment).initCondition(false);

                }
            }
            // Code 11 comes back from the usage-access settings that openSetting launches.
            if (requestCode == 11) {
                if (fragment != null && fragment instanceof AppLockFragment)
                    ((AppLockFragment) fragment).initCondition(true);
            }
        }
    }

    /**
     * True when this app's usage-stats app-op is anything other than MODE_ALLOWED, or when its own
     * package info cannot be found. Below Lollipop it is false. It is static so it can be called
     * with any Context.
     */
    public static boolean needPermissionForBlocking(Context context) {
        boolean needed = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = null;

                applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        applicationInfo.uid, applicationInfo.packageName);
                needed = (mode != AppOpsManager.MODE_ALLOWED);
            }
        } catch (PackageManager.NameNotFoundException e) {
            needed = true;
        }
        return needed;
    }

    /**
     * Usage-access prompt. Later turns locking off only on Lollipop MR1 and above, so on API 21 it
     * just closes the dialog. OK opens the usage-access screen under request code 11, and a
     * snackbar is shown if that screen cannot be started.
     */
    public void openSetting() {
        final AlertDialog.Builder mBuilder = new AlertDialog.Builder(MainActivity.this);
        mBuilder.setTitle(R.string.alert_title_enable_settings).setMessage(R.string.alert_message_enable_settings);
        mBuilder.setNegativeButton(R.string.text_dialog_later, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    SettingPreference.getInstance(MainActivity.this).setEnabled(false);
                    updateLockStatus();
                    Toast.makeText(MainActivity.this, R.string.disable_settings_msg, Toast.LENGTH_LONG).show();
                }
            }
        });
        mBuilder.setPositiveButton(R.string.text_dialog_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    startActivityForResult(intent, 11);
                    Toast toast = Toast.makeText(MainActivity.this, R.string.enable_applock_msg, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, -80);
                    toast.show();
                } catch (Exception e) {
                    AppConsts.showSnackBarMessage(MainActivity.this, R.string.enable_settings_msg);
                }
            }
        });
        try {
            // The dialog is posted through runOnUiThread so callers on any thread can trigger it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBuilder.create().show();
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Overlay prompt for Marshmallow and later. The "package:" URI opens this app's own overlay
     * page under request code 10. Later turns locking off and shows a snackbar instead of a toast.
     */
    public void openMSetting() {
        final AlertDialog.Builder mBuilder = new AlertDialog.Builder(MainActivity.this);
        mBuilder.setTitle(R.string.alert_title_enable_m_settings).setMessage(R.string.alert_message_enable_m_settings);
        mBuilder.setNegativeButton(R.string.text_dialog_later, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    SettingPreference.getInstance(MainActivity.this).setEnabled(false);
                    updateLockStatus();
                    AppConsts.showSnackBarMessage(MainActivity.this, R.string.disable_settings_msg);
                }
            }
        });
        mBuilder.setPositiveButton(R.string.text_dialog_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 10);
                    Toast toast = Toast.makeText(MainActivity.this, R.string.enable_applock_msg, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, -80);
                    toast.show();
                } catch (Exception e) {
                    AppConsts.showSnackBarMessage(MainActivity.this, R.string.enable_m_settings_msg);
                }
            }
        });
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBuilder.create().show();
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Acts only on Lollipop and later. It clears the SD preference before asking, so if access is
     * granted later, initSettings switches the preference back on. OK opens the settings fragment
     * with the "sd" argument and marks the Settings entry as current.
     */
    public void openSDCardAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SettingPreference.getInstance(this).setSdEnable(false);
            final AlertDialog.Builder mBuilder = new AlertDialog.Builder(MainActivity.this);
            mBuilder.setTitle(R.string.alert_title_enable_settings).setMessage(R.string.alert_sd_card_settings);
            mBuilder.setNegativeButton(R.string.text_dialog_later, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            mBuilder.setPositiveButton(R.string.text_dialog_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Bundle args = new Bundle();
                    args.putBoolean("sd", true);
                    Fragment fragment = new SettingFragment();
                    fragment.setArguments(args);
                    replaceFragment(fragment, "settings");
                    // Settings is index 5 in cId, set by hand here because no drawer click
                    // happened.
                    cId = 5;
                    uncheckAll();
                    findViewById(R.id.linSettings).setSelected(true);
                    setTopTitle(R.string.tab_settings);
                }
            });
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBuilder.create().show();
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns true as soon as a running service has the same class name. Otherwise it starts the
     * service with the current enabled state in "lock_state" and returns false, even if that start
     * threw an exception.
     */
    private boolean checkAndStartService(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        try {
            Intent serive = new Intent(this, serviceClass);
            serive.putExtra("lock_state", SettingPreference.getInstance(this).isEnabled());
            startService(serive);
        } catch (Exception e) {
        }
        return false;
    }

    private void initSlider() {
        for (int i = 0; i < sliderViewsId.length; i++) {
            createRipple(sliderViewsId[i]);
            findViewById(sliderViewsId[i]).setOnClickListener(clickListener);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. With an empty back stack it returns to app lock from
        // any other entry, or offers the exit dialog when already on app lock.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            int count = getSupportFragmentManager().getBackStackEntryCount();
            if (count == 0) {
                if (cId != 0) {
                    // performClick runs the linAppLock case of clickListener, which replaces the
                    // fragment and resets cId to 0.
                    findViewById(R.id.linAppLock).performClick();
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag("applock");
                    if (fragment != null && fragment instanceof AppLockFragment) {
                        ((AppLockFragment) fragment).initCondition(true);
                    }
                } else {
                    exit();
                }
            } else {
                // Pops the back stack; totalCount then cycles through 0, 1 and 2, going from 2
                // back to 0 on the third pop.
                super.onBackPressed();
                totalCount++;
                if (totalCount >= 3) {
                    totalCount = 0;
                }
            }
        }
    }

    private void exit() {
        Random random = new Random();
        // nextInt(3) returns 0, 1 or 2, so about one exit in three shows the rate variant of the
        // dialog.
        final boolean isShowRate = random.nextInt(3) == 0;
        final AlertDialog.Builder mBuilder = new AlertDialog.Builder(MainActivity.this);
        mBuilder.setTitle(isShowRate ? R.string.alert_ty : R.string.alert_exit);
        mBuilder.setMessage(isShowRate ? R.string.alert_rate_msg : R.string.alert_exit_msg);
        // Exit finishes the activity in both variants; the negative button opens the rating flow
        // only in the rate variant and otherwise just closes the dialog.
        mBuilder.setPositiveButton(R.string.alert_exit, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setNegativeButton(isShowRate ? R.string.text_dialog_rate : R.string.text_dialog_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isShowRate) {
                    AppConsts.rateUs(MainActivity.this);
                }
            }
        });
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBuilder.create().show();
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Overloads let fragments set the title from a string or a resource id.
     */
    public void setTopTitle(String title) {
        mToolbar.setTitle(title);
    }

    public void setTopTitle(int title) {
        mToolbar.setTitle(title);
    }

    /**
     * Package-private counter of back-stack pops, kept between 0 and 2 by onBackPressed.
     */
    int totalCount = 0;
    /**
     * Each fragment entry rebuilds only when it differs from cId or when the back stack is not
     * empty. A non-empty stack means a pushed fragment may be covering it, so tapping the current
     * entry still reloads it. The back-stack count is read before the drawer closes.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int count = getSupportFragmentManager().getBackStackEntryCount();
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            }

            switch (v.getId()) {
                case R.id.linAppLock:
                    if (cId != 0 || count != 0) {
                        replaceFragment(new AppLockFragment(), "applock");
                        uncheckAll();
                        v.setSelected(true);
                        setTopTitle(R.string.tab_applock);
                        cId = 0;
                    }
                    break;
                case R.id.linPhotoVault:
                    if (cId != 1 || count != 0) {
                        replaceFragment(VaultAlbumFragment.getInstance(0), "image_vault");
                        cId = 1;
                        uncheckAll();
                        v.setSelected(true);
                        setTopTitle(R.string.tab_photo_vault);
                    }
                    break;
                case R.id.linVideoVault:
                    if (cId != 2 || count != 0) {
                        replaceFragment(VaultAlbumFragment.getInstance(1), "video_vault");
                        cId = 2;
                        uncheckAll();
                        v.setSelected(true);
                        setTopTitle(R.string.tab_video_vault);
                    }
                    break;
                case R.id.linFakeCover:
                    if (cId != 3 || count != 0) {
                        replaceFragment(new FakeCoverFragment(), "fake_cover");
                        cId = 3;
                        uncheckAll();
                        v.setSelected(true);
                        setTopTitle(R.string.tab_fake_cover);
                    }
                    break;
                case R.id.linThemes:
                    if (cId != 4 || count != 0) {
                        replaceFragment(ThemesFragment.getInstance(), "explore");
                        cId = 4;
                        uncheckAll();
                        v.setSelected(true);
                        setTopTitle(R.string.tab_themes);
                    }
                    break;
                case R.id.linSettings:
                    if (cId != 5 || count != 0) {
                        replaceFragment(new SettingFragment(), "settings");
                        cId = 5;
                        uncheckAll();
                        v.setSelected(true);
                        setTopTitle(R.string.tab_settings);
                    }
                    break;
                case R.id.linMore:
                    // More opens other apps and leaves cId and the selection unchanged.
                    AppConsts.moreApp(MainActivity.this);
                    break;
                case R.id.linAbout:
                    // About checks only cId, so the back-stack count never forces it to reload.
                    if (cId != 6) {
                        uncheckAll();
                        v.setSelected(true);
                        replaceFragment(new AboutFragment(), "about");
                        cId = 6;
                        setTopTitle(R.string.tab_about);
                    }
                    break;


            }
        }
    };

    /**
     * Clears the selected state on every drawer entry before the caller selects one.
     */
    private void uncheckAll() {
        for (int i = 0; i < sliderViewsId.length; i++) {
            findViewById(sliderViewsId[i]).setSelected(false);
        }
    }

    public void updateLockStatus() {
        boolean enabled = SettingPreference.getInstance(this).isEnabled();
        // Reads the enabled preference each time rather than caching it.
        slLockStatus.setText(enabled ? R.string.sl_lock_enabled : R.string.sl_lock_disabled);
    }

    /**
     * Adds the fragment on top of the current one. A non-null prvtag pushes the change onto the
     * back stack, which makes Back pop it and makes clickListener reload the current entry.
     */
    public void addFragment(Fragment fragment, String tag, String prvtag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.container, fragment, tag);
        if (prvtag != null) {
            ft.addToBackStack(prvtag);
        }
        ft.commit();
    }

    /**
     * Replacement does not touch the back stack, so Back from a replaced entry goes through
     * onBackPressed's cId logic.
     */
    public void replaceFragment(Fragment fragment, String tag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, fragment, tag);
        ft.commit();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // If the nav drawer is open, hide action items related to the content
        // view
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(GravityCompat.START);
        if (drawerOpen) {
            // Returning true after clearing still shows the now-empty menu.
            menu.clear();
            return true;
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
