/*
 * Decides, for each foreground app it reads, whether to show a lock before the app can be used.
 * onCreate must run first: it loads settings from the "AppLockService" preferences, registers a
 * receiver for unlock, screen and settings broadcasts, and schedules a repeating alarm that starts
 * AppMasterService. Each onStart call, while enabled, runs check, which reads the foreground
 * package and passes it to onActivityStarting. That method weighs the package against
 * lastRunningPackage, the temporary allow list and the locked list, then either locks it through
 * blockActivity or stops the lock service. The receiver and the check path share those lists and
 * settings fields.
 */
package com.veltera.applock.services.monitor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.veltera.applock.LockScreenActivity;
import com.veltera.applock.fp.FingerFactory;
import com.veltera.applock.services.AppMasterService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class MonitorAppImpl implements IMonitorApp {

    /**
     * Single instance handed out by getInst.
     */
    private static IMonitorApp _instance;
    private static final boolean _DEBUG = false;
    /**
     * True on API 21 and up; selects the usage-stats lookup of the foreground app over the
     * running-task lookup.
     */
    private static boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    /**
     * True only from API 22 up; gates the 200 ms monitorHandler message in startHanlder and
     * removeHanlder.
     */
    private static boolean isLollipop_LR = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP;

    private Context mContext;
    private SharedPreferences mPreferences;
    private PackageManager mPackageManager;
    private ActivityManager mActivityManager;

    private PendingIntent mPendingIntent;
    private AlarmManager mAlarmManager;
    private BroadcastReceiver bReceiver;

    /**
     * Package the user is currently let into, set after a successful unlock or when a non-locked
     * app comes forward; a repeat of it in onActivityStarting does not lock again, and screen off
     * clears it.
     */
    private String lastRunningPackage;

    /**
     * Relock delay in seconds from the "relock" preference, -1 when unset: 1 to 300 gives a timed
     * temporary allow, above 300 allows until screen off, and 0 or less turns temporary allows
     * off.
     */
    private int mRelockTimeout;
    /**
     * Whether locking should use the fingerprint lock screen; blockActivity also requires the
     * device to report fingerprint as enabled.
     */
    private boolean mFinger;

    /**
     * Runs the delayed removals from tempAllowedPackages on the thread that called onCreate.
     */
    private Handler handler;

    // save temp permitted packages
    private Hashtable<String, Runnable> tempAllowedPackages = new Hashtable<String, Runnable>();
    /**
     * Mirrors the "enable" preference; when false, onStart cancels the alarm instead of checking.
     */
    private boolean isEnabled;
    /**
     * Locked package names, parsed by initApps from the ";"-separated "applist" preference.
     */
    private List<String> apps = new ArrayList<>();

    /**
     * Interval of the alarm now scheduled, 0 when none; setAlarm skips rescheduling when asked for
     * the same value.
     */
    private long lastInterval=0;

    /**
     * Counts check calls so that every eleventh one requests a garbage collection.
     */
    private int count = 0;

    private AppOpsManager appOpsManager;
    /**
     * Cached result of isPermisstionAlowed, kept current by the app-ops watcher registered in
     * initL.
     */
    private boolean protectedL = false;
    private MonitorHandler monitorHandler;
    /**
     * Package and second name of the foreground app for the current check, cleared after each use.
     */
    private String[] startName ;

    /**
     * Guards setAlarm and removeAlarm so lastInterval and the scheduled alarm change together.
     */
    public static final Object mAlarmLock = new Object();

    /**
     * Removes one package from tempAllowedPackages when run; the map keeps each package's runnable
     * so a later unlock can cancel the pending removal with handler.removeCallbacks before posting
     * a new one.
     */
    private class RemoveFromTempRunnable implements Runnable {
        private String mPackageName;

        public RemoveFromTempRunnable(String packageName) {
            mPackageName = packageName;
        }

        @Override
        public void run() {
            tempAllowedPackages.remove(mPackageName);
        }
    }

    private MonitorAppImpl() {

    }

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static IMonitorApp getInst() {
        if (null == _instance) {
            _instance = new MonitorAppImpl();
        }

        return _instance;
    }

    /**
     * While enabled, runs one foreground check and re-queues the handler message; otherwise
     * cancels the alarm, which also drops that message.
     */
    @Override
    public void onStart() {
        if(isEnabled){
        check();
        startHanlder();
        }
        else{
            removeAlarm();
        }

    }

    @Override
    public void onDestroy() {
        // Expects bReceiver to have been registered by onCreate; unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        mContext.unregisterReceiver(bReceiver);
        removeAlarm();
    }

    @Override
    public void onCreate(Context context) {
        this.mContext = context;
        handler = new Handler();
        this.mPreferences = mContext.getSharedPreferences("AppLockService",
                Context.MODE_PRIVATE);
        // The monitor counts as on until a broadcast turns it off.
        isEnabled=mPreferences.getBoolean("enable",true);
        initApps();
        this.mRelockTimeout = mPreferences.getInt("relock", -1);
        boolean defualt = false;
        // The fingerprint default is read only on API 23 and up; older devices default to false.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            defualt = FingerFactory.isFingerPrintEnable(mContext);
        }

        this.mFinger = mPreferences.getBoolean("finger", defualt);
        final Intent intent = new Intent(mContext, AppMasterService.class);
        // Each delivery of the alarm through this pending intent starts AppMasterService.
        mPendingIntent = PendingIntent.getService(mContext, 0, intent, 0);
        this.mAlarmManager = (AlarmManager) mContext
                .getSystemService(Context.ALARM_SERVICE);
        mPackageManager = mContext.getPackageManager();
        // initL needs mPackageManager set above, and must run before getActivePackage below
        // because protectedL chooses how the foreground package is found.
        initL();
        mActivityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Seeds lastRunningPackage with the app in front now, so that app is not locked on the
        // first check.
        lastRunningPackage = getActivePackage();
        bReceiver = new BroadcastReceiver() {
            @Override
            public synchronized void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getAction() == null) {
                    return;
                }

                // After a successful unlock, the verified package gets a temporary allow shaped by
                // mRelockTimeout and becomes lastRunningPackage.
                if (intent != null
                        && "applock.open.varified".equals(intent
                        .getAction())) {
                    if (intent.hasExtra("applock.lock.package_name")) {
                        final String packagename = intent
                                .getStringExtra("applock.lock.package_name");

                        // Example: a timeout of 30 posts the removal after 30 * 1000 = 30000 ms;
                        // any pending removal for the same package is cancelled first, so the
                        // window restarts.
                        if (mRelockTimeout > 0 && mRelockTimeout <= 300) {
                            if (tempAllowedPackages.containsKey(packagename)) {
                                handler.removeCallbacks(tempAllowedPackages
                                        .get(packagename));
                            }

                            Runnable runnable = new RemoveFromTempRunnable(
                                    packagename);
                            tempAllowedPackages.put(packagename, runnable);
                            handler.postDelayed(runnable, mRelockTimeout * 1000);
                        }

                        // Above 300 the runnable is stored but never posted, so the allow lasts
                        // until screen off clears the map.
                        if (mRelockTimeout > 300) {
                            Runnable runnable = new RemoveFromTempRunnable(
                                    packagename);
                            tempAllowedPackages.put(packagename, runnable);
                        }

                        // Set even when no temporary allow applies, so the unlocked app is not
                        // locked again while it stays in front.
                        lastRunningPackage = packagename;
                    }
                } else {
                    try {
                        // Screen off forgets the last app, drops untimed allows and stops polling;
                        // timed allows keep their own delayed removal.
                        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                            lastRunningPackage = null;
                            if (mRelockTimeout > 300)
                                tempAllowedPackages.clear();
                            removeAlarm();
                        } else if (Intent.ACTION_SCREEN_ON.equals(intent
                                .getAction())) {
                            // Restarts polling at 300 ms; does nothing when that interval is
                            // already scheduled.
                            setAlarm(300);
                        } else if ("applock.kill.process"
                                .equalsIgnoreCase(intent.getAction())) {
                            // -1 marks a missing "pid" extra.
                            int id = intent.getIntExtra("pid", -1);
                            if (id != -1) {
                                android.os.Process.killProcess(id);
                            }
                        } else if ("applock.finger.updated"
                                .equalsIgnoreCase(intent.getAction())) {
                            if (intent.hasExtra("finger")) {
                                updateFinger(intent.getBooleanExtra("finger",
                                        false));

                            } else {
                                Log.e("Error", "MListener is null");
                            }
                        } else if ("applock.list.updated"
                                .equalsIgnoreCase(intent.getAction())) {
                            if (intent.hasExtra("packages")) {
                                updateList(intent.getStringExtra("packages"));

                            } else {
                                Log.e("Error", "MListener is null");
                            }
                        } else if ("applock.relock.updated"
                                .equalsIgnoreCase(intent.getAction())) {
                            // Applied only when the extra is present, so the -1 default is never
                            // stored from here.
                            if (intent.hasExtra("relock_timeout")) {
                                updateRelock(intent.getIntExtra("relock_timeout",
                                        -1));
                            }
                        }
                        else if ("applock.enable.disble.lock"
                                .equalsIgnoreCase(intent.getAction())) {
                            // Persists the new state, refreshes the service notification when the
                            // context is AppMasterService, and starts or stops polling to match.
                            boolean state = intent.getBooleanExtra("lock_state",false);
                            isEnabled=state;
                                if(mPreferences!=null)
                                    mPreferences.edit().putBoolean("enable",state).commit();

                                if(mContext instanceof AppMasterService){
                                    ((AppMasterService)mContext).upadateNotification(state);
                                }
                            if(state){
                                setAlarm(300);
                            }
                            else {
                                removeAlarm();
                            }
                        }

                    }catch (Exception e ){}
                }
            }
        };

        // Each action added here has a branch in onReceive above.
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("applock.open.varified");
        mFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mFilter.addAction(Intent.ACTION_SCREEN_ON);
        mFilter.addAction("applock.kill.process");
        mFilter.addAction("applock.enable.disble.lock");

        mFilter.addAction("applock.list.updated");
        mFilter.addAction("applock.relock.updated");
        mFilter.addAction("applock.finger.updated");
        // Senders must hold this app's signature permission, so other apps cannot pass a locked
        // package or change the settings; the system's screen broadcasts still arrive.
        mContext.registerReceiver(bReceiver, mFilter, "com.veltera.applock.permission.LOCK_EVENTS", null);


        // Starts polling with a 300 ms interval of elapsed realtime.
        setAlarm(300);
    }

    /**
     * Schedules the repeating alarm, first firing now and then every interval ms, only when
     * interval differs from lastInterval; e.g. setAlarm(300) right after removeAlarm reschedules
     * because lastInterval is 0, but a second setAlarm(300) is ignored.
     */
    private void setAlarm(long interval) {
        synchronized (mAlarmLock){
            if(interval!=lastInterval && mAlarmManager!=null &&mPendingIntent!=null){
                removeAlarm();
                lastInterval=interval;
        mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime(), interval, mPendingIntent);
                startHanlder();
            }
        }
    }

    /**
     * Replaces any pending message 1 with one delivered after 200 ms.
     */
    private void startHanlder(){
        if(isLollipop_LR) {
            if (monitorHandler == null)
                monitorHandler = new MonitorHandler(this);

            monitorHandler.removeMessages(1);
            monitorHandler.sendEmptyMessageDelayed(1, 200);
        }
    }
    private void removeHanlder(){
        if(isLollipop_LR) {
            if (monitorHandler != null)
                monitorHandler.removeMessages(1);
        }
    }

    /**
     * Resets lastInterval to 0 so the next setAlarm call always reschedules, and also drops the
     * pending handler message.
     */
    private void removeAlarm() {
        synchronized (mAlarmLock) {
            if (mAlarmManager != null && mPendingIntent != null) {
            lastInterval=0;
            mAlarmManager.cancel(mPendingIntent);
                removeHanlder();
            }
        }
    }

    /**
     * Reads the top activity of the most recent task and returns its package and short class name,
     * or null when that package is not installed.
     */
    private String[] getPName() {
        String[] names = null;
        try {
        ActivityManager.RunningTaskInfo foregroundTaskInfo = mActivityManager
                .getRunningTasks(1).get(0);

        String foregroundTaskPackageName = foregroundTaskInfo.topActivity
                .getPackageName();
        String foregroundTaskActivityName = foregroundTaskInfo.topActivity
                .getShortClassName().toString();
        PackageInfo foregroundAppPackageInfo = mPackageManager.getPackageInfo(
                foregroundTaskPackageName, 0);
        if (foregroundAppPackageInfo != null) {
            names = new String[]{foregroundAppPackageInfo.packageName,foregroundTaskActivityName} ;
        } }catch (PackageManager.NameNotFoundException e){}

        return names;
    }

    /**
     * Feeds the foreground app to onActivityStarting as {package, second name}; on API 21 and up
     * the second value is the app label, not an activity name, and any result not of length two is
     * skipped.
     */
    private void check(){
        if(startName==null){
            if (isLollipop) {
                startName = getPNameL();
            } else {
                startName = getPName();
            }
        }
            if(startName!=null&&startName.length==2){
                onActivityStarting(startName[0],startName[1]);
            }
            // With count starting at 0, the eleventh call raises it to 11, resets it and calls
            // System.gc.
            count++;
        // Cleared so the next check reads the foreground app afresh.
        startName=null;
            if(count>10) {
                count=0;
                System.gc();
            }

    }

    /**
     * Rewrites the preference and rebuilds apps only when the list has changed.
     */
    public void updateList(String packages) {
        if(!mPreferences.getString("applist","").equals(packages)) {
            mPreferences.edit().putString("applist", packages).commit();
            initApps();
        }
    }
    private void updateFinger(boolean finger) {
        mFinger = finger;
        mPreferences.edit().putBoolean("finger",finger).commit();
    }

    /**
     * Example: "a.b;c.d" gives two entries; an empty preference gives one empty string, which
     * matches no real package.
     */
    public void initApps() {
        apps.clear();
        String[] mApplicationList = mPreferences.getString("applist", "").split(
                ";");
        apps.addAll(Arrays.asList(mApplicationList));
    }

    /**
     * Stored as given; onReceive and onActivityStarting read mRelockTimeout to choose a timed,
     * untimed or no allow.
     */
    public void updateRelock(int relockTimeout) {
        mRelockTimeout = relockTimeout;
        mPreferences.edit().putInt("relock",relockTimeout).commit();

    }

    /**
     * Skips this app itself; a repeat of lastRunningPackage stops the lock service. Otherwise a
     * temporarily allowed package is let through, a locked package goes to blockActivity without
     * becoming lastRunningPackage, and any other package stops the lock service and becomes
     * lastRunningPackage.
     */
    public void onActivityStarting(String packageName,String activityName) {
        synchronized (this) {
            if (packageName != null) {
                if (!packageName.equals(mContext.getPackageName())) {
                    if (lastRunningPackage != null && packageName.equals(lastRunningPackage)) {
                        final Intent intent = new Intent("applock.open.applock_service");
                        intent.setPackage(mContext.getPackageName());
                        mContext.stopService(intent);
                    } else {
                        try {

                            // With mRelockTimeout at 0 or less, stored allows are ignored.
                            if (mRelockTimeout > 0 && tempAllowedPackages.containsKey(packageName)) {
                                // Package is temporarily allowed, do nothing
                                return;
                            } else {
                                if (apps.contains(packageName)) {
                                    blockActivity(packageName, activityName);
                                    // the last running package is set once the lock screen is passed
                                    return;
                                } else {
                                    final Intent intent = new Intent("applock.open.applock_service");
                                    intent.setPackage(mContext.getPackageName());
                                    mContext.stopService(intent);
                                }
                            }
                        } catch (Exception e) {
                        }
                        lastRunningPackage = packageName;
                    }
                }
            }
        }
    }

    /**
     * Shows the fingerprint lock screen in a new task when fingerprint is chosen and available,
     * except for com.android.systemui, which gets the lock service instead; both paths pass the
     * package and, when known, the activity name as extras.
     */
    private void blockActivity(String packageName,String activityName) {
        try {
            if (mFinger && FingerFactory.isFingerPrintEnable(mContext)&&!"com.android.systemui".equals(packageName)) {

                final Intent intent = new Intent(mContext, LockScreenActivity.class);
                intent.setPackage(mContext.getPackageName());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if(activityName!=null)
                    intent.putExtra("applock.blocked.activity_name", activityName);
                intent.putExtra("applock.blocked.package_name", packageName);
                mContext.startActivity(intent);


            } else {
                final Intent intent = new Intent(
                        "applock.open.applock_service");
                intent.setPackage(mContext.getPackageName());
                if(activityName!=null)
                    intent.putExtra("applock.blocked.activity_name", activityName);
                intent.putExtra("applock.blocked.package_name", packageName);
                mContext.startService(intent);

            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns true as soon as any network reports CONNECTED, checking every network on API 21 and
     * up or all network infos below it, and false when none is connected.
     */
    @SuppressLint("NewApi")
    public static boolean isNetworkAvailable(Context context) {

        NetworkInfo networkInfo;
        boolean flag = true;

        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            if (isLollipop) {
                Network networks[] = connectivityManager.getAllNetworks();

                for (Network network : networks) {
                    networkInfo = connectivityManager.getNetworkInfo(network);
                    if (networkInfo != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                        return flag;
                    }
                }
            } else {
                NetworkInfo[] info = null;
                if (connectivityManager != null) {

                    info = connectivityManager.getAllNetworkInfo();
                    if (info != null) {
                        for (NetworkInfo anInfo : info) {
                            if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
                                return flag;
                            }
                        }
                    }
                }
            }
            flag = false;
        }
        return flag;
    }

    /**
     * Caches whether this app may read usage stats and registers a watcher that refreshes
     * protectedL whenever that app-op changes for this package, so a grant in settings applies
     * without a restart.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initL() {
        if (isLollipop) {
            appOpsManager = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
            protectedL = isPermisstionAlowed();
            appOpsManager.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, mContext.getPackageName(), new AppOpsManager.OnOpChangedListener() {
                @Override
                public void onOpChanged(String op, String packageName) {
                    if (null != packageName && null != op
                            && op.equals(AppOpsManager.OPSTR_GET_USAGE_STATS)
                            && packageName.equals(mContext.getPackageName())) {
                        protectedL= isPermisstionAlowed();
                    }

                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean isPermisstionAlowed() {
        try {
            if (isLollipop) {
                if (appOpsManager == null)
                    appOpsManager = (AppOpsManager)mContext.getSystemService(Context.APP_OPS_SERVICE);
                ApplicationInfo applicationInfo=null;
                applicationInfo = mPackageManager.getApplicationInfo(mContext.getPackageName(), 0);
                    int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        applicationInfo.uid, applicationInfo.packageName);
                return (mode == AppOpsManager.MODE_ALLOWED);
            } else
                return false;
        }catch (PackageManager.NameNotFoundException e ){}
        return false;
    }


    /**
     * Returns the app's display label, or null on any failure.
     */
    private String getAppLabel(String pName){
        String label = null;
        try {
            label = mPackageManager.getPackageInfo(pName, 0).applicationInfo.loadLabel(mPackageManager).toString();

        }catch (Exception e ){}
        return label;
    }

    /**
     * With usage-stats access on API 21 and up, defers to getProcessNew; otherwise returns the
     * first running process that hosts exactly one package at foreground importance, or null if
     * none matches or on error.
     */
    private String getActivePackage() {
        String processNew = null;
        if (isLollipop && protectedL) {
            return getProcessNew();
        } else {
            try {
                List<ActivityManager.RunningAppProcessInfo> processInfos = mActivityManager.getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
                    if (processInfo.pkgList.length == 1 && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        processNew = processInfo.pkgList[0];
                        break;
                    }
                }
                processInfos.clear();

                return processNew;
            } catch (Exception e) {
            }
        }

        return processNew;
    }
