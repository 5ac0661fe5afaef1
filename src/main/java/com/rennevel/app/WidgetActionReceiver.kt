/*
 * Handles the widget's copy broadcast. It shows a short toast, then opens MainActivity with a
 * copy_latest action URI, where the copy is performed. Broadcasts with any other action are
 * ignored.
 */
package com.rennevel.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

class WidgetActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == VoidWidgetProvider.ACTION_COPY_LATEST) {
            Toast.makeText(context, "VOID // Fetching latest clip...", Toast.LENGTH_SHORT).show()
            
            // Launch MainActivity to perform the copy
            val launchIntent = Intent(context, MainActivity::class.java).apply {
                data = Uri.parse("void://action?name=copy_latest")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // NEW_TASK is needed here because a receiver's context is not an activity.
            context.startActivity(launchIntent)
        }
    }
}
