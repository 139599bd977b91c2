/*
 * Builds, on an AsyncTask, the list of launchable apps shown for locking. Each entry is marked
 * when its package is already in the protected list from AppListPreference. The package installer
 * and system UI are appended as extra entries. The list is then sorted and handed to
 * IOnAppLoadListener, with percent progress reported along the way. One static task doubles as a
 * cache: initLoading reuses its finished, non-empty result, and otherwise cancels any unfinished
 * task and starts a new one.
 */
package com.veltera.applock.loading;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;

import com.veltera.applock.common.AppListPreference;
import com.veltera.applock.model.AppItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LoadAppList {
    private static LoadApps _LoadApps;

    public static void initLoading(Context context, IOnAppLoadListener appLoadListener) {
        // An unfinished task is cancelled and dropped, so its listener never receives a result.
        if (_LoadApps != null && _LoadApps.getStatus() != AsyncTask.Status.FINISHED) {
            _LoadApps.cancel(true);
            _LoadApps.apps = null;
            _LoadApps = null;
        }
        // Reuse hands over the same list instance and ignores the new context; an empty result is
        // reloaded instead.
        if (_LoadApps != null && _LoadApps.getStatus() == AsyncTask.Status.FINISHED
                && _LoadApps.apps != null && _LoadApps.apps.size() > 0) {
            appLoadListener.onLoadComplete(_LoadApps.apps);
        } else {
            _LoadApps = new LoadApps(context, appLoadListener);
            _LoadApps.execute();
        }
    }

    public static void destroy() {
        try {
            // Only an unfinished task is torn down; a finished result stays cached for the next
            // initLoading. Any exception here is swallowed.
            if (_LoadApps != null && _LoadApps.getStatus() != AsyncTask.Status.FINISHED) {
                _LoadApps.cancel(true);
                _LoadApps.apps.clear();
                _LoadApps.apps = null;
                _LoadApps = null;
            }
        } catch (Exception e) {
        }
    }

    private static class LoadApps extends AsyncTask<Void, Integer, Void> {
        /**
         * Replaced by the background result and read by initLoading as the cached list.
         */
        List<AppItem> apps;
        /**
         * Set on the background thread to the launcher-activity count and used as the progress
         * denominator; while it is 0, progress is not reported.
         */
        int length = 0;
        private final Context context;
        private final IOnAppLoadListener appLoadListener;

        LoadApps(Context context, IOnAppLoadListener appLoadListener) {
            apps = new ArrayList<>();
            this.context = context;
            this.appLoadListener = appLoadListener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            apps = inbackground();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (length > 0) {
                // Integer percent; for example, 30 of 120 done gives 3000 / 120 = 25.
                int percent = (values[0] * 100) / length;
                appLoadListener.onProgress(percent);
            }
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // sorting of all apps applock
            Collections.sort(apps);
            appLoadListener.onLoadComplete(apps);
        }

        private List<AppItem> inbackground() {
            List<AppItem> items = new ArrayList<>();

            int i;

            // query all launcher activities
            final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            // fetch all apps
            List<ResolveInfo> launcherApps = context.getPackageManager().queryIntentActivities(mainIntent, 0);

            //load already protected apps
            String[] list = AppListPreference.getInstance(context).getApplicationList();
            // Every launcher activity is compared linearly against all protected package names.
            int len = list.length;

            boolean included, isSystem;
            length = launcherApps.size();
            for (i = 0; i < length; i++) {
                ResolveInfo info = launcherApps.get(i);
                // check if this app is already a protected one
                included = false;
                for (int j = 0; j < len; j++) {
                    // Matching is by package name, so every launcher activity of a protected
                    // package is marked.
                    if (info.activityInfo.packageName.equals(list[j])) {
                        included = true;
                        break;
                    }
                }

                // to determine whether installed by system or user
                isSystem = false;
                try {
                    // If the lookup fails, isSystem stays false and the app is still added.
                    ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(info.activityInfo.packageName, PackageManager.GET_META_DATA);
                    // Our own package is skipped before it is added, and no progress is published
                    // for it.
                    if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                        isSystem = true;
                    else
                        isSystem = false;

                    // protecting our own package from adding it into array
                    if (appInfo.packageName.equals(context.getPackageName()))
                        continue;

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // add apps to array which will be used to display data in listview
                items.add(new AppItem(info.activityInfo.loadLabel(context.getPackageManager()).toString()
                        , info.activityInfo.name
                        , info.activityInfo.packageName, included
                        , checkImportance(info.activityInfo.packageName)
                        , isSystem));
                // Only the first value, the count of activities processed, is used by
                // onProgressUpdate; the item count is ignored.
                publishProgress(i + 1, items.size());
            }

            // checking whether package installer and system UI are already protected
            boolean pIncluded = false;
            boolean sIncluded = false;
            // The loop stops early once both special packages are found in the protected list.
            for (int j = 0; j < len; j++) {
                if ("com.android.packageinstaller".equals(list[j]))
                    pIncluded = true;
                if ("com.android.systemui".equals(list[j]))
                    sIncluded = true;
                if (sIncluded && pIncluded)
                    break;
            }

            try {
                // Here i equals the launcher count.
                publishProgress(i, items.size());
                ApplicationInfo info = context.getPackageManager().getApplicationInfo("com.android.packageinstaller", 0);
                // The package installer is always flagged as important, whatever checkImportance
                // would say.
                items.add(new AppItem(info.loadLabel(context.getPackageManager()).toString()
                        , info.name
                        , info.packageName
                        , pIncluded
                        , true
                        , (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Counts the system UI entry so the final progress step goes past the launcher count.
            i++;
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo("com.android.systemui", 0);
                // The system UI entry is only added on HONEYCOMB and later, though it is looked up
                // regardless.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    items.add(new AppItem(info.loadLabel(context.getPackageManager()).toString()
                            , info.name
                            , info.packageName
                            , sIncluded
                            , true
                            , (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0));
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            publishProgress(i, items.size());
            return items;
        }

        /**
         * Returns true only for a fixed set of three package names.
         */
        private boolean checkImportance(String packageName) {
            return "com.android.vending".equals(packageName)
                    || "com.android.settings".equals(packageName)
                    || "com.whatsapp".equals(packageName);
        }

    }

    /**
     * onProgress receives a percentage computed in onProgressUpdate, not a length.
     */
    public interface IOnAppLoadListener {
        void onLoadComplete(List<AppItem> apps);

        void onProgress(int length);

    }
}
