/*
 * Plays an intro screen: the logo animates, then four text lines slide in one after another,
 * alternating from the left and the right, and finally the start button slides up. The stepCount
 * field, shared by the animation listeners, decides which view animates next. Pressing the button
 * swaps the container to SetPatternLockFragment and shows the activity's top view again.
 */
package com.veltera.applock.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltera.applock.R;
import com.veltera.applock.fragments.lock.SetPatternLockFragment;

public class StartFragment extends Fragment {

	private TextView mText1;
	private TextView mText2;
	private TextView mText3;
	private TextView mText4;
	private View mButtonStart;
	private ImageView mAppLogo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_splash, container, false);
		// Hides the host activity's top view during the intro. The start button's click shows it
		// again.
		getActivity().findViewById(R.id.topView).setVisibility(View.GONE);
		mText1 = (TextView)v.findViewById(R.id.start_text1);
		mText2 = (TextView)v.findViewById(R.id.start_text2);
		mText3 = (TextView)v.findViewById(R.id.start_text3);
		mText4 = (TextView)v.findViewById(R.id.start_text4);
		mButtonStart = v.findViewById(R.id.start_button);
		mAppLogo = (ImageView)v.findViewById(R.id.start_appIcon);
		// INVISIBLE rather than GONE keeps each view's space in the layout, so nothing shifts as
		// the lines appear.
		mText1.setVisibility(View.INVISIBLE);
		mText2.setVisibility(View.INVISIBLE);
		mText3.setVisibility(View.INVISIBLE);
		mText4.setVisibility(View.INVISIBLE);
		mButtonStart.setVisibility(View.INVISIBLE);

		animLogo(mAppLogo);
		mButtonStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				getActivity().findViewById(R.id.topView).setVisibility(View.VISIBLE);
				// The transaction is not added to the back stack.
				getActivity().getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.container, SetPatternLockFragment.getInstance())
				.commit();
				
			}
		});
		return v;
	}

	private void animLogo(View v) {
		Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.start_logo_anim);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Starting from zero makes the chain begin at step 1, even if the logo animation
				// runs again.
				stepCount = 0;
				animFromLeft(mText1);

			}
		});
		v.startAnimation(anim);
	}

	// counts started text animations to chain them in order
	int stepCount = 0;
	/**
	 * The step count rises when an animation starts, and the next step is chosen when it ends.
	 * Trace: text1 starts at 1, then text2 (right) at 2, text3 (left) at 3, text4 (right) at 4,
	 * and the end of step 4 brings in the button.
	 */
	private void animFromLeft(final View v) {
		Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.start_left_in);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// The view becomes visible only once its own animation begins, so lines appear one
				// at a time.
				stepCount++;
				v.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (stepCount == 1) {
					animFromRight(mText2);
				} else if (stepCount == 3) {
					animFromRight(mText4);
				}

			}
		});
		v.startAnimation(anim);
	}

	private void animFromRight(final View v) {
		Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.start_right_in);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				stepCount++;
				v.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (stepCount == 2) {
					animFromLeft(mText3);
				} else if (stepCount == 4) {
					animFromBottom(mButtonStart);
					// The button becomes visible together with its slide-up animation, so it can't
					// be tapped before the chain finishes.
					mButtonStart.setVisibility(View.VISIBLE);
				}

			}
		});
		v.startAnimation(anim);
	}
	
	private void animFromBottom(View v) {
		Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.start_slide_up);
		v.startAnimation(anim);
	}
	

}
