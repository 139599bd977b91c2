/*
 * Handles the home-screen lock widget's button broadcasts. On the update action it either toggles
 * the enabled flag stored in SettingPreference or forces it off, then redraws the button and
 * pushes the RemoteViews through LockWidgetProvider. Turning the lock on happens right away.
 * Turning it off from the toggle path opens an unlock activity and leaves the flag unchanged; only
 * the intent path that carries extras clears it here. updateWidgets asks LockWidgetProvider to
 * refresh every placed widget through the standard app-widget update broadcast.
 */
package com.veltera.applock.homewidget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.veltera.applock.R;
import com.veltera.applock.common.SettingPreference;

public class LockWidgetIntentReceiver extends BroadcastReceiver {
    public static int clickCount = 0;
    public static String WIDGET_UPDATE_ACTION = "com.veltera.applock.intent.action.UPDATE_WIDGET";
    public static String WIDGET_UPDATE_ONLY = "com.veltera.applock.intent.action.UPDATE_ONLY";


    @Override
    public void onReceive(final Context context, final Intent intent) {
        // an update intent with extras disables the lock, without extras it toggles it
        if (intent.getAction().equals(WIDGET_UPDATE_ACTION)) {
            // Any non-null extras bundle selects the disable path, whatever it contains; a bare
            // update intent toggles.
            if (intent.getExtras() != null)
                disableLock(context);
            else
                updateWidgetPictureAndButtonListener(context);
        }
    }

    /**
     * Sends the platform update action to LockWidgetProvider with the ids of all its placed
     * instances.
     */
    public static void updateWidgets(Context context) {
        Intent intent = new Intent(context, LockWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // The ids are looked up fresh on each call, so widgets added or removed since the last
        // refresh are accounted for.
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, LockWidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    private void updateWidgetPictureAndButtonListener(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.home_widget);

        // Holds the target state, the negation of the stored flag; for example, a stored false
        // gives true, which takes the enable branch.
        boolean enableStatus = !SettingPreference.getInstance(context).isEnabled();

        if (enableStatus) {
            remoteViews.setImageViewResource(R.id.sync_button, R.drawable.widget_enabled);
            SettingPreference.getInstance(context).setEnabled(enableStatus);
            Toast.makeText(context, R.string.txt_app_secure, Toast.LENGTH_SHORT).show();
        } else {
            // disabling requires unlocking first
            Intent intent = new Intent("appMaster.open.lock");
            // The activity is started from a receiver's context, not an activity, so it needs a
            // new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("applock.blocked.activity_name", context.getString(R.string.txt_app_unlock_all))
                    .putExtra("applock.blocked.package_name", context.getPackageName());
            context.startActivity(intent);
        }

        // Register an onClickListener
        remoteViews.setOnClickPendingIntent(R.id.sync_button, LockWidgetProvider.buildButtonPendingIntent(context));

        // Push update for this widget to the home screen
        LockWidgetProvider.pushWidgetUpdate(context.getApplicationContext(), remoteViews);
    }

    /**
     * Only clears the flag and shows the disabled image when the lock is currently on; otherwise
     * it just rebinds the click intent and pushes the layout unchanged.
     */
    private void disableLock(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.home_widget);

        boolean enableStatus = SettingPreference.getInstance(context).isEnabled();

        if (enableStatus) {
            remoteViews.setImageViewResource(R.id.sync_button, R.drawable.widget_disabled);
            Toast.makeText(context, R.string.txt_app_unsecure, Toast.LENGTH_SHORT).show();
            SettingPreference.getInstance(context).setEnabled(false);
        }

        // Register an onClickListener
        remoteViews.setOnClickPendingIntent(R.id.sync_button, LockWidgetProvider.buildButtonPendingIntent(context));

        LockWidgetProvider.pushWidgetUpdate(context.getApplicationContext(), remoteViews);
    }
}
