/*
 * Loads the list of lock-screen themes from a JSON file in app storage and refreshes that file
 * from a remote address. With a listener, it parses the list into ThemeItem objects and hands them
 * over. Without one, it checks whether the list's version changed and, if so, posts a notification
 * about the first theme. initLoading keeps one static LoadThemes task: it cancels a running task,
 * reuses a finished non-empty result, or starts a new parallel task. downloadFile writes the file
 * "themeslist" and readFile parses it back, falling back to a built-in list when the file is
 * missing or unparsable; destroy drops the cached task so the next call loads again.
 */
package com.veltera.applock.loading;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.os.AsyncTaskCompat;

import com.veltera.applock.LockScreenActivity;
import com.veltera.applock.R;
import com.veltera.applock.common.AppConsts;
import com.veltera.applock.model.ThemeItem;
import com.veltera.applock.widget.pattern.UnUsed;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadThemeList {

    /**
     * Passed through UnUsed.get in downloadFile to obtain the download URL; it is public, static
     * and not final, so any code can replace it before a download runs.
     */
    public static String link = "TwFn6vj7xwZVDBbejSoOqwtEsq1HrdYDTrrNKZICsVksktXoGrxIaSeRTymPjvCz";
    /**
     * The single task shared by every caller; its themes list doubles as the cached result
     * returned by later initLoading calls.
     */
    private static LoadThemes _loadAysnc;

    /**
     * A null listener switches the task to the new-theme check. Otherwise the listener is called
     * either right here with the cached list, or later on the main thread from onPostExecute.
     */
    public static void initLoading(final Context context, final IOnThemeLoadListener appLoadListener) {
        // Cancelling keeps the old task's result from ever reaching its listener, and nulling its
        // themes keeps it from being reused as a cache.
        if(_loadAysnc != null && _loadAysnc.getStatus() != AsyncTask.Status.FINISHED ){
            _loadAysnc.cancel(true);
            _loadAysnc.themes = null;
        }
        // A finished task is reused only for a listener and only when it produced at least one
        // theme; an empty result, or a call without a listener (the new-theme check), always
        // triggers a new load.
        if(_loadAysnc != null  && _loadAysnc.getStatus() == AsyncTask.Status.FINISHED
                && (_loadAysnc.themes != null && _loadAysnc.themes.size()>0) && appLoadListener != null){
            appLoadListener.onLoadComplete(_loadAysnc.themes);
        }else {
            _loadAysnc = new LoadThemes(context, appLoadListener);
            // executeParallel runs the task on the thread-pool executor, so it does not queue
            // behind other AsyncTasks on the serial executor.
            AsyncTaskCompat.executeParallel(_loadAysnc);
        }
    }

    /**
     * Cancels an unfinished task and forgets the cached list so the next initLoading starts a
     * fresh load; every exception is swallowed, so this never throws to the caller.
     */
    public static void destroy(){
        try {
            if(_loadAysnc != null) {
                if ((_loadAysnc.getStatus() != AsyncTask.Status.FINISHED)) {
                    _loadAysnc.cancel(true);
                }
                _loadAysnc.themes.clear();
                _loadAysnc.themes = null;
                _loadAysnc = null;
            }
        }catch (Exception ignored){}
    }

    /**
     * doInBackground fetches and parses on a worker thread, and onPostExecute delivers the result
     * or the notification on the main thread.
     */
    private static class LoadThemes extends AsyncTask<Void,Void,Void>{

        private final Context context;
        private final IOnThemeLoadListener themeLoadListener;
        private PackageManager pm;
        private List<ThemeItem> themes;
        /**
         * Static, so both values outlive a single task. oldVersion is set only by listener-less
         * runs, newVersion by every networked run; the default 9 equals the version in the
         * built-in list.
         */
        private static int oldVersion = 9,newVersion = 9;
        /**
         * Thumbnail of the first listed theme, fetched only in listener-less runs; while null, the
         * notification has no big-picture style.
         */
        private Bitmap notificationIcon;
        /**
         * Notification text, rebuilt from the first theme's appName in listener-less runs; it
         * keeps this default if reading the downloaded list fails.
         */
        private String newThemeName = "Try This new Theme";

        LoadThemes(Context context, IOnThemeLoadListener appLoadListener) {
            this.context = context;
            this.themeLoadListener = appLoadListener;
            pm = this.context.getPackageManager();
            themes = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONObject job = new JSONObject();

            // Offline, no download is attempted and only the stored file, or the built-in list, is
            // parsed.
            if(AppConsts.isNetworkAvailable(context)) {
                if(themeLoadListener == null){
                    // Without a listener this task only checks for a newer list to announce, and
                    // the version is taken from the stored file before the download replaces it,
                    // defaulting to 9.
                    oldVersion = readFile().optInt("version", 9);
                }
                try {
                    SharedPreferences mpPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                    long lTime = mpPreferences.getLong("checkUpdate", 0);
                    long cTime = System.currentTimeMillis();
                    // Refresh the list at most once a day, unless running without a listener
                    if ((cTime - lTime) > (24 * 3600 * 1000) || (cTime - lTime) < 0 || themeLoadListener == null) {
                        // The timestamp is saved before downloading, so a failed download still
                        // counts as the day's check; commit writes synchronously, which is
                        // acceptable on this worker thread.
                        mpPreferences.edit().putLong("checkUpdate", cTime).commit();
                        downloadFile();
                    }
                } catch (Exception e) {
                }

                // newVersion falls back to oldVersion when the list has no "version" key, so such
                // a list never triggers a notification.
                job = checkUpdate();
                newVersion = job.optInt("version", oldVersion);
                // Example: stored file version 9, downloaded version 10 gives oldVersion 9 and
                // newVersion 10, so onPostExecute posts the notification; no ThemeItems are built
                // on this path.
                if(themeLoadListener == null){
                    try {
                        JSONObject firstTheme = job.getJSONArray("themes").getJSONObject(0);
                        newThemeName = "Try "+ firstTheme.optString("appName","Special Theme") +" for AppLock Master";
                        // Picasso's get() loads the image synchronously, which is allowed here
                        // because this runs off the main thread; a failure leaves notificationIcon
                        // null.
                        notificationIcon = Picasso.with(context).load(firstTheme.getString("thumb_url")).get();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            } else {
                job = readFile();
            }

            try {
                // A missing "themes" array ends with an empty list, and an entry whose ThemeItem
                // constructor throws is skipped, so the list can be shorter than the array.
                JSONArray themeArray = job.getJSONArray("themes");
                for (int i = 0; i < themeArray.length(); i++) {
                    JSONObject themeJson = themeArray.getJSONObject(i);
                    try {
                        ThemeItem item = new ThemeItem(pm, themeJson);
                        themes.add(item);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            if(themeLoadListener != null) {
                themeLoadListener.onLoadComplete(themes);
            }else if(oldVersion != newVersion){
                notifyNewTheme();
            }
        }

        /**
         * Posts notification id 1, first cancelling any earlier one with that id so the new one
         * replaces it; tapping it opens LockScreenActivity, and any error is swallowed.
         */
        private void notifyNewTheme(){
            try {
                NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mManager.cancel(1);
                String message = "" + newThemeName;
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder( context);
                mBuilder.setContentTitle("New Theme Added for App Lock Master");
                mBuilder.setWhen(System.currentTimeMillis());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mBuilder.setSmallIcon( android.R.drawable.stat_sys_download_done);
                } else {
                    mBuilder.setSmallIcon( android.R.drawable.stat_sys_download_done);
                }
                mBuilder.setLargeIcon(BitmapFactory.decodeResource( context.getResources(), R.drawable.ic_launcher));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mBuilder.setPriority(Notification.PRIORITY_HIGH)
                            .setVibrate(new long[0]);
                }
                mBuilder.setAutoCancel(true);
                mBuilder.setContentText(message);

                if(notificationIcon != null){
                    mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(notificationIcon));
                }

                Intent Notifyintent = new Intent(context, LockScreenActivity.class);
                Notifyintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent each time,
                // updating its extras.
                PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context,0, Notifyintent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(pendingNotificationIntent);

                Notification notification = mBuilder.build();
                // These defaults are OR-ed into the built notification, adding the system's
                // default light, sound and vibration.
                notification.defaults |= Notification.DEFAULT_LIGHTS;
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                mManager.notify(1, notification);
            } catch (Exception e) {
            }
        }

        /**
         * Returns the stored list, downloading and rereading only when readFile returns null or
         * throws; readFile normally returns the built-in list on errors instead.
         */
        private JSONObject checkUpdate(){

            try {
                JSONObject job = readFile();
                if(job == null) {
                    downloadFile();
                    job = readFile();
                }
                return job;
            } catch (Exception e) {
                downloadFile();
                return readFile();
            }
        }

        /**
         * Streams the remote body into "themeslist" in 1 KB chunks; on failure the exception is
         * printed and the file may be left partly written, which readFile then cannot parse, so it
         * returns the built-in list.
         */
        private void downloadFile() {
            InputStream input = null;
            FileOutputStream output = null;
            try {
                String remote = UnUsed.get(link);
                URL url = new URL(remote);
                URLConnection conection = url.openConnection();
                conection.connect();

                input = new BufferedInputStream(url.openStream(), 1024);
                // readFile picks the directory in the same way: external app files dir, or the
                // cache dir when external storage is unavailable; both must agree or the file is
                // not found.
                File dir = context.getExternalFilesDir(null);
                if (dir == null) {
                    dir = context.getCacheDir();
                }
                if (!dir.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    dir.mkdirs();
                }
                File f =  new File(dir,"themeslist");
                //noinspection ResultOfMethodCallIgnored
                f.createNewFile();
                // FileOutputStream truncates the existing file, so each successful download fully
                // replaces the previous list.
                output = new FileOutputStream(f);

                byte data[] = new byte[1024];

                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

// flushing output
                output.flush();

// closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                e.printStackTrace();
                // An error partway leaves the streams open; a second close is harmless.
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (Exception ignored) {}
            }
        }

        /**
         * Reads the whole file line by line, joins the lines with newlines and parses them as one
         * JSON object; it returns null only if the built-in list below fails to parse.
         */
        private JSONObject readFile() {
            final String filePath = "themeslist";
            final FileInputStream fIn;
            try {
                File dir = context.getExternalFilesDir(null);
                if (dir == null) {
                    dir = context.getCacheDir();
                }
                if (!dir.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    dir.mkdirs();
                }
                File myFile = new File(dir, filePath);
                fIn = new FileInputStream(myFile);
                BufferedReader myReader = new BufferedReader(new InputStreamReader(
                        fIn));
                String aDataRow;
                String aBuffer = "";
                while ((aDataRow = myReader.readLine()) != null) {
                    aBuffer += aDataRow + "\n";
                }
                myReader.close();
                return new JSONObject(aBuffer);
            } catch (Exception e) {
                e.printStackTrace();
                // Fall back to the bundled theme list
                JSONObject job = null;
                try {
                    // optInt reads the quoted version "9" as the number 9, matching the defaults
                    // of oldVersion and newVersion.
                    job = new JSONObject("{version:\"9\",themes:[{appName:\"Holi Theme\",packageName:\"com.appsmaster.applock.holi.color.theme\",url:\"http://s24.postimg.org/kx76wd6et/theme.jpg\",thumb_url:\"http://s24.postimg.org/lbd49pfw5/theme_thumb.jpg\"},{appName:\"Rose Theme\",packageName:\"com.appsmaster.applock.rose.theme\",url:\"http://s27.postimg.org/676k18cpf/number_theme.jpg\",thumb_url:\"http://s9.postimg.org/6yk8bydsv/thumb.jpg\"},{appName:\"Love Theme\",packageName:\"com.appsmaster.applock.love.heart.theme\",url:\"http://s29.postimg.org/5st4r8pgn/theme.png\",thumb_url:\"http://s8.postimg.org/mil2w3a7p/theme_thumb.png\"},{appName:\"Kiss Theme\",packageName:\"com.appsmaster.applock.kiss.theme\",url:\"http://s21.postimg.org/if1umwhaf/number_theme.jpg\",thumb_url:\"http://s8.postimg.org/wgvhgww6d/number_thumb.jpg\"},{appName:\"Teddy Theme\",packageName:\"com.appsmaster.applock.teddy.theme\",url:\"http://s23.postimg.org/jav5yq3bv/pattern_theme.jpg\",thumb_url:\"http://s15.postimg.org/kp6qkttuz/pattern_thumb.jpg\"},{appName:\"Chocolate Theme\",packageName:\"com.appsmaster.applock.chocolate.theme\",url:\"http://s14.postimg.org/daq6u1uch/theme.jpg\",thumb_url:\"http://s30.postimg.org/m67vx6ctt/theme_thumb.jpg\"},{appName:\"Skull Theme\",packageName:\"com.appsmaster.applock.skull.theme\",url:\"http://s12.postimg.org/q52bvz9ct/theme.jpg\",thumb_url:\"http://s15.postimg.org/z0vso5mzf/theme_thumb.jpg\"},{appName:\"Night Club Theme\",packageName:\"com.appsmaster.applock.night.club.theme\",url:\"http://s7.postimg.org/4ixpnz8ez/theme.png\",thumb_url:\"http://s3.postimg.org/y7q9wenn7/theme_thumb.png\"},{appName:\"Summer Theme\",packageName:\"com.appsmaster.applock.summer.theme\",url:\"http://s11.postimg.org/cwrxbzq77/summer.png\",thumb_url:\"http://s27.postimg.org/i1uyyzwer/theme_thumb.jpg\"},{appName:\"Basketball Theme\",packageName:\"com.appsmaster.applock.basketball.theme\",url:\"http://s9.postimg.org/yy3sgz85r/theme.png\",thumb_url:\"http://s8.postimg.org/ov477t8ol/theme_thumb.png\"},{appName:\"Pizza Theme\",packageName:\"com.appsmaster.applock.pizza.theme\",url:\"http://s18.postimg.org/y5vfexkqh/pizza.png\",thumb_url:\"http://s18.postimg.org/cwv8k64ah/theme_thumb.jpg\"},{appName:\"Fruit Slice Theme\",packageName:\"com.appsmaster.applock.fruit.slice.heart.theme\",url:\"http://s12.postimg.org/3swl4cfnh/theme.png\",thumb_url:\"http://s3.postimg.org/nnlvcl6oj/theme_thumb.jpg\"},{appName:\"Wallpaper Theme\",packageName:\"com.appsmaster.applock.wallpaper.theme\",url:\"http://s4.postimg.org/6jbgumtd9/2pzcqix.jpg\",thumb_url:\"http://s9.postimg.org/vggln16kv/ezibr7.jpg\"},{appName:\"Raksha Bandhan Theme\",packageName:\"com.appsmaster.applock.rakshabandhan.rakhi.theme\",url:\"http://s24.postimg.org/awcgblwkl/rakshabandhan.png\",thumb_url:\"http://s1.postimg.org/yfw522kr3/theme_thumb.jpg\"},{appName:\"Indian Independence Theme\",packageName:\"com.appsmaster.applock.indian.independence.theme\",url:\"http://s30.postimg.org/bychc0fwh/theme.png\",thumb_url:\"http://s29.postimg.org/gh249949z/theme_thumb.png\"},{appName:\"Durga Ji Theme\",packageName:\"com.appsmaster.applock.durgaji.theme\",url:\"http://s9.postimg.org/uzve0litr/j09ok6.jpg\",thumb_url:\"http://s13.postimg.org/yhdixbj87/u4llg.jpg\"},{appName:\"Diwali Theme\",packageName:\"com.appsmaster.applock.diwali.diya.theme\",url:\"http://s13.postimg.org/7ny3k0xjb/theme.jpg\",thumb_url:\"http://s29.postimg.org/6kemd8kon/theme_thumb.jpg\"},{appName:\"Christmas Theme\",packageName:\"com.appsmaster.applock.christmas.xmas.theme\",url:\"http://s13.postimg.org/55x2qtus7/theme_thumb.png\",thumb_url:\"http://s27.postimg.org/phd4124tf/theme_thumb.jpg\"},{appName:\"New Year 2016 Theme\",packageName:\"com.appsmaster.applock.happy.newyear.theme\",url:\"http://s9.postimg.org/om1pjlojz/theme.png\",thumb_url:\"http://s3.postimg.org/8itf7s9pv/theme_thumb.jpg\"}]}");
                } catch (Exception ignored) {}
                return job;
            }
        }

    }
}
