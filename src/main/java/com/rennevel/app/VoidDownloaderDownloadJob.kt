/*
 * Suspending entry point that hands one download's parameters to VoidDownloader.executeDownload; a
 * null context throws before that call.
 */
package com.rennevel.app

import android.content.Context

suspend fun downloadJob(appContext: Context?, downloadId: Int, url: String, userAgent: String?, contentDisposition: String?, mimeType: String, initialName: String) {
        VoidDownloader.executeDownload(appContext!!, downloadId, url, userAgent, contentDisposition, mimeType, initialName)
}
