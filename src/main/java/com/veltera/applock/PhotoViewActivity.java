/*
 * Shows the image paths passed in the launching intent as a full-screen pager, starting at a given
 * index. Each page inflates a zoomable image and loads it through a private Picasso instance that
 * has ImageDecoder added as a request handler. While the load runs, the page's ViewSwitcher shows
 * its second child, and it flips to the first child on success. The bottom bar and the action bar
 * act as one set of controls that taps, the navigation buttons and system UI changes show or hide.
 * A single Runnable on mHandler hides them after a delay, and it is cancelled before each re-post,
 * so only one hide is pending at a time.
 */
package com.veltera.applock;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.veltera.applock.common.IConstants;
import com.veltera.applock.model.VaultItem;
import com.veltera.applock.swipeback.app.SwipeBackActivity;
import com.veltera.applock.vaultmngr.ImageDecoder;
import com.veltera.applock.widget.ExtendedViewPager;
import com.veltera.applock.widget.TouchImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class PhotoViewActivity extends SwipeBackActivity implements GestureDetector.OnDoubleTapListener {

    private ExtendedViewPager pager;
    private LinearLayout linBottom;
    private ImageButton imgNext, imgPrev;
    private TextView tvCount;
    /**
     * Starting page from the "index" extra; it is used only in onCreate to set the counter and the
     * first page shown.
     */
    private int cIndex = 0;
    private ActionBar mActionBar;
    private MyPagerAdapter adapter;
    private Picasso picassoInstance;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        // Up in the toolbar behaves exactly like the back key.
        if (item.getItemId() == android.R.id.home) {

            onBackPressed();

            return handled;
        }

        handled = super.onOptionsItemSelected(item);

        return handled;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setShowHideAnimationEnabled(true);

        // This dedicated instance, rather than the shared one, means the ImageDecoder handler is
        // registered only here; it is shut down in onDestroy.
        picassoInstance = new Picasso.Builder(getApplicationContext())
                .addRequestHandler(new ImageDecoder(this)).build();
        List<String> items = getIntent().getStringArrayListExtra("images");

        cIndex = getIntent().getIntExtra("index", 0);

        pager = (ExtendedViewPager) findViewById(R.id.pager);
        linBottom = (LinearLayout) findViewById(R.id.linFullViewBottom);
        imgNext = (ImageButton) findViewById(R.id.imgNext);
        imgPrev = (ImageButton) findViewById(R.id.imgPrev);

        tvCount= (TextView)findViewById(R.id.textCount);

        // Paths that fail to become a VaultItem are dropped by the adapter, so the page count and
        // the "index" extra refer to the filtered list.
        adapter = new MyPagerAdapter(this, picassoInstance, items);

        pager.setAdapter(adapter);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // The counter is 1-based: with 5 pages, selecting position 2 shows "3/5". The int
                // addition runs before the string concatenation.
                tvCount.setText(position + 1 + "/" + adapter.getCount());


            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The counter is written here directly, so it is filled before any page change is
        // reported.
        tvCount.setText(cIndex + 1 + "/" + adapter.getCount());

        pager.setCurrentItem(cIndex);

        imgPrev.setOnClickListener(clicked);
        imgNext.setOnClickListener(clicked);

        init();
    }

    @Override
    protected void onDestroy() {
        picassoInstance.shutdown();
        super.onDestroy();
    }

    private View.OnClickListener clicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Navigation wraps around: with 4 pages, Next on position 3 goes to 0 and Prev on
            // position 0 goes to 3.
            if (v.getId() == R.id.imgNext) {
                int position = pager.getCurrentItem();
                position++;
                if (position >= adapter.getCount())
                    position = 0;
                pager.setCurrentItem(position, true);

            } else if (v.getId() == R.id.imgPrev) {
                int position = pager.getCurrentItem();
                position--;
                if (position < 0)
                    position = adapter.getCount() - 1;

                pager.setCurrentItem(position, true);

            }

            // Any button press restarts the auto-hide countdown at 2 seconds and drops an earlier
            // pending hide.
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, 2000);

        }
    };

    /**
     * This is created during activity construction on the main thread, so mRunnable and everything
     * else posted here runs on the UI thread.
     */
    private Handler mHandler = new Handler();

    @SuppressLint("NewApi")
    private void init() {
        View decorView = getWindow().getDecorView();

        // The low-profile flag and the visibility listener are used only from ICS on; below that,
        // only single taps hide or show the controls.
        if (IConstants.API >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            hideNavigationBar();
            // The first auto-hide comes after 3 seconds. Later ones come 2 seconds after a button
            // press or after the bars return.
            mHandler.postDelayed(mRunnable, 3000);
            // Show the controls again when the system bars come back, hide them otherwise
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // STATUS_BAR_HIDDEN is the same bit as SYSTEM_UI_FLAG_LOW_PROFILE, so this
                    // tests whether the low-profile mode set by hideNavigationBar has been
                    // cleared.
                    if ((visibility & View.STATUS_BAR_HIDDEN) == 0) {
                        linBottom.setVisibility(View.VISIBLE);
                        if(mActionBar != null && !mActionBar.isShowing()){
                            mActionBar.show();
                        }
                        mHandler.removeCallbacks(mRunnable);
                        mHandler.postDelayed(mRunnable, 2000);

                    } else {


                        // The controls are hidden at once, so a pending delayed hide is no longer
                        // needed.
                        mHandler.removeCallbacks(mRunnable);
                        linBottom.setVisibility(View.GONE);
                        if(mActionBar != null && mActionBar.isShowing()){
                            mActionBar.hide();
                        }

                    }
                }
            });

        }

    }

    /**
     * It hides the controls only if they are still visible, so a late or repeated run has no
     * effect.
     */
    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            if (linBottom.getVisibility() == View.VISIBLE) {
                linBottom.setVisibility(View.GONE);
                if(mActionBar != null && mActionBar.isShowing()){
                    mActionBar.hide();
                }
            }
        }
    };

    /**
     * Whatever the name says, only the low-profile flag is applied, which dims the system bars
     * rather than removing them; any exception from the call is ignored.
     */
    @SuppressLint("NewApi")
    private void hideNavigationBar() {

        try {

            View decorView = getWindow().getDecorView();
            // Put the system bars into low-profile mode.
            int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;

            decorView.setSystemUiVisibility(uiOptions);

        } catch (Exception e) {

        }
    }

    /**
     * Both double-tap callbacks return false and leave double taps unconsumed; only single taps
     * toggle the controls.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    /**
     * Reached through setOnDoubleTapListener on each page's TouchImageView. A tap hides visible
     * controls and cancels any pending hide, or shows hidden ones and schedules a hide in 3
     * seconds. It returns true to mark the tap as consumed.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {

        if (linBottom.getVisibility() == View.VISIBLE){
            linBottom.setVisibility(View.GONE);

            if (mActionBar != null && mActionBar.isShowing()) {
                mActionBar.hide();
            }
            mHandler.removeCallbacks(mRunnable);
        } else {

            mHandler.removeCallbacks(mRunnable);
            linBottom.setVisibility(View.VISIBLE);
            if(mActionBar != null && !mActionBar.isShowing()){
                mActionBar.show();
            }
            mHandler.postDelayed(mRunnable, 3000);
        }
        return true;
    }

    /**
     * Static, so it reaches the activity only through the explicit field. Its pages are plain
     * views that are added and removed as the pager asks.
     */
    private static class MyPagerAdapter extends PagerAdapter {
        Picasso picassoInstance;
        List<VaultItem> mItems = new ArrayList<VaultItem>();
        private PhotoViewActivity activity;

        MyPagerAdapter(PhotoViewActivity activity, Picasso picassoInstance, List<String> items) {
            this.picassoInstance = picassoInstance;
            this.activity = activity;

            // items must be non-null. A path whose VaultItem constructor throws is logged and
            // skipped, so getCount can be lower than the number of paths and later positions shift
            // down.
            for (String itemPath : items) {
                try {
                    mItems.add(new VaultItem(itemPath));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {


            // With a non-null root, inflate attaches the layout to that new LinearLayout and
            // returns it. v is therefore this wrapper, and the lookups below search inside it.
            View v = activity.getLayoutInflater().inflate(R.layout.layout_image, new LinearLayout(activity));
            TouchImageView img = (TouchImageView) v.findViewById(R.id.imgZoomView);
            img.setOnDoubleTapListener(activity);
            VaultItem item = mItems.get(position);
            // The URI is a fixed prefix, the thumb path and the rotation joined by colons. It goes
            // through the instance that carries the ImageDecoder handler.
            picassoInstance.load("ecrypted:" + item.getThumbPath() + ":" + item.getRotation())
                    .into(img, new ImageLoadListener((ViewSwitcher) v.findViewById(R.id.viewSwicher)));
            container.addView(v, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so a plain identity check matches
            // them.
            return view == (View) object;
        }


        @Override
        public Parcelable saveState() {
            // Returning null keeps no adapter state across a save; after recreation, onCreate
            // rebuilds the pages from the intent's paths.
            return null;
        }


        private class ImageLoadListener implements com.squareup.picasso.Callback {

            private ViewSwitcher viewSwitcher;

            private ImageLoadListener(ViewSwitcher viewSwitcher) {
                this.viewSwitcher = viewSwitcher;

                // The second child stays shown while loading, and also after an error, since
                // onError only logs.
                this.viewSwitcher.setDisplayedChild(1);

            }

            @Override
            public void onError() {

                Log.e("ERROR", "onError");
            }

            @Override
            public void onSuccess() {


                try {

                    // Any exception while switching back to the first child is printed and
                    // otherwise ignored.
                    this.viewSwitcher.setDisplayedChild(0);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

    }

}
