/*
 * Hosts the screen for creating or resetting an app lock, picks its fragment from the launching
 * intent's extras, and ends with a result or a move to MainActivity. With no extras, a
 * StartFragment is shown. With extras, the toolbar is set up, "reset_lock" marks a reset flow and
 * "lock_mode" picks the pattern or PIN fragment. onLockCreated stores the chosen mode as the lock
 * style before leaving.
 */
package com.veltera.applock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.veltera.applock.common.SettingPreference;
import com.veltera.applock.fragments.StartFragment;
import com.veltera.applock.fragments.lock.SetPINLockFragment;
import com.veltera.applock.fragments.lock.SetPatternLockFragment;
import com.veltera.applock.swipeback.app.SwipeBackActivity;

public class SetLockActivity extends SwipeBackActivity {

    private boolean isForget = false;
    /**
     * The chosen lock mode. It stays 0 when there are no extras, so onLockCreated then saves 0.
     */
    int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_lock);

        // The extras are read and the toolbar set up on every creation; the fragment is added only
        // on the first, as after recreation the fragment manager restores the one it already holds.
        showFragment(savedInstanceState == null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        if (item.getItemId() == android.R.id.home) {

            finish();

            return handled;
        }

        handled = super.onOptionsItemSelected(item);

        return handled;

    }

    private void showFragment(boolean addFragment) {

        Bundle bundle = getIntent().getExtras();
        Fragment fragment = new StartFragment();

        Toolbar mToolbar;

        if (bundle != null) {


            // Read only when the key exists. A reset hides the up arrow and uses a reset title in
            // place of an empty one.
            if (bundle.containsKey("reset_lock"))
                isForget = getIntent().getBooleanExtra("reset_lock", false);


            mToolbar = (Toolbar) findViewById(R.id.tool_bar);


            setSupportActionBar(mToolbar);

            getSupportActionBar().setDisplayShowTitleEnabled(false);

            getSupportActionBar().setDisplayHomeAsUpEnabled(isForget ? false : true);

            // 0: pattern lock, 1: PIN lock
            type = bundle.getInt("lock_mode", 0);

            // Any mode other than 0 or 1 keeps the StartFragment chosen above.
            if (type == 0) {
                mToolbar.setTitle(isForget ? getResources().getString(R.string.reset_pattern) : "");

                fragment = new SetPatternLockFragment();



            } else if (type == 1) {

                mToolbar.setTitle(isForget ? getResources().getString(R.string.reset_pin) : "");
                fragment = new SetPINLockFragment();
            }


        }

        if (addFragment)
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }


    /**
     * When extras are present and this is not a reset, RESULT_OK goes back to the caller. A reset,
     * or a launch with no extras, opens MainActivity instead. Either way this activity finishes.
     */
    public void onLockCreated() {

        SettingPreference.getInstance(this).saveLockstyle(type);

        if (getIntent().getExtras() != null && !isForget) {
            setResult(RESULT_OK);
            finish();
        } else {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    public void onPinFailedToCreate() {

        // Reports RESULT_CANCELED to the starter and closes without saving a lock style.
        setResult(RESULT_CANCELED);
        finish();
    }
}
