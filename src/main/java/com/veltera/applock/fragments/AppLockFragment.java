/*
 * Lists installed apps for locking, with a banner above the list that asks the user to fix one
 * setup issue at a time. onCreateView starts LoadAppList: its progress goes through a Handler to
 * the progress wheel, and its result fills an AppListAdapter, after which the banner is evaluated.
 * getCondition picks an index 0–4 into the parallel title and subtitle arrays by checking overlay
 * permission, usage access, SD write access and whether locking is enabled. initCondition wires
 * the banner's fix button to the matching action, and the search menu filters the adapter as the
 * query changes.
 */
package com.veltera.applock.fragments;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltera.applock.MainActivity;
import com.veltera.applock.R;
import com.veltera.applock.common.AppConsts;
import com.veltera.applock.common.SettingPreference;
import com.veltera.applock.fragments.adapter.AppListAdapter;
import com.veltera.applock.lazy.AppImageLoader;
import com.veltera.applock.loading.LoadAppList;
import com.veltera.applock.model.AppItem;
import com.veltera.applock.vaultmngr.StorageUtils;
import com.veltera.applock.widget.ArrayAdapterSearchView;
import com.veltera.applock.widget.ProgressWheel;
import com.veltera.applock.widget.sticky.MasterGridHeadersGridView;

import java.util.ArrayList;
import java.util.List;

public class AppLockFragment extends Fragment {

	/**
	 * Indexed by getCondition's result (0 rate, 1 draw over apps, 2 usage access, 3 SD write, 4
	 * disabled), so both arrays must keep this order and length.
	 */
	private int[] conditions_title = new int[] { R.string.tp_msg_title_rate,
			R.string.tp_msg_title_draw, R.string.tp_msg_title_app_access,
			R.string.tp_msg_title_write_sd,
			R.string.tp_msg_title_disabled };
	private int[] conditions_subtitle = new int[] {
			R.string.tp_msg_subtitle_rate, R.string.tp_msg_subtitle_draw,
			R.string.tp_msg_subtitle_app_access,
			R.string.tp_msg_subtitle_write_sd,
			R.string.tp_msg_subtitle_disabled };
	/**
	 * The list handed to the adapter; it is refilled in place when loading completes.
	 */
	private List<AppItem> applications = new ArrayList<AppItem>();
	private AppListAdapter adapter;
	private AppImageLoader loader;
	private LinearLayout linTop;
	private ProgressWheel pvProgress;
	private ArrayAdapterSearchView searchView;

	public AppImageLoader getImageLoader() {
		return loader;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_applock, container,
				false);
		final MasterGridHeadersGridView listView = (MasterGridHeadersGridView) rootView
				.findViewById(R.id.list);
		linTop = (LinearLayout) rootView.findViewById(R.id.lock_lin_top);
		pvProgress = (ProgressWheel) rootView.findViewById(R.id.progress);
		pvProgress.setBarColor(0xFF02AA9A);
		pvProgress.setVisibility(View.VISIBLE);
		listView.setDrawSelectorOnTop(true);
		// The banner stays hidden until the apps finish loading and initCondition runs.
		linTop.setVisibility(View.GONE);
		loader = new AppImageLoader(getActivity(), R.drawable.ic_launcher);
		LoadAppList.initLoading(getActivity(),
				new LoadAppList.IOnAppLoadListener() {

					@Override
					public void onProgress(int progress) {
						// Each value is sent as the message's what field, which handler passes to
						// setProgress.
						handler.sendEmptyMessage(progress);
					}

					@Override
					public void onLoadComplete(List<AppItem> apps) {
						// Copies apps into applications instead of keeping the passed list, builds
						// a new adapter, and calls initCondition with force true so the rating
						// banner can appear.
						pvProgress.stopSpinning();
						pvProgress.setVisibility(View.INVISIBLE);
						applications.clear();
						applications.addAll(apps);

						adapter = new AppListAdapter(AppLockFragment.this,
								applications);
						listView.setAdapter(adapter);
						initCondition(true);
					}
				});

