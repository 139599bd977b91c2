/*
 * Drives the app-lock settings screen: it loads stored choices from SettingPreference into
 * switches and labels, then writes each change back. initViews looks up the views, hides rows the
 * device cannot use, calls initpref to set the starting state and only then attaches the
 * listeners, so the starting setChecked calls store nothing. Tapping a row toggles its switch, and
 * checkListener does the work; some handlers flip a switch back, which re-enters that listener
 * with the opposite value. Lock-mode changes, device-admin activation and SD-card folder access go
 * through other activities, whose results return to onActivityResult by request code.
 */
package com.veltera.applock.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.veltera.applock.LockBgActivity;
import com.veltera.applock.MainActivity;
import com.veltera.applock.R;
import com.veltera.applock.SetLockActivity;
import com.veltera.applock.admin.DeviceAdminReceiver;
import com.veltera.applock.common.AppConsts;
import com.veltera.applock.common.IConstants;
import com.veltera.applock.common.LanguageDialog;
import com.veltera.applock.common.SettingPreference;
import com.veltera.applock.common.ThemeResourceUtils;
import com.veltera.applock.fp.FingerFactory;
import com.veltera.applock.vaultmngr.StorageUtils;
import com.veltera.applock.widget.pattern.LockSettings;

import java.io.File;

