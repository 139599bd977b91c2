/*
 * Lets the user page through the themes passed in the intent and apply, rate, share, install or
 * uninstall the theme on the current page. selectedPage tracks the pager and drives the title, the
 * edit and uninstall views, and the menu, all refreshed on each page change. Applying a downloaded
 * theme stores its package under "pluginPackage" in the default preferences and finishes with
 * RESULT_OK; a theme not yet downloaded goes to AppConsts.rateTheme instead. A receiver registered
 * in onStart and removed in onDestroy finishes the screen when the "com.appMaster.uninstall"
 * action arrives.
 */
package com.veltera.applock;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltera.applock.common.AppConsts;
import com.veltera.applock.common.ThemeResourceUtils;
import com.veltera.applock.lazy.ThemeImageLoader;
import com.veltera.applock.model.ThemeItem;
import com.veltera.applock.swipeback.app.SwipeBackActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ThemesActivity extends SwipeBackActivity {

    public static final String EXTRA_POSITION = "position";

    public static final String EXTRA_THEMES = "themes";
    public static final String EXTRA_TYPE = "type";

    /**
     * Replaced in initView by the intent's list, which must be non-empty and cover selectedPage,
     * or the get calls throw.
     */
    private List<ThemeItem> themes = new ArrayList<ThemeItem>();

    private int selectedPage;

    private ThemeImageLoader themeImageLoader;
    private SharedPreferences preferences;
    private ViewPager mPager;
    private TextView tvTitle;
    private PageAdapter mAdapter;

    /**
     * With 1, previews load through ThemeImageLoader by package; any other value loads each
     * theme's URL with Picasso.
     */
    private int type = 0;

    private View vUnInstall;

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {

                // Exceptions here, such as from an intent with no action, are swallowed.
                if (intent.getAction().equals("com.appMaster.uninstall")) {

                    finish();

                }

            } catch (Exception e) {

            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.appMaster.uninstall");
            registerReceiver(receiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {

        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught and ignored here.
            unregisterReceiver(receiver);
        } catch (Exception e) {

        }

        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void unInstall(final String pName) {
        try {

            // ACTION_DELETE with a "package:" URI asks the system to uninstall that package; a
            // failure to start it is ignored.
            Intent intent = new Intent(Intent.ACTION_DELETE);
            intent.setData(Uri.parse("package:" + pName));
            startActivity(intent);

        } catch (Exception e) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_select);


        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        themeImageLoader = new ThemeImageLoader(this, R.drawable.transparent_d);

        initView();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        if (item.getItemId() == android.R.id.home) {

            finish();

        } else if (item.getItemId() == R.id.menu_share_theme) {

            final ThemeItem theme = themes.get(selectedPage);
            // When the page shows this app's own package, the app itself is shared; otherwise the
            // theme app is shared.
            if (theme.getAppPackage().equals(getPackageName())) {
                AppConsts.shareApps(this);
            } else {

                AppConsts.shareThemeApps(theme, this);
            }

        } else if (item.getItemId() == R.id.menu_rate_theme) {

            final ThemeItem theme = themes.get(selectedPage);
            if (theme.getAppPackage().equals(getPackageName())) {

                AppConsts.rateUs(this);

            } else {
                AppConsts.rateTheme(theme.getAppPackage(), this);
            }

        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_theme, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        final ThemeItem theme = themes.get(selectedPage);

        // The same item rates a downloaded theme and offers to install one that is not downloaded.
        // Both cases reach rateTheme for any package other than this app's own.
        menu.findItem(R.id.menu_rate_theme).setTitle(
                theme.isDownloaded() ? R.string.menu_rate_theme : R.string.menu_install_theme);

        return super.onPrepareOptionsMenu(menu);
    }

    private void initView() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        themes = getIntent().getParcelableArrayListExtra(EXTRA_THEMES);

        selectedPage = getIntent().getIntExtra(EXTRA_POSITION, 0);
        type = getIntent().getIntExtra(EXTRA_TYPE, 0);

        mAdapter = new PageAdapter(getSupportFragmentManager());

        mPager = (ViewPager) findViewById(R.id.viewPager);
        tvTitle = (TextView) findViewById(R.id.textThemeName);
        vUnInstall = findViewById(R.id.viewUnistall);

        mPager.setAdapter(mAdapter);

        tvTitle.setText(themes.get(selectedPage).getAppName());

        // For this app's own package, edit is shown and uninstall is hidden. For other packages,
        // edit is hidden and uninstall shows only when the theme is downloaded. onPageSelected
        // repeats this rule, so both places must change together.
        if (themes.get(selectedPage).getAppPackage().equals(getPackageName())) {

            vUnInstall.setVisibility(View.GONE);
            findViewById(R.id.viewedit).setVisibility(View.VISIBLE);

        } else {

            findViewById(R.id.viewedit).setVisibility(View.GONE);

            if (themes.get(selectedPage).isDownloaded()) {
                vUnInstall.setVisibility(View.VISIBLE);
            } else {

                vUnInstall.setVisibility(View.GONE);
            }
        }

        findViewById(R.id.viewedit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(ThemesActivity.this, LockBgActivity.class));

            }
        });

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Keeps selectedPage in step with the pager, since the menu, apply and uninstall
                // actions all read it.
                selectedPage = position;
                tvTitle.setText(themes.get(position).getAppName());

                if (themes.get(selectedPage).getAppPackage().equals(getPackageName())) {

                    vUnInstall.setVisibility(View.GONE);
                    findViewById(R.id.viewedit).setVisibility(View.VISIBLE);

                } else {

                    findViewById(R.id.viewedit).setVisibility(View.GONE);
                    if (themes.get(selectedPage).isDownloaded()) {
                        vUnInstall.setVisibility(View.VISIBLE);
                    } else {

                        vUnInstall.setVisibility(View.GONE);
                    }
                }

                // Re-runs onPrepareOptionsMenu so the rate/install title matches the new page.
                ActivityCompat.invalidateOptionsMenu(ThemesActivity.this);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        findViewById(R.id.apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onDone(view);
            }
        });

        findViewById(R.id.uninstall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final ThemeItem theme = themes.get(selectedPage);

                // This app's own package is never passed to unInstall, even though its uninstall
                // view is already hidden.
                if (!theme.getAppPackage().equals(getPackageName()))
                    unInstall(theme.getAppPackage());
            }
        });

        // The header and buttons were set directly above, so they are correct even if this jump
        // reports no page change.
        mPager.setCurrentItem(selectedPage);
    }

    private void save() {
        try {
            // commit writes synchronously before the activity finishes. A failure is ignored, and
            // the result is still RESULT_OK.
            preferences.edit().putString("pluginPackage", themes.get(selectedPage).getAppPackage())
                    .commit();
        } catch (Exception e) {

        }
        ThemeResourceUtils.destroy();
        setResult(RESULT_OK);
        finish();
    }

    public void onDone(View v) {
        final ThemeItem theme = themes.get(selectedPage);

        if (theme.isDownloaded()) {
            AppConsts.showToastMessage(this, R.string.theme_sucess_msg);
            save();
        } else {

            // The theme is not downloaded yet, so this takes the same rateTheme path as the
            // install menu item.
            AppConsts.rateTheme(theme.getAppPackage(), this);
        }

    }

    public void onCancel(View v) {
        onBackPressed();
    }

    private final class PageAdapter extends FragmentStatePagerAdapter {

        /**
         * A state adapter, so fragments for distant pages may be destroyed and later rebuilt
         * through getItem.
         */
        public PageAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);

        }

        @Override
        public Fragment getItem(int position) {

            Bundle bundle = new Bundle();
            // Only the index travels in the arguments. The key is private to the nested fragment
            // but reachable here within the same outer class.
            bundle.putInt(PlaceholderFragment.EXTRA_POSITION, position);
            PlaceholderFragment fragment = new PlaceholderFragment();
            fragment.setArguments(bundle);

            return fragment;
        }

        @Override
        public int getCount() {

            return themes.size();
        }
    }

    /**
     * Static, as the support library demands of a fragment; it reads type and themes from its
     * activity.
     */
    public static class PlaceholderFragment extends Fragment {

        private static final String EXTRA_POSITION = "EXTRA_POSITION";

        @Override
        @SuppressLint("NewApi")
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // The cast means this fragment works only when hosted by ThemesActivity, whose themes
            // and type it reads directly.
            final int position = getArguments().getInt(EXTRA_POSITION);
            ThemesActivity activity = (ThemesActivity) getActivity();
            ImageView img = new ImageView(activity);
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Type 1 loads by a "large_theme:" key built from the package; other types load the
            // theme's URL.
            if (activity.type == 1) {
                activity.themeImageLoader
                        .DisplayImage("large_theme:" + activity.themes.get(position).getAppPackage(), img);
            } else {

                Picasso.with(getActivity()).load(activity.themes.get(position).getUrl()).into(img);
            }

            return img;
        }
    }

}
