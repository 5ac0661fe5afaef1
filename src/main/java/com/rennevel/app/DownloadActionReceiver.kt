/*
 * Turns a notification's cancel broadcast into a VoidDownloader.cancel call for the download it
 * names.
 */
package com.rennevel.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DownloadActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored.
        if (intent.action == VoidDownloader.ACTION_CANCEL_DOWNLOAD) {
            // A missing id extra reaches cancel as -1.
            VoidDownloader.cancel(context, intent.getIntExtra(VoidDownloader.EXTRA_DOWNLOAD_ID, -1))
        }
    }
}
