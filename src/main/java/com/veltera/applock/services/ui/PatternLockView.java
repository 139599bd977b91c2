/*
 * Shows a pattern grid and checks the drawn pattern against the stored one. onCreateView picks a
 * layout for the theme, loads the encrypter by reflection, then binds the views and the pattern
 * listener. A finished drawing goes to doComparePattern, which checks it off the UI thread and
 * then reports success to the handler, or marks the pattern wrong and clears it after a second.
 * The fifth miss calls onFailted. The delayed reloader and the start and clear callbacks share the
 * grid, so those callbacks cancel any pending reload.
 */
package com.veltera.applock.services.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

import java.util.Arrays;
import java.util.List;

public class PatternLockView  {

    private BaseLockPatternView mLockPatternView;
    private TextView mTextInfo;
    private MainLockViewHandler lockViewHandler;
    private int mRetryCount = 0;
    /**
     * Compared with ">=", so the fifth wrong pattern ends the attempt.
     */
    private final static int mMaxRetries = 5;

    private Context mContext;
    private IEncrypter mEncrypter;

    private final BaseLockPatternView.OnPatternListener mLockPatternViewListener = new BaseLockPatternView.OnPatternListener() {

        @Override
        public void onPatternStart() {
            // Cancels a pending delayed clear so a new drawing begun within the one-second error
            // display is not wiped mid-stroke.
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
        public void onPatternCellAdded(List<Cell> pattern) { }

        @Override
        public void onPatternDetected(List<Cell> pattern) {
            doComparePattern(pattern);
        }
    };

    public PatternLockView(Context context, MainLockViewHandler handler) {
        this.lockViewHandler = handler;
        this.mContext = context;
    }

    public View onCreateView() {
        // External themes get fragment_lock_verify_pattern; the built-in look uses the "2" layout.
        int layout = R.layout.fragment_lock_verify_pattern2;
        if(ThemeResourceUtils.getInstance(mContext).isExternalTheme())
        {
        	layout = R.layout.fragment_lock_verify_pattern;
        } 
        
        View v = View.inflate(mContext, layout,null);
        // Must run before any drawing is checked, since doComparePattern reads mEncrypter.
        initSettings();
        initContentView(v);
        return v;
    }

    private void initSettings() {
        try {
            // Loads the encrypter class through the context's class loader; any failure, including
            // a class that is not an IEncrypter, becomes InvalidEncrypterException.
            Class<?> c = Class.forName(new String(LPEncrypter.class.getName()), false, mContext.getClassLoader());
            mEncrypter = (IEncrypter) c.newInstance();
        } catch (Throwable e) {
            throw new InvalidEncrypterException();
        }
    }

    @SuppressLint("NewApi")
	private void initContentView(View v) {
        mTextInfo = (TextView) v.findViewById(R.id.textview_info);
        mLockPatternView = (BaseLockPatternView) v.findViewById(R.id.view_lock_pattern);

        // Reads text, mode and pattern from the views just inflated, so a previous drawing and
        // message are restored only if the layout or view already holds them.
        CharSequence infoText = mTextInfo != null ? mTextInfo.getText() : null;
        DisplayMode lastDisplayMode = mLockPatternView != null ? mLockPatternView.getDisplayMode() : null;
        List<Cell> lastPattern = mLockPatternView != null ? mLockPatternView.getPattern() : null;


        // Fix lockpatternview size when screenSize = (large | xlarge)
        switch (mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE: {
                int size = mContext.getResources().getDimensionPixelSize(R.dimen.lockpatternview_size);
                ViewGroup.LayoutParams lp = mLockPatternView.getLayoutParams();
                lp.width = size;
                lp.height = size;
                mLockPatternView.setLayoutParams(lp);
                break;
            }
        }
        mLockPatternView.setTactileFeedbackEnabled(SettingPreference.getInstance(mContext).isHepticEbabled());
        mLockPatternView.setInStealthMode(SettingPreference.getInstance(mContext).isPatternHidden());
        mLockPatternView.setOnPatternListener(mLockPatternViewListener);
        //如果绘制轨迹有效
        if (lastPattern != null && lastDisplayMode != null) {
            mLockPatternView.setPattern(lastDisplayMode, lastPattern);
        }

        // An empty info text falls back to the draw-to-unlock prompt.
        if (TextUtils.isEmpty(infoText)) {
            mTextInfo.setText(R.string.msg_draw_pattern_to_unlock);
        } else {
            mTextInfo.setText(infoText);
        }
        Drawable d = ThemeResourceUtils.getInstance(mContext).getDrawable(R.drawable.pattern_backgound_board);
    	View bgView = v.findViewById(R.id.relBG);
        // setBackground exists only from Jelly Bean, so older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	bgView.setBackground(d); 
        } else {
        	bgView.setBackgroundDrawable(d);
        }
    	
        int color = ThemeResourceUtils.getInstance(mContext).getColor(R.color.pattern_title_color);
        mTextInfo.setTextColor(color);
        
        Typeface tf = ThemeResourceUtils.getInstance(mContext).getThemeTypeFace();
		if(tf!=null)
		{
			mTextInfo.setTypeface(tf);
		}
    }

    private void doComparePattern(final List<Cell> pattern) {
        if (pattern != null) {
            mTextInfo.setText(R.string.msg_checking_unlock_pattern);
            // The stored pattern is read and compared in doInBackground, and onPostExecute reports
            // the result.
            new LoadingDialog<Void, Void, Boolean>(mContext,false) {
                @Override
                protected Boolean doInBackground(Void... params) {
                    boolean verified = false;
                    final char[] curPattern = LockSettings.LockSecurity.getPattern(mContext);
                    // No stored pattern leaves verified false, so it counts as a miss.
                    if (curPattern != null) {
                        if (mEncrypter != null) {
                            // The stored chars are decrypted back into a cell list and compared
                            // with List.equals, so both the cells and their order must match.
                            verified = pattern.equals(mEncrypter.decrypt(mContext, curPattern));
                        } else {
                            // Without an encrypter the stored value is taken as the SHA-1 text of
                            // the pattern, compared char by char.
                            verified = Arrays.equals(curPattern, LockPatternUtils.patternToSha1(pattern).toCharArray());
                        }
                    }
                    return verified;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);

                    if (result) {
                        lockViewHandler.onSuccess();
                    } else {
                        mRetryCount++;

                        // Example: misses one to four show the error and retry; the fifth sets
                        // mRetryCount to 5 and calls onFailted.
                        if (mRetryCount >= mMaxRetries) {  
                        	lockViewHandler.onFailted();
                        } else {
                            mLockPatternView.setDisplayMode(DisplayMode.Wrong);
                            mTextInfo.setText(R.string.msg_try_again);
                            // Leaves the wrong pattern visible for 1000 ms before the reloader
                            // clears it.
                            mLockPatternView.postDelayed(mLockPatternViewReloader, 1000);
                            
                        }
                    }
                }

            }.execute();
        }
    }

    private final Runnable mLockPatternViewReloader = new Runnable() {
        @Override
        public void run() {
            mLockPatternView.clearPattern();
            // Called directly so the grid returns to Correct mode and the prompt is restored along
            // with the clear.
            mLockPatternViewListener.onPatternCleared();
        }
    };
}
