package com.veltera.applock.homewidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.veltera.applock.R;
import com.veltera.applock.common.SettingPreference;

/**
 * The home screen widget: one button that shows whether locking is on and toggles it through
 * LockWidgetIntentReceiver.
 */
public class LockWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.home_widget);
        remoteViews.setImageViewResource(R.id.sync_button,
                SettingPreference.getInstance(context).isEnabled() ? R.drawable.widget_enabled : R.drawable.widget_disabled);
        remoteViews.setOnClickPendingIntent(R.id.sync_button, buildButtonPendingIntent(context));
        pushWidgetUpdate(context, remoteViews);
    }

    /**
     * The toggle: a broadcast of WIDGET_UPDATE_ACTION without extras to LockWidgetIntentReceiver.
     */
    public static PendingIntent buildButtonPendingIntent(Context context) {
        Intent intent = new Intent(context, LockWidgetIntentReceiver.class);
        intent.setAction(LockWidgetIntentReceiver.WIDGET_UPDATE_ACTION);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Shows remoteViews on every widget of this provider. */
    public static void pushWidgetUpdate(Context context, RemoteViews remoteViews) {
        AppWidgetManager.getInstance(context).updateAppWidget(
                new ComponentName(context, LockWidgetProvider.class), remoteViews);
    }
}
