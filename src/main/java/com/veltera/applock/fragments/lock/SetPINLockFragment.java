/*
 * Runs the two-step PIN setup screen. Each digit key appends to mPassword, and every change
 * redraws the four progress dots. The first four-digit entry is kept in enteredPin and the mode
 * moves to confirm. A matching second entry is saved through LockSettings and reported to the
 * activity; a different one shakes the dots and returns to the create mode. isAnimating blocks all
 * key input while the dots slide out and back in, and the end of the slide-out clears the buffer
 * and sets the title for the current mode.
 */
package com.veltera.applock.fragments.lock;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltera.applock.R;
import com.veltera.applock.SetLockActivity;
import com.veltera.applock.widget.PinButton;
import com.veltera.applock.widget.pattern.LockSettings;

public class SetPINLockFragment extends Fragment {

    /**
     * Host activity, cast in onCreateView; it must be set before initView runs, because initTheme
     * reads resources and colours through it.
     */
    private SetLockActivity activity;

    /**
     * Ordered so that the index equals the digit: initTheme labels btnIds[3], which is pin_btn3,
     * with "3".
     */
    private int[] btnIds = new int[]{
            R.id.pin_btn0, R.id.pin_btn1, R.id.pin_btn2, R.id.pin_btn3, R.id.pin_btn4, R.id.pin_btn5, R.id.pin_btn6,
            R.id.pin_btn7, R.id.pin_btn8, R.id.pin_btn9
    };


    private TextView topMessage;
    private ImageView mPinStep1;
    private ImageView mPinStep2;
    private ImageView mPinStep3;
    private ImageView mPinStep4;
    private View linPinGroup;


    /**
     * Digits typed in the current attempt. Keys append to it, delete trims it, and reset empties
     * it after each slide-out.
     */
    public StringBuilder mPassword = new StringBuilder();

    /**
     * Decides whether a full four-digit entry is recorded (create) or compared with enteredPin
     * (confirm).
     */
    private MODE currentMode = MODE.MODE_CREATE;
    /**
     * First PIN of the pair; null until four digits have been entered once.
     */
    private String enteredPin = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Throws ClassCastException if the host is not a SetLockActivity.
        activity = (SetLockActivity) getActivity();

        View v = inflater.inflate(R.layout.fragment_lock_pin, container, false);

        initView(v);

