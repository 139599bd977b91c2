/*
 * Lets the user try out a fake cover before choosing it: the type from EXTRA_FC_TYPE picks either
 * an imitation system error dialog (type 1) or a fingerprint-style image (any other value). In
 * both modes a plain tap only arms the shared isClicked flag, and a long press after it confirms
 * by vibrating and calling onSuccess. onSuccess stores the type in SettingPreference and returns
 * RESULT_OK; the save button calls it directly. Leaving any other way finishes without setting a
 * result, so the caller gets RESULT_CANCELED.
 */
package com.veltera.applock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltera.applock.common.SettingPreference;

public class FakeLockActivity extends AppCompatActivity {
    public static final String EXTRA_FC_TYPE = "fc_type";
    private View relBottom;
    private View relFinger;
    private Button btnSave;
    private ImageView imgFinger;

    /**
     * Stays 0 when the intent has no extras at all, which leads to the fingerprint branch; with
     * extras but no EXTRA_FC_TYPE key, getIntExtra yields 1 and the dialog is shown.
     */
    private int type = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fake_cover);
        
        Toolbar mToolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(mToolbar);

        
        
        if (getIntent().getExtras() != null) {
            type = getIntent().getIntExtra(EXTRA_FC_TYPE, 1);
        }

        this.relBottom = findViewById(R.id.fc_rel_bottom);
        this.relFinger = findViewById(R.id.fc_rel_finger);
        this.btnSave = (Button) findViewById(R.id.btn_fc_done);
        this.imgFinger = (ImageView) findViewById(R.id.img_finger);

        // The bottom bar starts hidden in both modes.
        relBottom.setVisibility(View.GONE);
        if (type == 1) {
            TextView mTfFCTip = (TextView) findViewById(R.id.fc_tv_disg_tip);
            mTfFCTip.setText(R.string.fake1_text_help);
            relFinger.setVisibility(View.GONE);
            showFCAlert();
        } else {
            // Only fingerprint mode gets the toolbar's up arrow; in dialog mode, dismissing the
            // dialog closes the screen.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            TextView mTfFCTip = (TextView) findViewById(R.id.fc_tv_disg_tip);
            mTfFCTip.setText(R.string.fake2_text_help);
            relFinger.setVisibility(View.VISIBLE);
            onFingerProcess();
        }

        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onSuccess();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Looks up a string by name in the platform's own resources and formats name into it. When the
     * lookup returns 0 or throws, the app's lock_app_fc_messsage is formatted with the same name
     * instead.
     */
    private String getAndroidString(String stringName, String name) {
        String mReturnVal = "";
        try {
            int resId = Resources.getSystem().getIdentifier(stringName, "string", "android");
            if (resId == 0) {
                mReturnVal = getResources().getString(R.string.lock_app_fc_messsage, name);
            } else {
                mReturnVal = Resources.getSystem().getString(resId, name);
            }
        } catch (Exception e) {
            mReturnVal = getResources().getString(R.string.lock_app_fc_messsage, name);
        }

        return mReturnVal;
    }

    /**
     * Same lookup for the platform string force_close, used as the button label, falling back to
     * text_dialog_ok; no format argument is passed here.
     */
    private String getFCString() {
        String mReturnVal = "";
        try {
            int resId = Resources.getSystem().getIdentifier("force_close", "string", "android");
            if (resId == 0) {
                mReturnVal = getResources().getString(R.string.text_dialog_ok);
            } else {
                mReturnVal = Resources.getSystem().getString(resId);
            }
        } catch (Exception e) {
            mReturnVal = getResources().getString(R.string.text_dialog_ok);
        }
        return mReturnVal;
    }

    /**
     * Shared by the dialog button and the fingerprint image: a tap sets it, and a long press
     * checks and clears it, so a long press confirms only after an earlier tap.
     */
    boolean isClicked = false;

    private void showFCAlert() {

        ContextThemeWrapper dialogContext = new ContextThemeWrapper(this, android.R.style.Theme_Dialog);
        // The plain dialog theme is replaced by the device-default dialog theme on Ice Cream
        // Sandwich and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            dialogContext = new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog);
        }

        AlertDialog.Builder alBuilder = new AlertDialog.Builder(dialogContext);

        final String app_name = "AppLock";
        alBuilder.setMessage(getAndroidString("aerr_application", app_name));

        final AlertDialog alert = alBuilder.create();

        // Clearing the dim flag leaves the screen behind the dialog undimmed.
        alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Back still cancels the dialog, but touches outside it do not.
        alert.setCancelable(true);
        alert.setCanceledOnTouchOutside(false);
        alert.setButton(DialogInterface.BUTTON_POSITIVE, getFCString(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The button's own listeners are replaced here: a tap only arms isClicked, and a
                // long press confirms only when the flag is armed.
                Button butn = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                butn.setLongClickable(true);
                butn.setClickable(false);
                butn.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (isClicked) {
                            vibrate();
                            isClicked = false;
                            alert.dismiss();
                            onSuccess();
                            return true;
                        }
                        return false;
                    }
                });

                butn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        isClicked = true;
                    }
                });

            }
        });

        // Every dismissal finishes the activity, whether it comes from a back press or the
        // confirming long press; only the long-press path sets RESULT_OK through onSuccess.
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        alert.show();

    }

    private void onFingerProcess() {
        // Same tap-then-long-press rule as the dialog button, applied here to the fingerprint
        // image.
        imgFinger.setLongClickable(true);
        imgFinger.setClickable(false);
        imgFinger.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (isClicked) {
                    isClicked = false;
                    vibrate();
                    onSuccess();
                    return true;
                }
                return false;
            }
        });

        imgFinger.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isClicked = true;
            }
        });
    }

    private void onSuccess() {
        // Persists the chosen type first, then reports RESULT_OK and closes.
        SettingPreference.getInstance(FakeLockActivity.this).setFakeType(type);
        setResult(RESULT_OK);
        finish();
    }

    private void vibrate() {
        Vibrator mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // A 100 ms buzz marks the confirming long press.
        mVibrator.vibrate(100);
    }
}