/**
 * Returns {package, label} for the active package; the label is null when its lookup fails.
 */
private String[] getPNameL(){
    String[] names = null;
    try{
    String pName = getActivePackage();
    if (pName!=null) {
        names = new String[]{pName, getAppLabel(pName)};
    }}catch (Exception e ){}

    return names;
}

    /**
     * Queries daily usage buckets over the last 300000 ms (five minutes) and returns the package
     * with the latest last-used time. The TreeMap is keyed on that time, so of two packages
     * sharing one, the later in the list wins; null when there are no stats or on error.
     */
    @SuppressLint("NewApi")
    private String getProcessNew() {
        try {
            UsageStatsManager usage = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            Calendar c = Calendar.getInstance();

            time = c.getTimeInMillis();
            List<UsageStats> stats =
                    usage.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                            time -300000, time);
            if (null != stats) {
                SortedMap<Long, UsageStats> runningTask = new TreeMap<Long, UsageStats>();
                for (UsageStats usageStats : stats) {
                    runningTask.put(usageStats.getLastTimeUsed(),
                            usageStats);
                }
                if (runningTask.isEmpty()) {
                    return null;
                }
                return runningTask.get(runningTask.lastKey()).getPackageName();
            }
        }catch (Exception e ){}
        return null;
    }

}