public class SettingFragment extends Fragment {
    private static final String TAG = "DevicePolicyDemoActivity";
    private SwitchCompat sb_deley_relock, sb_device_admin, sb_enableLock, sb_pattern_invisile, sb_pattern_vibration, sb_sd_setting, sb_random_pin,
            sb_finger;
    /**
     * linPattern holds the pattern-only options and linPin the PIN ones; showPatternSetting and
     * hidePatternSetting each make one of them visible and the other gone.
     */
    private View linPattern, linPin;
    /**
     * ripleRelock is the timeout row, visible only while delayed relock is on; rippleUnistall is
     * the uninstall row, shown when the device admin is active and hidden when it is removed.
     */
    private View ripleRelock, rippleUnistall;
    private TextView tvResetLockTitle, tvResetLockSubTitle, tvLanguage;
    private TextView tvModeName, tvRelockValue, tvPatternHide, tvPatternVibration, tvDeviceAdmin, tvSDEnable, tvRandomPin;
    private TextView tvEnableLock;
    /**
     * Every row in this list gets the same clickListener in initViews, so each id must exist in
     * fragment_settings: findViewById returns null for a missing id and the setOnClickListener
     * call would then throw.
     */
    private int[] linIds = new int[]{R.id.lin_enable_applock, R.id.lin_lock_mode, R.id.lin_enable_relock, R.id.lin_relock_value,
            R.id.lin_pattern_invisible, R.id.lin_pattern_vibration, R.id.lin_device_admin, R.id.lin_change_pass, R.id.lin_unistall,
            R.id.lin_sd_setting, R.id.lin_custom_bg, R.id.lin_random_pin, R.id.lin_localization, R.id.lin_finger};
    /**
     * Row taps mostly call toggle() on the row's switch instead of changing any setting here, so
     * the real work happens once, in checkListener; rows without a switch open a dialog, popup or
     * activity.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.lin_finger:
                    sb_finger.toggle();
                    break;
                case R.id.lin_localization:
                    LanguageDialog language = new LanguageDialog(getActivity());
                    language.show(getChildFragmentManager(), "language");

                    break;
                case R.id.lin_custom_bg:
                    Intent in = new Intent(getActivity(), LockBgActivity.class);
                    startActivity(in);
                    break;
                case R.id.lin_sd_setting:
                    sb_sd_setting.toggle();
                    break;
                case R.id.lin_random_pin:
                    sb_random_pin.toggle();
                    break;
                case R.id.lin_change_pass:
                    // Only a stored mode of PATTERN (0) or PIN (1) opens the reset screen; any
                    // other value, such as NONE (-1), leaves the tap without effect.
                    int mode = mPreference.getLockstyle();
                    if (mode == LockMode.PATTERN.mode || mode == LockMode.PIN.mode) {
                        openResetPassActivity(mode);
                    }
                    break;
                case R.id.lin_unistall:
                    unInstall();
                    break;
                case R.id.lin_pattern_vibration:
                    sb_pattern_vibration.toggle();
                    break;
                case R.id.lin_pattern_invisible:
                    sb_pattern_invisile.toggle();
                    break;
                case R.id.lin_enable_applock:
                    sb_enableLock.toggle();
                    break;
                case R.id.lin_lock_mode:
                    showLockModePopup(tvModeName);
                    break;
                case R.id.lin_relock_value:
                    showRelLockPopup(tvRelockValue);
                    break;
                case R.id.lin_enable_relock:
                    sb_deley_relock.toggle();
                    break;
                case R.id.lin_device_admin:
                    sb_device_admin.toggle();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Handles every switch change, whether it comes from a tap, a row click or a setChecked call
     * made after initViews attached the listener. A setChecked that really changes the state calls
     * this again, which enable, showList and the admin result rely on to store the reverted value.
     */
    private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.sb_finger:
                    mPreference.setFinger(isChecked);
                    break;
                case R.id.sb_random_pin:
                    mPreference.setRandomPin(isChecked);
                    tvRandomPin.setText(isChecked ? R.string.txt_random_pin_on : R.string.txt_random_pin_off);
                    break;
                case R.id.sb_sd_setting:
                    showList(isChecked);
                    break;
                case R.id.sb_pattern_vibration:
                    mPreference.setHeptic(isChecked);
                    tvPatternVibration.setText(isChecked ? R.string.vibration_enabled : R.string.vibration_disabled);
                    break;
                case R.id.sb_pattern_invisible:
                    mPreference.setPatternHidden(isChecked);
                    tvPatternHide.setText(isChecked ? R.string.pattern_hidden : R.string.pattern_visible);
                    break;
                case R.id.sb_enable_lock:
                    enable(isChecked);
                    break;
                case R.id.sb_enable_relock:
                    mPreference.setRelockEnable(isChecked);
                    // The timeout row is only reachable while delayed relock is on.
                    if (isChecked) {
                        ripleRelock.setVisibility(View.VISIBLE);
                    } else {
                        ripleRelock.setVisibility(View.GONE);
                    }
                    break;
                case R.id.sb_device_admin:
                    openDeviceAdmin(isChecked);
                    break;
                default:
                    break;
            }

        }
    };
    private SettingPreference mPreference;
    private ComponentName mDeviceAdminReceiver;
    private DevicePolicyManager mDevicePolicyManager;
    /**
     * Request codes come from three places: 100 + lock mode (100 for pattern, 101 for PIN) from
     * openResetPassActivity, 4 from the SD folder picker, and this one for the device-admin
     * screen; they must stay distinct for onActivityResult to route results.
     */
    private static final int ACTIVATION_REQUEST = 47;
    /**
     * SD card parent path found by showList; onActivityResultLollipop accepts a picked folder only
     * when its absolute path equals this value.
     */
    private String path;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This fragment contributes no options menu items.
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        mPreference = SettingPreference.getInstance(getActivity().getApplicationContext());
        // The policy manager and the receiver component are set before initViews runs, because
        // initpref asks whether this receiver is an active admin.
        mDevicePolicyManager = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDeviceAdminReceiver = new ComponentName(getActivity(), DeviceAdminReceiver.class);

        initViews(rootView);

        return rootView;
    }

    private void initViews(View v) {

        // init all switches and views
        sb_enableLock = (SwitchCompat) v.findViewById(R.id.sb_enable_lock);
        sb_deley_relock = (SwitchCompat) v.findViewById(R.id.sb_enable_relock);
        sb_pattern_invisile = (SwitchCompat) v.findViewById(R.id.sb_pattern_invisible);
        sb_pattern_vibration = (SwitchCompat) v.findViewById(R.id.sb_pattern_vibration);
        sb_device_admin = (SwitchCompat) v.findViewById(R.id.sb_device_admin);
        sb_sd_setting = (SwitchCompat) v.findViewById(R.id.sb_sd_setting);
        sb_random_pin = (SwitchCompat) v.findViewById(R.id.sb_random_pin);
        sb_finger = (SwitchCompat) v.findViewById(R.id.sb_finger);
        linPattern = v.findViewById(R.id.linPattern);
        linPin = v.findViewById(R.id.linPin);
        ripleRelock = v.findViewById(R.id.ripleRelock);
        rippleUnistall = v.findViewById(R.id.rippleUnistall);
        tvEnableLock = (TextView) v.findViewById(R.id.tvLockEnabled);
        tvModeName = (TextView) v.findViewById(R.id.tvLockMode);
        tvRelockValue = (TextView) v.findViewById(R.id.tv_relock_value);
        tvPatternHide = (TextView) v.findViewById(R.id.tv_pattern_invisible);
        tvPatternVibration = (TextView) v.findViewById(R.id.tv_pattern_vibrarion);
        tvDeviceAdmin = (TextView) v.findViewById(R.id.tv_device_admin);
        tvSDEnable = (TextView) v.findViewById(R.id.tv_sd_summary);
        tvRandomPin = (TextView) v.findViewById(R.id.tv_random_pin);
        tvLanguage = (TextView) v.findViewById(R.id.tv_language);
        tvResetLockTitle = (TextView) v.findViewById(R.id.tv_password_set_title);
        tvResetLockSubTitle = (TextView) v.findViewById(R.id.tv_password_set_subtitle);
        // The SD row and its note appear only on Lollipop or later with an SD card present;
        // otherwise they are hidden, though the switch is still wired up below.
        if (IConstants.API >= Build.VERSION_CODES.LOLLIPOP && StorageUtils.getInstance(getActivity()).hasSdCard()) {
            v.findViewById(R.id.lin_sd_setting).setVisibility(View.VISIBLE);
            v.findViewById(R.id.tv_kitkat_sd).setVisibility(View.VISIBLE);

        } else {
            v.findViewById(R.id.lin_sd_setting).setVisibility(View.GONE);
            v.findViewById(R.id.tv_kitkat_sd).setVisibility(View.GONE);
        }
        // With an external theme the custom background row is hidden.
        if (ThemeResourceUtils.getInstance(getActivity()).isExternalTheme()) {
            v.findViewById(R.id.linCustomBg).setVisibility(View.GONE);
        }
        // The fingerprint row's visibility is set here only above Lollipop MR1; on older versions
        // it keeps whatever the layout gives it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (FingerFactory.isFingerPrintEnable(getActivity())) {
                v.findViewById(R.id.rel_finger).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.rel_finger).setVisibility(View.GONE);
            }

        }

        // Must run before the listeners below are attached; otherwise setting the starting switch
        // states would fire checkListener, write the same values back and could start the SD
        // folder check through showList.
        initpref();

        // attaching listeners
        sb_finger.setOnCheckedChangeListener(checkListener);
        sb_random_pin.setOnCheckedChangeListener(checkListener);
        sb_enableLock.setOnCheckedChangeListener(checkListener);
        sb_deley_relock.setOnCheckedChangeListener(checkListener);
        sb_pattern_invisile.setOnCheckedChangeListener(checkListener);
        sb_pattern_vibration.setOnCheckedChangeListener(checkListener);
        sb_device_admin.setOnCheckedChangeListener(checkListener);
        sb_sd_setting.setOnCheckedChangeListener(checkListener);


        for (int i = 0; i < linIds.length; i++)
            v.findViewById(linIds[i]).setOnClickListener(clickListener);

        // Runs after the listeners are attached, so the click toggles the SD switch and goes
        // through showList. A switch already on, as when the fragment is re-created, is left on.
        if (getArguments() != null && getArguments().getBoolean("sd") && !sb_sd_setting.isChecked()) {
            v.findViewById(R.id.lin_sd_setting).performClick();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * While usage-access permission is still needed, turning the lock on is refused:
     * setChecked(false) re-enters checkListener with false, which comes back here and stores the
     * lock as disabled with its label, and then the toast explains why. Turning it off is always
     * stored.
     */
    private void enable(boolean isChecked) {
        boolean app_usage = MainActivity.needPermissionForBlocking(getActivity());
        if (app_usage && isChecked) {
            sb_enableLock.setChecked(false);

            Toast.makeText(getActivity(), R.string.disable_settings_msg, Toast.LENGTH_LONG).show();
        } else {
            mPreference.setEnabled(isChecked);
            tvEnableLock.setText(isChecked ? R.string.lock_enabled : R.string.lock_disabled);
        }
    }

    private void initpref() {
        // Any stored mode other than PATTERN shows the PIN layout, NONE included.
        int mode = mPreference.getLockstyle();
        if (mode == LockMode.PIN.mode)
            hidePatternSetting();
        else if (mode == LockMode.PATTERN.mode)
            showPatternSetting();
        else hidePatternSetting();
        if (IConstants.API >= Build.VERSION_CODES.LOLLIPOP) {
            // The SD switch is on only when StorageUtils.isSDEnable and the stored flag are both
            // true; a stored true with isSDEnable false shows as off, and the stored flag is left
            // as it is.
            boolean sd_enable = StorageUtils.isSDEnable(getActivity()) && mPreference.isSdEnable();
            tvSDEnable.setText(sd_enable ? R.string.sd_card_write_enabled : R.string.sd_card_write_disabled);
            sb_sd_setting.setChecked(sd_enable);
        }

        boolean isRelockEnable = mPreference.isRelockEbabled();
        ripleRelock.setVisibility(isRelockEnable ? View.VISIBLE : View.GONE);
        sb_deley_relock.setChecked(isRelockEnable);

        boolean isEnable = mPreference.isEnabled();
        sb_enableLock.setChecked(isEnable);
        tvEnableLock.setText(isEnable ? R.string.lock_enabled : R.string.lock_disabled);

        // A true value from isPatternHidden is shown as "pattern hidden" and as a checked switch.
        // The listener writes the checked state back the same way.
        boolean isHidePattern = mPreference.isPatternHidden();
        tvPatternHide.setText(isHidePattern ? R.string.pattern_hidden : R.string.pattern_visible);
        sb_pattern_invisile.setChecked(isHidePattern);

        boolean isVibration = mPreference.isHepticEbabled();
        tvPatternVibration.setText(isVibration ? R.string.vibration_enabled : R.string.vibration_disabled);
        sb_pattern_vibration.setChecked(isVibration);

        // The label comes from getRelockValue, so a stored timeout that matches no menu value
        // still gets a text.
        tvRelockValue.setText(getRelockValue(mPreference.getRelockTimeout()));

        // Admin state is read from the system, not from preferences, so it reflects activation or
        // removal done outside this screen.
        boolean isAdminActive = mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver);
        sb_device_admin.setChecked(isAdminActive);
        rippleUnistall.setVisibility(isAdminActive ? View.VISIBLE : View.GONE);
        tvDeviceAdmin.setText(isAdminActive ? R.string.uninstall_pro_enabled : R.string.uninstall_pro_disabled);

        boolean isRandomPin = mPreference.isRandomLock();
        sb_random_pin.setChecked(isRandomPin);
        tvRandomPin.setText(isRandomPin ? R.string.txt_random_pin_on : R.string.txt_random_pin_off);
        sb_finger.setChecked(mPreference.isFinger());
        // The language index lives in its own preference file; a missing key gives 0, the first
        // name in the array.
        SharedPreferences lang = getActivity().getSharedPreferences("app_language", Context.MODE_PRIVATE);
        int language_int = lang.getInt("language_int", 0);
        updateLanguage(language_int);
    }


    /**
     * Shows the name at index language_int from array_language_names with a note appended. An
     * index at or past the array length, for example 5 with a five-entry array, shows a generic
     * prompt instead.
     */
    public void updateLanguage(int language_int) {
        String[] array_language_names = getActivity().getResources().getStringArray(R.array.array_language_names);
        if (language_int < array_language_names.length) {
            tvLanguage.setText(array_language_names[language_int]
                    + "\nIf any wrong translation please let us know to improve");
        } else {
            tvLanguage.setText("Click to change language");
        }
    }

    /**
     * Picking the mode already in use does nothing, and with a stored mode that is neither PIN nor
     * PATTERN both items do nothing. Switching to a mode with no stored secret opens
     * SetLockActivity, and the mode is saved only when that returns RESULT_OK to onActivityResult;
     * if a secret is already stored, the mode is saved and the layout swapped at once.
     */
    public void showLockModePopup(View v) {

        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
        popupMenu.inflate(R.menu.popup_lock_mode);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.menu_pin) {
                    int lockMode = mPreference.getLockstyle();
                    if (lockMode == LockMode.PATTERN.mode) {
                        if (LockSettings.LockSecurity.getPin(getActivity()) == null) {
                            openResetPassActivity(LockMode.PIN.mode);
                        } else {
                            mPreference.saveLockstyle(LockMode.PIN.mode);
                            hidePatternSetting();
                        }
                    }
                    return true;
                } else if (id == R.id.menu_pattern) {
                    int lockMode = mPreference.getLockstyle();
                    if (lockMode == LockMode.PIN.mode) {
                        if (LockSettings.LockSecurity.getPattern(getActivity()) == null) {
                            openResetPassActivity(LockMode.PATTERN.mode);
                        } else {
                            mPreference.saveLockstyle(LockMode.PATTERN.mode);
                            showPatternSetting();
                        }
                    }
                    return true;
                }
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Maps a timeout value to its label: exact matches for 15, 30, 60, 120 and 300 get their own
     * string, anything above 300 (for example 600) gets the until-lock text, and every other
     * value, such as 0 or 45, gets the none text.
     */
    private int getRelockValue(int value) {
        int rel_value = R.string.popup_time_none;
        switch (value) {
            case 300:
                rel_value = R.string.popup_time_300;
                break;
            case 120:
                rel_value = R.string.popup_time_120;
                break;
            case 60:
                rel_value = R.string.popup_time_60;
                break;
            case 30:
                rel_value = R.string.popup_time_30;
                break;
            case 15:
                rel_value = R.string.popup_time_15;
                break;

            default:
                if (value > 300) {
                    rel_value = R.string.popup_time_until_lock;
                }
                break;
        }
        return rel_value;
    }

    /**
     * Starts SetLockActivity with the requested mode under request code 100 + mode, so a pattern
     * (0) result returns as 100 and a PIN (1) result as 101.
     */
    private void openResetPassActivity(int mode) {
        Intent in = new Intent(getActivity(), SetLockActivity.class);
        in.putExtra("lock_mode", mode);
        startActivityForResult(in, 100 + mode);
    }

    /**
     * Numeric lock-style codes passed to saveLockstyle and compared with getLockstyle;
     * onActivityResult relies on PATTERN being 0 and PIN 1 for its 100 and 101 cases.
     */
    private enum LockMode {
        NONE(-1), PATTERN(0), PIN(1);
        int mode = -1;

        LockMode(int mode) {
            this.mode = mode;
        }
    }

    /**
     * Each menu item's order is taken as the timeout itself, so the menu resource must set orders
     * to the values getRelockValue knows; an item with order 60 stores 60 and shows the 60 label.
     */
    public void showRelLockPopup(View v) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), v, Gravity.BOTTOM);
        popupMenu.inflate(R.menu.popup_relock_value);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int value = item.getOrder();

                mPreference.setRelockTimeout(value);
                tvRelockValue.setText(getRelockValue(value));
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Turning the switch on only asks the system to add this app as a device admin; the switch
     * stays on meanwhile, and the result under ACTIVATION_REQUEST settles the final state. Turning
     * it off removes the admin only if the system reports it as active.
     */
    private void openDeviceAdmin(boolean isChecked) {
        if (isChecked) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdminReceiver);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    getActivity().getString(R.string.txt_unintall_protection));
            startActivityForResult(intent, ACTIVATION_REQUEST);
        } else {
            if (mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver)) {
                mDevicePolicyManager.removeActiveAdmin(mDeviceAdminReceiver);
                rippleUnistall.setVisibility(View.GONE);
                tvDeviceAdmin.setText(R.string.uninstall_pro_disabled);
            }
        }
    }

    /**
     * Request code 4 is the SD folder picker; its result is handed on only when isAndroid5 is true
     * and is otherwise dropped. Every case handled below returns before super, so super only sees
     * codes not listed here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 4) {
            if (StorageUtils.SystemUtil.isAndroid5())
                onActivityResultLollipop(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 101:
                //RESULT_OK == SetPin
                if (resultCode == Activity.RESULT_OK) {
                    mPreference.saveLockstyle(LockMode.PIN.mode);
                    hidePatternSetting();
                }
                return;
            case 100:
                //RESULT_OK == SetPattern
                if (resultCode == Activity.RESULT_OK) {
                    mPreference.saveLockstyle(LockMode.PATTERN.mode);
                    showPatternSetting();
                }
                return;
            // Both branches set the switch from the outcome. On failure a switch that was on goes
            // off, so checkListener runs openDeviceAdmin(false), which removes the admin only if
            // it is active.
            case ACTIVATION_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    Log.i(TAG, "Administration enabled!");
                    sb_device_admin.setChecked(true);
                    rippleUnistall.setVisibility(View.VISIBLE);
                    tvDeviceAdmin.setText(R.string.uninstall_pro_enabled);
                } else {
                    Log.i(TAG, "Administration enable FAILED!");
                    sb_device_admin.setChecked(false);
                    rippleUnistall.setVisibility(View.GONE);
                    tvDeviceAdmin.setText(R.string.uninstall_pro_disabled);
                }
                return;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Puts the screen in PIN form: PIN reset texts, PIN mode label, pattern options hidden and the
     * PIN block shown. It only changes views; callers save the lock style themselves.
     */
    private void hidePatternSetting() {
        tvResetLockSubTitle.setText(R.string.change_pin_msg);
        tvModeName.setText(R.string.mode_pin_locked);
        tvResetLockTitle.setText(R.string.change_pin);
        linPattern.setVisibility(View.GONE);
        linPin.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing unless the admin is active. Otherwise the admin is removed, the switch and
     * labels are updated, and then the system uninstall screen is opened for this app's package.
     * Any exception along the way is caught and dropped.
     */
    private void unInstall() {
        try {
            if (mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver)) {

                mDevicePolicyManager.removeActiveAdmin(mDeviceAdminReceiver);
                rippleUnistall.setVisibility(View.GONE);
                tvDeviceAdmin.setText(R.string.uninstall_pro_disabled);
                // This runs checkListener with false, reaching openDeviceAdmin(false), which calls
                // removeActiveAdmin again only if the system still reports the admin as active.
                sb_device_admin.setChecked(false);
                Intent intent = new Intent(Intent.ACTION_DELETE);
                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The pattern-mode counterpart of hidePatternSetting; it also only changes views.
     */
    private void showPatternSetting() {
        linPattern.setVisibility(View.VISIBLE);
        tvResetLockTitle.setText(R.string.change_pattern);
        tvResetLockSubTitle.setText(R.string.change_pattern_msg);
        tvModeName.setText(R.string.mode_pattern_locked);
        linPin.setVisibility(View.GONE);
    }

    /**
     * Turning SD writing on finds the SD card parent path and tests it with checkFolder; on
     * success the flag is saved, otherwise the switch is turned off, which runs this method again
     * with false. Turning it off saves false and clears the stored storage URI. When checkFolder
     * opens the guide dialog it also returns false, so the switch is off while the user picks a
     * folder, and onActivityResultLollipop turns it back on.
     */
    private void showList(boolean isChecked) {
        if (isChecked) {
            path = StorageUtils.getInstance(getActivity()).getSDCardParentPath();
            Log.e("path", "" + path);
            if (path != null && checkFolder(new File(path), 4)) {
                tvSDEnable.setText(R.string.sd_card_write_enabled);
                // The switch is already on here, so its listener does not run again to save this.
                mPreference.setSdEnable(true);
                sb_sd_setting.setChecked(true);
            } else {
                tvSDEnable.setText(R.string.sd_card_write_disabled);
                sb_sd_setting.setChecked(false);

            }
        } else {
            tvSDEnable.setText(R.string.sd_card_write_disabled);
            mPreference.setSdEnable(false);
            StorageUtils.setStorageUri(getActivity(), null);
        }

    }

    /**
     * Returns whether writing under the folder can go ahead; code is passed to showGuideDialog and
     * later becomes the folder picker's request code.
     */
    private boolean checkFolder(final File folder, int code) {
        boolean shouldContinue = false;
        // On Android 5 an external SD folder must exist, be a directory and pass
        // isWritableNormalOrSaf. Only a failure of that last test opens the guide dialog, so a
        // missing folder returns false without any dialog.
        if (StorageUtils.SystemUtil.isAndroid5() && StorageUtils.getInstance(getActivity()).isOnExtSdCard(folder)) {
            if (!folder.exists() || !folder.isDirectory()) {
                shouldContinue = false;
            } else if (!StorageUtils.getInstance(getActivity()).isWritableNormalOrSaf(folder)) {
                showGuideDialog(code);
                shouldContinue = false;
            } else {
                shouldContinue = true;
            }
            return shouldContinue;

        }
        // On KitKat a folder on the external SD card is accepted as is
        if (StorageUtils.SystemUtil.isKitkat() && StorageUtils.getInstance(getActivity()).isOnExtSdCard(folder)) {
            shouldContinue = true;
            return shouldContinue;
        }
        // check if we yet have permission to write
        if (!StorageUtils.isWritable(new File(folder, "DummyFile"))) {
            shouldContinue = false;
            return shouldContinue;
        } else {
            shouldContinue = true;
        }
        return shouldContinue;
    }

    /**
     * Only code 4 shows a dialog; any other code returns with nothing shown. Authorize opens the
     * folder picker under the same code, and cancel just closes it, leaving the SD switch off.
     */
    private void showGuideDialog(final int code) {
        if (code == 4) {// approving write permission to
            // user
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
            mBuilder.setTitle(getString(R.string.action_note));
            mBuilder.setMessage(getString(R.string.sd_saf_message));
            mBuilder.setView(getActivity().getLayoutInflater().inflate(R.layout.layout_guide, null));
            mBuilder.setPositiveButton(getString(R.string.alert_authorize), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    triggerStorageAccessFramework(code);
                }
            });
            mBuilder.setNegativeButton(R.string.text_dialog_cancel, null);
            mBuilder.create().show();
        }
    }

    /**
     * Opens the system folder picker; its result arrives in onActivityResult under the same
     * request code.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void triggerStorageAccessFramework(int code) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, code);

    }


    /**
     * Accepts the picked folder only when the result is OK, its full path equals the path showList
     * found and it is then writable; otherwise the stored URI and flag are cleared and the switch
     * is turned off. On acceptance the URI is stored, the switch turned on and the read and write
     * grants made persistent.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void onActivityResultLollipop(int requestCode, int resultCode, Intent data) {

        if (requestCode == 4) {
            File treeFile = null;
            Uri treeUri = null;
            if (resultCode == Activity.RESULT_OK) {
                treeUri = data.getData();
                treeFile = new File(StorageUtils.getInstance(getActivity()).getFullPathFromTreeUri(treeUri));
                // The URI is stored before the writability test below; the failure branch clears
                // it again.
                StorageUtils.setStorageUri(getActivity(), treeUri.toString());
            }

            // If not confirmed SAF, or if still not writable, then revert
            // settings.

            boolean isDiffer = treeFile != null && treeFile.getAbsolutePath().equals(path) ? false : true;
            // isDiffer is true when no folder was returned or its absolute path differs from path;
            // picking any other folder, such as a subfolder of path, makes it true and the setting
            // is reverted.
            if (resultCode != Activity.RESULT_OK || isDiffer
                    || !StorageUtils.getInstance(getActivity()).isWritableNormalOrSaf(treeFile)) {

                // The switch is normally already off here, since showList turned it off when the
                // guide dialog opened, so this setChecked usually fires no listener.
                StorageUtils.setStorageUri(getActivity(), null);
                mPreference.setSdEnable(false);
                sb_sd_setting.setChecked(false);
                tvSDEnable.setText(R.string.sd_card_write_disabled);
                AppConsts.showSnackBarMessage(getActivity(), R.string.sd_card_write_disabled);
                return;
            }

            // After confirmation, update stored value of folder.
            // Persist access permissions.

            StorageUtils.setStorageUri(getActivity(), treeUri.toString());
            // Turning the switch on fires checkListener, which runs showList(true) and checks the
            // folder again with the new URI stored.
            sb_sd_setting.setChecked(true);
            mPreference.setSdEnable(true);
            tvSDEnable.setText(R.string.sd_card_write_enabled);
            AppConsts.showSnackBarMessage(getActivity(), R.string.sd_card_write_enabled);

            // Only the read and write grant bits from the result are kept, and
            // takePersistableUriPermission keeps that access after the app restarts.
            final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getActivity().getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

        }
    }

}
