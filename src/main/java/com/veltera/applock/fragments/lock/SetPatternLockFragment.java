/*
 * Runs the two-step pattern setup screen. A drawing with fewer than four cells is marked wrong and
 * cleared after one second. In the continue step, a valid drawing is encoded by a LoadingDialog
 * task (through the encrypter, or as a SHA-1 string) and kept in savedPattern, and the button is
 * enabled. Pressing it moves mBtnOkCmd to DONE and clears the view. The redrawn pattern is then
 * compared with savedPattern in the background; on a match, the confirm button stores savedPattern
 * through LockSettings and notifies the activity. The pattern listener, the reload runnable and
 * the button listener all read and change mBtnOkCmd and savedPattern.
 */
package com.veltera.applock.fragments.lock;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.veltera.applock.R;
import com.veltera.applock.SetLockActivity;
import com.veltera.applock.common.SettingPreference;
import com.veltera.applock.widget.pattern.BaseLockPatternView;
import com.veltera.applock.widget.pattern.BaseLockPatternView.Cell;
import com.veltera.applock.widget.pattern.BaseLockPatternView.DisplayMode;
import com.veltera.applock.widget.pattern.IEncrypter;
import com.veltera.applock.widget.pattern.InvalidEncrypterException;
import com.veltera.applock.widget.pattern.LPEncrypter;
import com.veltera.applock.widget.pattern.LoadingDialog;
import com.veltera.applock.widget.pattern.LockPatternUtils;
import com.veltera.applock.widget.pattern.LockSettings;
import com.veltera.applock.widget.pattern.UI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SetPatternLockFragment extends Fragment {

    /**
     * Delay before a wrong or too short pattern is cleared from the view.
     */
    private static final long DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW = 1000L;
    private TextView mTextInfo;
    private BaseLockPatternView mLockPatternView;
    private View mFooter;
    private Button mBtnConfirm;

    private ButtonOkCommand mBtnOkCmd;
    private IEncrypter mEncrypter;
    /**
     * Encoded first drawing, either encrypter output or the characters of a SHA-1 string. It is
     * null in the continue step until a valid drawing has been recorded.
     */
    private char[] savedPattern = null;
    private SetLockActivity activity;
    /**
     * True only for instances made by getInstance; such instances play the sample pattern once
     * their view exists.
     */
    boolean isFirst =false;

    public static SetPatternLockFragment getInstance() {

        SetPatternLockFragment fragment = new SetPatternLockFragment();
        fragment.isFirst = true;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Must come before initSettings, which loads the encrypter through this activity's class
        // loader.
        activity = (SetLockActivity) getActivity();

        View rootView = inflater.inflate(R.layout.fragment_lock_set_pattern, container, false);
        initSettings();
        initContentView(rootView);

        return rootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isFirst)
            animate();
    }

    /**
     * Number of minimum dots to form a valid pattern.
     */
    private int mMinWiredDots = 4;


    private enum ButtonOkCommand {
        CONTINUE, FORGOT_PATTERN, DONE
    }

    /**
     * Loads LPEncrypter by name through the activity's class loader and builds it with its
     * no-argument constructor. Any failure is rethrown as InvalidEncrypterException, so the view
     * is not built without an encrypter.
     */
    private void initSettings() {
        try {
            mEncrypter = (IEncrypter) Class.forName(
                    new String(LPEncrypter.class.getName()), false,
                    activity.getClassLoader()).newInstance();
        } catch (Throwable t) {
            throw new InvalidEncrypterException();
        }
    }

    private void initContentView(View v) {

        UI.adjustDialogSizeForLargeScreens(activity.getWindow());

        mTextInfo = (TextView) v.findViewById(R.id.textview_info);
        mLockPatternView = (BaseLockPatternView) v
                .findViewById(R.id.view_lock_pattern);

        mLockPatternView.setVisibility(View.VISIBLE);

        mFooter = v.findViewById(R.id.viewgroup_footer);
        v.findViewById(R.id.btnHelp).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                animate();
            }
        });


        mBtnConfirm = (Button) v.findViewById(R.id.button_confirm);

        CharSequence infoText = (mTextInfo != null) ? mTextInfo.getText()
                : null;
        DisplayMode lastDisplayMode = (mLockPatternView != null) ? mLockPatternView
                .getDisplayMode() : null;
        List<Cell> lastPattern = (mLockPatternView != null) ? mLockPatternView
                .getPattern() : null;

        // Only large and xlarge screens resize the pattern view, to a square lockpatternview_size
        // pixels wide; other sizes keep the layout's parameters.
        switch (this.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE: {
                int size = this.getResources().getDimensionPixelSize(
                        R.dimen.lockpatternview_size);
                ViewGroup.LayoutParams lp = mLockPatternView.getLayoutParams();
                lp.width = size;
                lp.height = size;
                mLockPatternView.setLayoutParams(lp);
            }
        }

        mLockPatternView.setTactileFeedbackEnabled(SettingPreference
                .getInstance(activity).isHepticEbabled());
        mLockPatternView.setInStealthMode(false);
        mLockPatternView.setOnPatternListener(mLockPatternViewListener);
        if (lastPattern != null && lastDisplayMode != null)
            mLockPatternView.setPattern(lastDisplayMode, lastPattern);

        mBtnConfirm.setOnClickListener(mBtnConfirmOnClickListener);


        mFooter.setVisibility(View.VISIBLE);

        if (infoText != null)
            mTextInfo.setText(infoText);
        else
            mTextInfo.setText(R.string.msg_draw_an_unlock_pattern);

        // The field belongs to the fragment instance, so a recreated view keeps the current step.
        // FORGOT_PATTERN has no case, and the layout's button text stays unchanged for it.
        if (mBtnOkCmd == null)
            mBtnOkCmd = ButtonOkCommand.CONTINUE;
        switch (mBtnOkCmd) {
            case CONTINUE:
                mBtnConfirm.setText(R.string.cmd_continue);
                break;
            case DONE:
                mBtnConfirm.setText(R.string.cmd_confirm);
                break;
        }
        Boolean enabled = (mBtnConfirm != null) ? mBtnConfirm.isEnabled() : null;
        if (enabled != null)
            mBtnConfirm.setEnabled(enabled);



    }


    /**
     * The pattern listener that responds according to a user choosing a new
     * lock pattern.
     */
    private final BaseLockPatternView.OnPatternListener mLockPatternViewListener = new BaseLockPatternView.OnPatternListener() {
        // Cancels any pending delayed clear so it cannot wipe the new drawing. In the continue
        // step it also drops the earlier recording, so each drawing there is recorded afresh.
        @Override
        public void onPatternStart() {
            mLockPatternView.removeCallbacks(mLockPatternViewReloader);
            mLockPatternView
                    .setDisplayMode(BaseLockPatternView.DisplayMode.Correct);
            mTextInfo
                    .setText(R.string.msg_release_finger_when_done);
            mBtnConfirm.setEnabled(false);

            if (mBtnOkCmd == ButtonOkCommand.CONTINUE)
                savedPattern = null;
        }

        @Override
        public void onPatternDetected(List<Cell> pattern) {
            doCheckAndCreatePattern(pattern);
        }

        // The prompt depends on the step: draw a new pattern in the continue step, redraw to
        // confirm in the done step.
        @Override
        public void onPatternCleared() {
            mLockPatternView.removeCallbacks(mLockPatternViewReloader);
            mLockPatternView
                    .setDisplayMode(BaseLockPatternView.DisplayMode.Correct);
            mBtnConfirm.setEnabled(false);

            if (mBtnOkCmd == ButtonOkCommand.CONTINUE) {
                savedPattern = null;
                mTextInfo.setText(R.string.msg_draw_an_unlock_pattern);
            } else
                mTextInfo.setText(R.string.msg_redraw_pattern_to_confirm);

        }

        @Override
        public void onPatternCellAdded(List<Cell> pattern) {
        }
    };

    /**
     * Posted with a one-second delay after a wrong or short drawing; it clears the view and then
     * calls onPatternCleared to reset the prompt and disable the button.
     */
    private final Runnable mLockPatternViewReloader = new Runnable() {
        @Override
        public void run() {
            mLockPatternView.clearPattern();
            mLockPatternViewListener.onPatternCleared();
        }
    };


    /**
     * The click listener of the confirm button. In the continue step it
     * switches to the confirm step and clears the view; in the confirm step it
     * saves the recorded pattern and reports the new lock.
     */
    private final View.OnClickListener mBtnConfirmOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // savedPattern stays set here, so the next valid drawing is compared with it instead
            // of being recorded.
            if (mBtnOkCmd == ButtonOkCommand.CONTINUE) {
                mBtnOkCmd = ButtonOkCommand.DONE;
                mLockPatternView.clearPattern();

                mTextInfo.setText(R.string.msg_redraw_pattern_to_confirm);

                mBtnConfirm.setText(R.string.cmd_confirm);
                mBtnConfirm.setEnabled(false);
            } else if (savedPattern != null) {
                LockSettings.LockSecurity.setPattern(activity, savedPattern);
                activity.onLockCreated();

            }
        }
    };


    /**
     * Animates a sample pattern on the lock pattern view.
     */

    protected void animate() {
        // Draws a random four-cell pattern in Animate mode as a demonstration. The help button
        // calls this too.
        final ArrayList<Cell> pattern = LockPatternUtils
                .genCaptchaPattern(4);
        mLockPatternView.setPattern(DisplayMode.Animate, pattern);
    }

    /**
     * Check and store the pattern.
     *
     * @param pattern
     */
    private void doCheckAndCreatePattern(final List<Cell> pattern) {
        // For example, a three-cell drawing is under the minimum of 4, so it turns red and is
        // cleared 1000 ms later.
        if (pattern.size() < mMinWiredDots) {
            mLockPatternView
                    .setDisplayMode(BaseLockPatternView.DisplayMode.Wrong);
            mTextInfo.setText(R.string.apmsg_connect_4_dots);
            mLockPatternView.postDelayed(mLockPatternViewReloader,
                    DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW);
        } else if (savedPattern != null) {
            // compare the redrawn pattern with the recorded one
            new LoadingDialog<Void, Void, Boolean>(activity, false) {
                @Override
                protected Boolean doInBackground(Void... params) {
                    // With an encrypter, savedPattern is decrypted back to cells and compared with
                    // the drawing as a list. Without one, the drawing's SHA-1 characters are
                    // compared with savedPattern.
                    return (mEncrypter != null) ? pattern
                            .equals(mEncrypter.decrypt(activity,
                                    savedPattern)) : Arrays.equals(
                            savedPattern, LockPatternUtils
                                    .patternToSha1(pattern).toCharArray());
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // On a mismatch the view turns red and clears after one second, and the step
                    // stays DONE, so the user can try again against the same savedPattern.
                    if (result) {
                        mTextInfo.setText(R.string.msg_your_new_unlock_pattern);
                        mBtnConfirm.setEnabled(true);
                    } else {
                        mTextInfo
                                .setText(R.string.msg_redraw_pattern_to_confirm);
                        mBtnConfirm.setEnabled(false);
                        mLockPatternView
                                .setDisplayMode(BaseLockPatternView.DisplayMode.Wrong);
                        mLockPatternView.postDelayed(mLockPatternViewReloader,
                                DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW);
                    }
                }

            }.execute();

        } else { // savedPattern = null and pattern.size() >=
            // mMinWiredDots
            new LoadingDialog<Void, Void, char[]>(activity, false) {
                @Override
                protected char[] doInBackground(Void... params) {
                    // Runs in the background; the same encoding choice is used when confirming, so
                    // the two drawings are compared in the same form.
                    return (mEncrypter != null) ? mEncrypter.encrypt(activity, pattern) : LockPatternUtils.patternToSha1(pattern).toCharArray();
                }

                @Override
                protected void onPostExecute(char[] result) {
                    super.onPostExecute(result);
                    // Set on the main thread after the task finishes; only then can the button
                    // advance to the confirm step.
                    savedPattern = result;
                    mTextInfo.setText(R.string.msg_pattern_recorded);
                    mBtnConfirm.setEnabled(true);
                }

            }.execute();

        }
    }



}
