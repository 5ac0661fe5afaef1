package com.rennevel.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews

class VoidWidgetProvider : AppWidgetProvider() {
    /**
     * The system passes the ids that need refreshing, and each one is rebuilt the same way.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    companion object {
        /**
         * WidgetActionReceiver compares incoming broadcasts against this exact string, so both
         * sides must share this constant.
         */
        const val ACTION_COPY_LATEST = "com.rennevel.app.ACTION_COPY_LATEST"

        /**
         * Builds a fresh RemoteViews on every call, so all click targets are reassigned each time.
         */
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.widget_void)

            // Main app intent
            val intent = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK is required because the widget host starts MainActivity from outside
                // any activity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Request codes 0 to 4 keep these PendingIntents distinct. FLAG_UPDATE_CURRENT
            // refreshes an existing match in place, and FLAG_IMMUTABLE stops the widget host from
            // altering the intent.
            val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // The root and header share one intent, so tapping either just opens the app.
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)
            views.setOnClickPendingIntent(R.id.widget_header, pendingIntent)

            // Paste
            val pasteIntent = Intent(context, MainActivity::class.java).apply {
                // The data URI is the only thing that separates this intent from the plain launch
                // intent above.
                data = Uri.parse("void://action?name=paste")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            val pastePendingIntent = PendingIntent.getActivity(context, 1, pasteIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            views.setOnClickPendingIntent(R.id.btn_paste, pastePendingIntent)

            // Upload
            val uploadIntent = Intent(context, MainActivity::class.java).apply {
                data = Uri.parse("void://action?name=upload")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            val uploadPendingIntent = PendingIntent.getActivity(context, 2, uploadIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            views.setOnClickPendingIntent(R.id.btn_upload, uploadPendingIntent)

            // Download Latest
            val downloadIntent = Intent(context, MainActivity::class.java).apply {
                data = Uri.parse("void://action?name=download_latest")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            val downloadPendingIntent = PendingIntent.getActivity(context, 3, downloadIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            views.setOnClickPendingIntent(R.id.btn_download, downloadPendingIntent)

            // Copy Latest (Background Receiver)
            val copyIntent = Intent(context, WidgetActionReceiver::class.java).apply {
                action = ACTION_COPY_LATEST
            }
            // This is a broadcast rather than an activity, so the tap goes to WidgetActionReceiver
            // first.
            val copyPendingIntent = PendingIntent.getBroadcast(context, 4, copyIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            views.setOnClickPendingIntent(R.id.btn_copy, copyPendingIntent)

            // Nothing on screen changes until this call pushes the assembled views to the host.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * Looks up every placed instance of this provider so the app can refresh widgets outside
         * onUpdate; with no instances, the loop does nothing.
         */
        fun updateAllWidgets(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val thisWidget = ComponentName(context, VoidWidgetProvider::class.java)
            val allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget)
            for (widgetId in allWidgetIds) {
                updateAppWidget(context, appWidgetManager, widgetId)
            }
        }
    }
}
