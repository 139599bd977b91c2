/*
 * Verifies a drawn unlock pattern on the lock screen and reports the outcome to
 * LockScreenActivity. onCreateView picks the layout by whether the theme is external, creates the
 * encrypter through reflection and then themes and wires the pattern view. A finished pattern goes
 * to doComparePattern, which loads the stored pattern in a LoadingDialog and matches it by
 * decrypting or by SHA-1 text; a miss shows the wrong state, counts a retry and posts
 * mLockPatternViewReloader to clear the view a second later, until the fifth miss calls onFailted.
 */
package com.veltera.applock.fragments.lock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltera.applock.LockScreenActivity;
import com.veltera.applock.R;
import com.veltera.applock.common.SettingPreference;
import com.veltera.applock.common.ThemeResourceUtils;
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

import java.util.Arrays;
import java.util.List;

public class PatternLockFragment extends Fragment{
	Activity activity;
    private IEncrypter mEncrypter;
    private BaseLockPatternView mLockPatternView;
    private TextView mTextInfo;
    private int mRetryCount=0;
    /**
     * Compared with >=, so the fifth wrong pattern calls onFailted and the first four show the
     * wrong state.
     */
    private static final int mMaxRetries=5;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
    	activity = getActivity();
    	int resId = R.layout.fragment_lock_verify_pattern2;
    	// External themes use fragment_lock_verify_pattern; otherwise the ...pattern2 layout is
    	// inflated.
    	if (ThemeResourceUtils.getInstance(activity).isExternalTheme()) {
    		resId = R.layout.fragment_lock_verify_pattern;
		}
    	View view = inflater.inflate(resId, container, false);
    	initSettings();
    	initContentView(view);
    	return view;
    }
    
    private void initSettings() {
        try {
            // Any failure to load or construct LPEncrypter is rethrown as
            // InvalidEncrypterException, so onCreateView stops before the view is wired.
            mEncrypter = (IEncrypter) Class.forName(new String(LPEncrypter.class.getName()), false, activity.getClassLoader()).newInstance();
        } catch (Throwable t) {
            throw new InvalidEncrypterException();
        }

    }
    
    @SuppressLint("NewApi")
	private void initContentView(View view) {
        // Alter the dialog size for large screens
        UI.adjustDialogSizeForLargeScreens(activity.getWindow());  
        mTextInfo = (TextView) view.findViewById(R.id.textview_info);
        mLockPatternView = (BaseLockPatternView) view.findViewById(R.id.view_lock_pattern);
        // These read what the just-inflated views already hold, so a pattern and mode are restored
        // only if the view starts with both, and an empty info text is replaced by the draw
        // prompt.
        CharSequence errorInfo = (mTextInfo != null) ? mTextInfo.getText(): null;
        DisplayMode lastDisplayMode = (mLockPatternView != null) ? mLockPatternView.getDisplayMode(): null;
        List<Cell> lastPattern = (mLockPatternView != null) ? mLockPatternView.getPattern() : null;

        final Configuration configuration = getResources().getConfiguration();
        // Only large and extra-large screens resize the pattern view to the square
        // lockpatternview_size; other sizes keep the layout's size.
        int screenSize = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE: {
                int size = getResources().getDimensionPixelSize(R.dimen.lockpatternview_size);
                ViewGroup.LayoutParams lp = mLockPatternView.getLayoutParams();
                lp.width = size;
                lp.height = size;
                mLockPatternView.setLayoutParams(lp);
            } break;
        }
        
        // Haptic feedback and stealth mode, where the drawn path is hidden, come from the user's
        // settings.
        mLockPatternView.setTactileFeedbackEnabled(SettingPreference.getInstance(activity).isHepticEbabled());
        mLockPatternView.setInStealthMode(SettingPreference.getInstance(activity).isPatternHidden());
        mLockPatternView.setOnPatternListener(mLockPatternViewListener);

        if (lastPattern != null && lastDisplayMode != null) {
            mLockPatternView.setPattern(lastDisplayMode, lastPattern);
        }

        if (TextUtils.isEmpty(errorInfo)) {
            mTextInfo.setText(R.string.msg_draw_pattern_to_unlock);
        } else {
            mTextInfo.setText(errorInfo);
        }

        Drawable d = ThemeResourceUtils.getInstance(activity).getDrawable(R.drawable.pattern_backgound_board);
        View linLayout = view.findViewById(R.id.relBG);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	linLayout.setBackground(d);
		}else{
			linLayout.setBackgroundDrawable(d);
		}
        // Title color
		int titleColor=ThemeResourceUtils.getInstance(activity).getColor(R.color.pattern_title_color);
		mTextInfo.setTextColor(titleColor);
		Typeface typeface=ThemeResourceUtils.getInstance(activity).getThemeTypeFace();
		if (typeface!=null) {
			mTextInfo.setTypeface(typeface);
		}
    }
    
    private final BaseLockPatternView.OnPatternListener mLockPatternViewListener=new BaseLockPatternView.OnPatternListener() {

        // Starting a new pattern cancels a pending reload, so the clear posted after a miss cannot
        // wipe the new drawing.
        @Override
        public void onPatternStart() {
            mLockPatternView.removeCallbacks(mLockPatternViewReloader);
            mLockPatternView.setDisplayMode(DisplayMode.Correct);
            mTextInfo.setText(R.string.msg_draw_pattern_to_unlock);
        }

        @Override
        public void onPatternCleared() {
            mLockPatternView.removeCallbacks(mLockPatternViewReloader);
            mLockPatternView.setDisplayMode(DisplayMode.Correct);
            mTextInfo.setText(R.string.msg_draw_pattern_to_unlock);
        }

        @Override
        public void onPatternCellAdded(List<Cell> pattern) {

        }

        @Override
        public void onPatternDetected(List<Cell> pattern) {
            doComparePattern(pattern);
        }
    };
    
    /**
     * Posted one second after a miss; it clears the drawn pattern and runs the same reset as
     * onPatternCleared.
     */
    private final Runnable mLockPatternViewReloader = new Runnable() {

        @Override
        public void run() {
            mLockPatternView.clearPattern();
            mLockPatternViewListener.onPatternCleared();
        }
    };

    private void doComparePattern(final List<Cell> pattern) {
        // A null pattern is ignored and leaves the info text as it was.
        if (pattern != null) {

            mTextInfo.setText(R.string.msg_checking_unlock_pattern);

            LoadingDialog<Void, Void, Boolean> loadingDialog = new LoadingDialog<Void, Void, Boolean>(activity, false) {
                protected Boolean doInBackground(Void... params) {
                    // With no stored pattern the check returns false, which counts as a miss.
                    char[] lockPattern = LockSettings.LockSecurity.getPattern(activity);
                    if (lockPattern != null) {
                        if (mEncrypter != null) {
                            List<Cell> decryptedPattern = mEncrypter.decrypt(activity, lockPattern);

                            // List equality compares cell by cell in order, so the same cells
                            // drawn in another order do not match.
                            if (pattern.equals(decryptedPattern)) {
                                return true;
                            }
                        } else {
                            // Without an encrypter the stored chars are compared with the
                            // characters of the string LockPatternUtils.patternToSha1 builds from
                            // the entered pattern.
                            char[] enteredPattern = LockPatternUtils.patternToSha1(pattern).toCharArray();
                            if (Arrays.equals(lockPattern, enteredPattern)) {
                                return true;
                            }
                        }
                    }

                    return false;
                }

                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // The outcome is applied in onPostExecute, where the activity and the pattern
                    // view are updated.
                    if (result) {
                        ((LockScreenActivity)activity).onSuccess();
                    } else {
                        mRetryCount++;
                        if (mRetryCount >= mMaxRetries) {
                            ((LockScreenActivity)activity).onFailted();
                        } else {
                            mLockPatternView.setDisplayMode(DisplayMode.Wrong);
                            mTextInfo.setText(R.string.msg_try_again);
                            // Keeps the wrong state visible for 1000 ms before the reloader clears
                            // it.
                            mLockPatternView.postDelayed(mLockPatternViewReloader, 1000);
                        }
                    }
                }
            };
            loadingDialog.execute();
        }
    }
}
