/*
 * Draws the home-screen widget with layout gomsintalk_widget_big2, using the army_end_date string
 * that the polling service saves in shared preferences. The service commits the date first and
 * then broadcasts an update carrying all widget ids; onUpdate passes each id to updateAppWidget,
 * which rebuilds the whole view and pushes it.
 */
package com.alnero.guninday;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

public class GomsintalkWidget extends AppWidgetProvider {
    private String str;
    private String receiveMsg;
    Bitmap lImg;
    Bitmap rImg;

    public GomsintalkWidget(){}

    /**
     * Both text views show the stored date, or empty text if the service has never saved one;
     * tapping either date view or the right image opens MainActivity in a new task.
     */
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.gomsintalk_widget_big2);
        views.setTextViewText(R.id.appwidget_text, sharedPreferences.getString("army_end_date",""));
        views.setTextViewText(R.id.appwidget_text_big, sharedPreferences.getString("army_end_date",""));

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName(context, MainActivity.class));
        // A single PendingIntent with request code 0 serves every widget instance and every tap
        // target, because FLAG_UPDATE_CURRENT keeps reusing it rather than creating new ones.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        views.setOnClickPendingIntent(R.id.appwidget_text_big, pendingIntent);
        views.setOnClickPendingIntent(R.id.appwidget_text, pendingIntent);
        views.setOnClickPendingIntent(R.id.right_fixed_image, pendingIntent);
        // Replaces the previous view of this instance completely, so any view not set here goes
        // back to the layout's defaults.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.gomsintalk_widget_big2);
            views.setTextViewText(R.id.appwidget_text,sharedPreferences.getString("army_end_date",""));
            views.setTextViewText(R.id.appwidget_text_big,sharedPreferences.getString("army_end_date",""));
            // Each id is drawn by updateAppWidget, which reads the preferences again and builds
            // its own view.
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.gomsintalk_widget_big2);
        views.setTextViewText(R.id.appwidget_text,sharedPreferences.getString("army_end_date",""));
        views.setTextViewText(R.id.appwidget_text_big,sharedPreferences.getString("army_end_date",""));
    }

    @Override
    public void onDisabled(Context context) {
    }
}