		return rootView;
	}

	/**
	 * force decides whether condition 0 (everything set up) may still show the rating banner; with
	 * force false it is hidden. Example: all permissions granted, locking enabled, showRate true
	 * and force true give condition 0, so the rating title, star and Rate button appear and
	 * showRate becomes false. A later call that again finds condition 0 then hides the banner.
	 */
	public void initCondition(boolean force) {
		final int condition = getCondition();
		if (condition == 0 && !force) {
			linTop.setVisibility(View.GONE);
		} else if (condition == 0 && !AppConsts.showRate) {
			linTop.setVisibility(View.GONE);
		} else {
			linTop.setVisibility(View.VISIBLE);
			(linTop.findViewById(R.id.btn_done)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					startAgainAnim(linTop);
				}

			});
			final TextView tvTitle = (TextView) (linTop
					.findViewById(R.id.tv_message_title));
			TextView tvSubTitle = (TextView) (linTop
					.findViewById(R.id.tv_message_subtitle));
			tvTitle.setText(conditions_title[condition]);
			tvSubTitle.setText(conditions_subtitle[condition]);
			// Only the rating case changes the fix button text and the image; the other conditions
			// keep the layout's defaults.
			if (condition == 0) {
				((Button) linTop.findViewById(R.id.btn_fix))
						.setText(R.string.tab_rate);
				((ImageView) linTop.findViewById(R.id.image))
						.setImageResource(R.drawable.rating_star);
			}
			// On API 22 and above, usage access uses a different title string.
			if (condition == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				tvTitle.setText(R.string.tp_msg_title_app_access_22);
			}
			if (condition == 0)
				AppConsts.showRate = false;
			else if (condition == 3)
				AppConsts.showSD(getActivity());
			(linTop.findViewById(R.id.btn_fix))
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// condition is final and captured, so the button acts on the state
							// found when the banner was built, not when it is clicked.
							switch (condition) {
							case 0:// rating
								AppConsts.rateUs(getActivity());
								startAgainAnim(linTop);
								break;
							// Cases 1–3 only open a settings screen through MainActivity and leave
							// the banner visible; cases 0 and 4 slide it away.
							case 1:// draw over other apps
								((MainActivity) getActivity())
										.openMSetting();
								break;
							case 2:// usage access
								((MainActivity) getActivity())
										.openSetting();
								break;
							case 3:// sdcard
								((MainActivity) getActivity())
								.openSDCardAccess();
								break;
								
							case 4:// enable
								// Turns locking on and refreshes MainActivity's lock status before
								// the banner is hidden.
								SettingPreference.getInstance(getActivity())
										.setEnabled(true);
								((MainActivity) getActivity())
										.updateLockStatus();
								startAgainAnim(linTop);
								break;
							default:
								break;
							}
						}
					});
		}
	}

	/**
	 * Checks run in priority order, so only the first unmet one is reported. Overlay denied gives
	 * 1; usage access needed gives 2. With showSD set, API 21+, an SD card and no write access,
	 * the result is 3. Otherwise it is 4 when locking is off and 0 when it is on.
	 */
	private int getCondition() {
		int condition = 1;
		boolean draw_premission = checkDrawOverlayPermission();
		if (draw_premission) {
			boolean app_usage = MainActivity.needPermissionForBlocking(getActivity());
			if (app_usage) {
				condition = 2;
			} else {
				if (AppConsts.showSD && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					boolean hasSdcard = StorageUtils.getInstance(getActivity())
							.hasSdCard();
					if (hasSdcard) {
						boolean sd_write_Enabled = SettingPreference
								.getInstance(getActivity()).isSdEnable();
						// When StorageUtils reports SD access but the stored flag is false, the
						// flag is set to true before deciding, so this case does not return 3.
						boolean sd_valid_uri = StorageUtils.isSDEnable(getActivity());
						if (!sd_write_Enabled && sd_valid_uri) {
							SettingPreference.getInstance(getActivity()).setSdEnable(true);
							sd_write_Enabled = true;
						}
						if (!sd_write_Enabled)
							return 3;
					}
				}
				boolean enable = SettingPreference.getInstance(getActivity())
						.isEnabled();
				condition = !enable ? 4 : 0;
			}
		}
		return condition;
	}

	/**
	 * Below API 23 the result is always true. On 23+ it asks Settings.canDrawOverlays, and any
	 * exception counts as not granted.
	 */
	@SuppressLint("NewApi")
    public boolean checkDrawOverlayPermission() {
        boolean granted = true;
        /** check if we already  have permission to draw over other apps */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            granted = true;
        else {
            granted = false;
            try {
                granted = Settings.canDrawOverlays(getActivity());
            } catch (Exception e) {
            }
        }
        return granted;
    }

	@Override
	public void onDestroyView() {
		// Calls LoadAppList.destroy as the view is torn down, pairing with initLoading in
		// onCreateView.
		LoadAppList.destroy();
		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Removes any existing items before inflating the search menu.
		menu.clear();
		inflater.inflate(R.menu.search_apps, menu);
		final MenuItem item = menu.findItem(R.id.action_search);
		if (item != null) {
			searchView = (ArrayAdapterSearchView) MenuItemCompat
					.getActionView(item);
			searchView
					.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

						@Override
						public boolean onQueryTextSubmit(String query) {
							return false;
						}

						@Override
						public boolean onQueryTextChange(String newText) {
							// Queries typed before the apps finish loading are ignored, because
							// adapter is still null then.
							if (newText != null && adapter != null)
								adapter.getFilter().filter(newText.toString());
							return true;
						}

					});
		}
	}

	/**
	 * Any exception from setProgress is swallowed, so a progress update cannot crash the fragment.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				pvProgress.setProgress(msg.what);
			} catch (Exception e) {
			}
		}

	};

	/**
	 * Plays view_left_out on the view and sets it GONE only once the animation ends.
	 */
	private void startAgainAnim(final View view) {
		Animation anim = AnimationUtils.loadAnimation(
				view.getContext(), R.anim.view_left_out);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
			}
		});
		view.startAnimation(anim);
	}
}
