/*
 * Loads the selectable themes off the UI thread and delivers them to IOnThemeLoadListener. The
 * list starts with a built-in default entry, followed by one entry per installed activity
 * answering a custom theme intent action. A single static task caches the result: initLoading
 * reuses a finished, non-empty list, and otherwise starts a new task. destroy clears even a
 * finished result, so the next initLoading reloads.
 */
package com.veltera.applock.loading;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;

import com.veltera.applock.R;
import com.veltera.applock.common.IConstants;
import com.veltera.applock.model.ThemeItem;

import java.util.ArrayList;
import java.util.List;

public class LoadLocalThemeList {
    private static LoadThemes _loadAysnc;

    public static void initLoading(Context context, IOnThemeLoadListener appLoadListener) {
        // The cancelled task's list is nulled, so the reuse check below cannot select it and a new
        // task replaces it.
        if (_loadAysnc != null && _loadAysnc.getStatus() != AsyncTask.Status.FINISHED) {
            _loadAysnc.cancel(true);
            _loadAysnc.themesLocal = null;
        }

        if (_loadAysnc != null && _loadAysnc.getStatus() == AsyncTask.Status.FINISHED
                && _loadAysnc.themesLocal != null && _loadAysnc.themesLocal.size() > 0) {
            appLoadListener.onLoadComplete(_loadAysnc.themesLocal);
        } else {
            _loadAysnc = new LoadThemes(context, appLoadListener);
            // When IConstants.API is HONEYCOMB or later, the thread-pool executor is used so this
            // load does not queue behind other AsyncTasks on the serial default executor.
            if (IConstants.API >= Build.VERSION_CODES.HONEYCOMB)
                _loadAysnc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                _loadAysnc.execute();
        }
    }

    public static void destroy() {
        try {
            if (_loadAysnc != null) {
                if (_loadAysnc.getStatus() != AsyncTask.Status.FINISHED)
                    _loadAysnc.cancel(true);
                // Exceptions, such as a list that was already nulled, are swallowed.
                _loadAysnc.themesLocal.clear();
                _loadAysnc.themesLocal = null;
                _loadAysnc = null;
            }
        } catch (Exception e) {
        }
    }

    private static class LoadThemes extends AsyncTask<Void, Void, Void> {
        private final Context context;
        private final IOnThemeLoadListener themeLoadListener;
        private List<ThemeItem> themesLocal;

        LoadThemes(Context context, IOnThemeLoadListener appLoadListener) {
            this.context = context;
            this.themeLoadListener = appLoadListener;
            themesLocal = new ArrayList<>();
        }


        @Override
        protected Void doInBackground(Void... params) {

            // added a default theme item
            ThemeItem item = new ThemeItem();
            item.setAppName(context.getString(R.string.theme_default));
            item.setAppPackage(context.getPackageName());
            item.setThumbUrl("theme_bg");
            item.setUrl("theme_bg");
            item.setDownloaded(true);
            themesLocal.add(item);
            themesLocal.addAll(getList());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A null listener just means the result is kept only as the cache.
            if (themeLoadListener != null)
                themeLoadListener.onLoadComplete(themesLocal);
        }

        private List<ThemeItem> getList() {
            // enumerating all the installed theme packages and
            // getting its package names and application name
            List<ThemeItem> installedPckgs = new ArrayList<>();
            PackageManager packageManager = context.getPackageManager();
            Intent baseIntent = new Intent("com.appMaster.applock.THEMES");

            // One ResolveInfo is returned per matching activity, so a package with several such
            // activities yields several entries.
            List<ResolveInfo> list = packageManager.queryIntentActivities(baseIntent, PackageManager.GET_RESOLVED_FILTER);

            for (ResolveInfo resolveInfo : list) {
                ThemeItem item = new ThemeItem();
                try {
                    ApplicationInfo pInfo = resolveInfo.activityInfo.applicationInfo;
                    item.setAppPackage(pInfo.packageName);
                    item.setAppName(pInfo.loadLabel(packageManager).toString());
                    item.setDownloaded(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                installedPckgs.add(item);
            }

            return installedPckgs;
        }
    }
}