        return v;

    }

    private void initView(View v) {

        topMessage = v.findViewById(R.id.pinTvTitle);
        linPinGroup = v.findViewById(R.id.pin_step_group);

        mPinStep1 = v.findViewById(R.id.pin_step_1);
        mPinStep2 = v.findViewById(R.id.pin_step_2);
        mPinStep3 = v.findViewById(R.id.pin_step_3);
        mPinStep4 = v.findViewById(R.id.pin_step_4);

        initTheme(v);

        v.findViewById(R.id.pin_btn1).setOnClickListener(clickListener);
        v.findViewById(R.id.pin_btn2).setOnClickListener(clickListener);
        v.findViewById(R.id.pin_btn3).setOnClickListener(clickListener);
        v.findViewById(R.id.pin_btn4).setOnClickListener(clickListener);
        v.findViewById(R.id.pin_btn5).setOnClickListener(clickListener);
        v.findViewById(R.id.pin_btn6).setOnClickListener(clickListener);
        v.findViewById(R.id.pin_btn7).setOnClickListener(clickListener);
        v.findViewById(R.id.pin_btn8).setOnClickListener(clickListener);
        v.findViewById(R.id.pin_btn9).setOnClickListener(clickListener);
        v.findViewById(R.id.pin_btn0).setOnClickListener(clickListener);

        v.findViewById(R.id.pin_unlock_clean).setOnClickListener(clickListener);
        v.findViewById(R.id.pin_unlock_rtn).setOnClickListener(clickListener);

        // INVISIBLE keeps the key's space in the layout, so the grid does not shift.
        v.findViewById(R.id.pin_unlock_rtn).setVisibility(View.INVISIBLE);
    }

    private void initTheme(View v) {

        float textSize = activity.getResources().getDimension(R.dimen.pin_text_size);
        topMessage.setTextColor(ContextCompat.getColor(activity, R.color.pin_title_color));

        for (int i = 0; i < btnIds.length; i++) {
            Drawable pinDrawable = ContextCompat.getDrawable(activity, R.drawable.pin_lock_btn_bg);

            PinButton btn = v.findViewById(btnIds[i]);
            btn.setPinBackground(pinDrawable);
            // The label comes from the loop index, so it always matches the digit that onClick
            // appends for that id.
            btn.setText("" + i);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            btn.setTextColor(ContextCompat.getColor(activity, R.color.pin_text_color));
        }

        Drawable delBg = ContextCompat.getDrawable(activity, R.drawable.pin_lock_btn_bg);
        ((PinButton) v.findViewById(R.id.pin_unlock_clean)).setPinBackground(delBg);

        Drawable exitBg = ContextCompat.getDrawable(activity, R.drawable.pin_lock_btn_bg);
        ((PinButton) v.findViewById(R.id.pin_unlock_rtn)).setPinBackground(exitBg);


        Drawable del = ContextCompat.getDrawable(activity, R.drawable.pin_unlock_ic_clear);
        ((PinButton) v.findViewById(R.id.pin_unlock_clean)).setPinDrawable(del);

        Drawable exit = ContextCompat.getDrawable(activity, R.drawable.pin_unlock_ic_prev);
        ((PinButton) v.findViewById(R.id.pin_unlock_rtn)).setPinDrawable(exit);

    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Keys do nothing during the slide animations, so no digit can be added to a buffer
            // that onAnimEnd is about to clear.
            if (isAnimating) return;
            if (v.getId() == R.id.pin_unlock_clean) {
                // On an empty buffer nothing is deleted, but onPwdChange still runs and redraws
                // zero filled dots.
                if (mPassword.length() > 0) {
                    mPassword.delete(mPassword.length() - 1, mPassword.length());
                }
                onPwdChange(mPassword.toString());

            } else if (v.getId() == R.id.pin_unlock_rtn) {
                // The back key gives up on PIN creation and hands control back to the activity.
                activity.onPinFailedToCreate();
            } else {
                switch (v.getId()) {
                    case R.id.pin_btn1:
                        mPassword.append("1");
                        break;
                    case R.id.pin_btn2:
                        mPassword.append("2");
                        break;
                    case R.id.pin_btn3:
                        mPassword.append("3");
                        break;
                    case R.id.pin_btn4:
                        mPassword.append("4");
                        break;
                    case R.id.pin_btn5:
                        mPassword.append("5");
                        break;
                    case R.id.pin_btn6:
                        mPassword.append("6");
                        break;
                    case R.id.pin_btn7:
                        mPassword.append("7");
                        break;
                    case R.id.pin_btn8:
                        mPassword.append("8");
                        break;
                    case R.id.pin_btn9:
                        mPassword.append("9");
                        break;
                    case R.id.pin_btn0:
                        mPassword.append("0");
                        break;
                }
                onPwdChange(mPassword.toString());
            }
        }
    };


    /**
     * Only a length of exactly four triggers a check. For example, after "1","2","3","4" the
     * fourth dot fills and onPinLockInserted runs.
     */
    public void onPwdChange(String password) {
        onStepChange(password.length());
        if (password.length() == 4) {
            onPinLockInserted();
        }

    }

    /**
     * Entering 1234 and then 1234 saves the PIN and finishes. Entering 1234 and then 1243 resets
     * the mode to create, so after the shake the next four digits replace enteredPin.
     */
    private void onPinLockInserted() {

        if (currentMode == MODE.MODE_CREATE || enteredPin == null) {
            currentMode = MODE.MODE_CONFIRM;
            enteredPin = mPassword.toString();
            // Slides the dots out and back in; when the slide-out ends, the buffer is cleared and
            // the title changes to the confirm prompt.
            startAgainAnim(linPinGroup);
            return;
        }

        if (currentMode == MODE.MODE_CONFIRM && enteredPin != null) {
            final String passLock = mPassword.toString();

            if (passLock.equals(enteredPin)) {
                LockSettings.LockSecurity.setPin(activity, passLock);
                activity.onLockCreated();
            } else {
                // enteredPin is not cleared, but the create mode makes the next full entry
                // overwrite it.
                currentMode = MODE.MODE_CREATE;
                shakeView(linPinGroup);

            }

        }

    }

    /**
     * Moves the view 5 px along x; CycleInterpolator(5) makes it swing back and forth five times
     * within 400 ms. The slide started when it ends clears the wrong entry.
     */
    private void shakeView(View v) {

        TranslateAnimation shake = new TranslateAnimation(0, 5, 0, 0);
        shake.setInterpolator(new CycleInterpolator(5));
        shake.setDuration(400);

        shake.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                startAgainAnim(linPinGroup);
            }
        });
        v.startAnimation(shake);
    }

    /**
     * Clears all four dots, then fills the first stepCount. A value of 0, or one above 4, leaves
     * every dot empty.
     */
    public void onStepChange(int stepCount) {

        mPinStep1.setImageResource(R.drawable.white_pin_ic_normal);
        mPinStep2.setImageResource(R.drawable.white_pin_ic_normal);
        mPinStep3.setImageResource(R.drawable.white_pin_ic_normal);
        mPinStep4.setImageResource(R.drawable.white_pin_ic_normal);
        switch (stepCount) {
            case 1:
                mPinStep1.setImageResource(R.drawable.w_pin_ic_press);
                break;
            case 2:
                mPinStep1.setImageResource(R.drawable.w_pin_ic_press);
                mPinStep2.setImageResource(R.drawable.w_pin_ic_press);
                break;
            case 3:
                mPinStep1.setImageResource(R.drawable.w_pin_ic_press);
                mPinStep2.setImageResource(R.drawable.w_pin_ic_press);
                mPinStep3.setImageResource(R.drawable.w_pin_ic_press);
                break;
            case 4:
                mPinStep1.setImageResource(R.drawable.w_pin_ic_press);
                mPinStep2.setImageResource(R.drawable.w_pin_ic_press);
                mPinStep3.setImageResource(R.drawable.w_pin_ic_press);
                mPinStep4.setImageResource(R.drawable.w_pin_ic_press);
                break;
        }

    }


    /**
     * Set at the start of the slide-out and cleared only when the slide-in ends.
     */
    boolean isAnimating = false;

    private void reset() {
        onStepChange(0);
        mPassword.delete(0, mPassword.length());
    }

    /**
     * Runs when the slide-out ends. currentMode has already been changed by onPinLockInserted, so
     * the title shows the next step.
     */
    private void onAnimEnd() {
        reset();
        topMessage.setText(getTitleForMode(currentMode));

    }

    /**
     * Create mode asks for the first PIN; confirm mode asks for the PIN again.
     */
    private String getTitleForMode(MODE mode){
        return mode == MODE.MODE_CREATE?
                getActivity().getResources().getString(R.string.select_first_pin):
                getActivity().getResources().getString(R.string.confirm_pin);
    }

    /**
     * Slides the dots out, then back in. isAnimating stays true across both animations so input is
     * blocked until the view has returned.
     */
    private void startAgainAnim(final View view) {

        isAnimating = true;
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.set_pin_right_out);
        Animation.AnimationListener animationListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Both calls run in the same callback, so the slide-in starts on a view that
                // already shows empty dots and the new title.
                startEndAnim(view);
                onAnimEnd();

            }
        };

        animation.setAnimationListener(animationListener);
        view.startAnimation(animation);
    }

    private void startEndAnim(View view) {

        Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.set_pin_in_anim);
        Animation.AnimationListener animationListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The only place isAnimating is cleared, which unblocks the keys.
                isAnimating = false;
            }
        };
        animation.setAnimationListener(animationListener);
        view.startAnimation(animation);
    }


    /**
     * Two steps of PIN setup: record the first entry, then confirm it.
     */
    enum MODE {
        MODE_CREATE,
        MODE_CONFIRM;
    }

}
