/*
 * onCreate makes the window transparent and builds the layout; onPostCreate moves the content, set
 * by then, into it. The gesture methods pass straight to the layout, so they need onCreate to have
 * run. checkPermission and onRequestPermissionsResult together lead to resume() once storage may
 * be written.
 */
package com.veltera.applock.swipeback.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.veltera.applock.swipeback.SwipeBackLayout;

/**
 * An activity that the user closes by dragging it away from the left edge.
 */
public class SwipeBackActivity extends AppCompatActivity implements SwipeBackActivityBase {

    /**
     * onRequestPermissionsResult acts only on this request code.
     */
    private static final int REQUEST_STORAGE = 301;

    private SwipeBackLayout mSwipeBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A transparent window lets what lies below show as the content slides; the layout gives
        // the content the theme's window background instead.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mSwipeBackLayout = new SwipeBackLayout(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after the subclass's onCreate, so its content view already exists to
        // be moved.
        mSwipeBackLayout.attachToActivity(this);
    }

    @Override
    public SwipeBackLayout getSwipeBackLayout() {
        return mSwipeBackLayout;
    }

    @Override
    public void setSwipeBackEnable(boolean enable) {
        mSwipeBackLayout.setEnableGesture(enable);
    }

    @Override
    public void scrollToFinishActivity() {
        mSwipeBackLayout.scrollToFinishActivity();
    }

    /**
     * Calls resume() at once when storage may be written, otherwise asks for it and calls resume()
     * once it is granted.
     */
    public void checkPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            resume();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When the request is denied, or cancelled with empty results, resume() is not called.
        if (requestCode == REQUEST_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            resume();
    }

    /**
     * Runs once storage permission is granted; subclasses override it.
     */
    public void resume() {
    }
}
