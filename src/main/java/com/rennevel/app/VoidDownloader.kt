/*
 * Runs file downloads on a background IO coroutine scope and saves each result into a VOID folder
 * under the public Downloads directory, through MediaStore on Android 10 and later or as a plain
 * file on older releases. download() assigns an id, guesses a first filename, posts a progress
 * notification and launches executeDownload. executeDownload either decodes a data: URL through
 * handleDataUriDownload or follows up to five HTTP redirects by hand, then parses the final name
 * and MIME type and streams the body with throttled progress updates. Two concurrent maps shared
 * by every download, activeDownloads and cancelledDownloads, let cancel() mark an id, close its
 * connection and stream, and delete its partial output while the worker polls the mark between
 * steps. The download id doubles as the notification id, so the progress, completed and failure
 * notifications for one download replace each other.
 */
package com.rennevel.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.MediaStore
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * VoidDownloader
 * 
 * Background file downloader that saves into Download/VOID.
 * - Uses MediaStore (Download/VOID) on Android 10+ and the public Downloads directory on Android 9 and below.
 * - Resolves filenames and file extensions, follows redirects, and sends User-Agent & Cookies.
 * - Throttles progress notifications.
 * - Posts completion notifications with thumbnail previews and open / share actions.
 * - Deletes partial files when a download is cancelled or fails.
 */
object VoidDownloader {
    private const val BUFFER_SIZE = 32768 // 32 KB buffer
    private const val CHANNEL_PROGRESS = "void_downloads_progress"
    private const val CHANNEL_COMPLETE = "void_downloads_complete"
    /**
     * Minimum gap in milliseconds between progress notifications when the percentage has changed;
     * the streaming loop also forces an update once a full second has passed.
     */
    private const val THROTTLE_MS = 250L
    /**
     * Accent colour for every notification built here, and the light colour of the completion
     * channel.
     */
    private const val CRIMSON_COLOR = "#dc2626"

    // Custom actions & Extras for Receiver
    const val ACTION_CANCEL_DOWNLOAD = "com.rennevel.app.ACTION_CANCEL_DOWNLOAD"
    /**
     * Key under which the progress notification's cancel broadcast carries the download id, paired
     * with ACTION_CANCEL_DOWNLOAD.
     */
    const val EXTRA_DOWNLOAD_ID = "download_id"

    // Coroutine scope running on standard IO thread pool
    private val downloaderScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Ids start at 1001 because incrementAndGet runs before first use. The atomic counter keeps
     * concurrent callers from sharing an id. Each id is used as the notification id, and offset by
     * 100000 and 200000 for the share and cancel PendingIntent request codes.
     */
    private val idCounter = AtomicInteger(1000)

    // Active downloads tracking
    private val activeDownloads = ConcurrentHashMap<Int, ActiveDownload>()
    /**
     * Ids marked by cancel(). The worker checks this set before connecting, on each redirect hop,
     * before streaming, for every buffer read and after streaming, and its finally block removes
     * the id again.
     */
    private val cancelledDownloads = ConcurrentHashMap.newKeySet<Int>()

    /**
     * Per-download handles that cancel() needs to tear down a transfer from another thread. Only
     * job and filename are set at creation. executeDownload fills in the connection once it is
     * opened, and the stream, MediaStore uri and file once the target exists, so any of them can
     * still be null when cancel() runs.
     */
    private data class ActiveDownload(
        val job: Job,
        var connection: HttpURLConnection? = null,
        var outputStream: OutputStream? = null,
        var uri: Uri? = null,
        var file: File? = null,
        val filename: String
    )

    /**
     * Initializes VoidDownloader channels.
     */
    fun init(context: Context) {
        val appContext = context.applicationContext
        // Runs again on every download; registering a channel id that already exists updates its
        // name and description instead of adding a second channel.
        createNotificationChannels(appContext)
    }

    private fun createNotificationChannels(context: Context) {
        // The two channels are built first and registered together at the end; once a channel
        // exists, the user's own changes to its importance and alerts are kept by the system.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Background Download Progress Channel (Low importance, no visual/audible alerts)
        val progressChannel = NotificationChannel(
            CHANNEL_PROGRESS,
            context.getString(R.string.channel_downloads_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = context.getString(R.string.channel_downloads_desc)
            // Progress notifications are ongoing and frequent, so this channel turns off badges,
            // lights and vibration; IMPORTANCE_LOW already keeps them silent.
            setShowBadge(false)
            enableLights(false)
            enableVibration(false)
        }

        // Download Complete/Failed Notification Channel (Default importance, shows badge and lights)
        val completeChannel = NotificationChannel(
            CHANNEL_COMPLETE,
            context.getString(R.string.channel_complete_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = context.getString(R.string.channel_complete_desc)
            setShowBadge(true)
            enableLights(true)
            // The light colour only shows on devices with a notification LED, and only because
            // lights are enabled on the line above.
            lightColor = Color.parseColor(CRIMSON_COLOR)
        }

        notificationManager.createNotificationChannels(listOf(progressChannel, completeChannel))
    }

    /**
     * Entry point for downloading files.
     * This schedules a coroutine on the background IO thread pool, sets up progress notifications
     * and keeps the CPU awake using a partial wakelock.
     *
     * @param context Context used for starting downloads
     * @param url The network URL (https, data URI etc) to retrieve
     * @param userAgent User-Agent header to send
     * @param contentDisposition Content-Disposition header value, if known
     * @param mimeType MIME type, if known
     * @return Sequence ID of the download notification (used for cancel interactions)
     */
    fun download(
        context: Context,
        url: String,
        userAgent: String? = null,
        contentDisposition: String? = null,
        mimeType: String? = null
    ): Int {
        // Only the application context is kept, since it is captured by the coroutine and by Toast
        // and notification calls that outlive the caller.
        val appContext = context.applicationContext
        init(appContext) // Guarantee that notification channels exist

        // The id is taken before anything else so the placeholder notification, the worker and the
        // activeDownloads entry all use the same number.
        val downloadId = idCounter.incrementAndGet()
        
        // Setup initial guess of filename before any network calls for early display
        val initialFilename = guessInitialFilename(url, contentDisposition, mimeType)

        // Post a setup notification instantly so the user gets instant feedback
        postProgressNotification(appContext, downloadId, initialFilename, 0, -1, -1)

        // Launch download coroutine in background
        val job = downloaderScope.launch {
            // executeDownload catches every Throwable in its body, so the launched job does not
            // fail inside the SupervisorJob scope or affect other downloads.
            executeDownload(
                context = appContext,
                downloadId = downloadId,
                initialUrl = url,
                userAgent = userAgent,
                initialDisposition = contentDisposition,
                initialMime = mimeType,
                initialFilename = initialFilename
            )
        }
        
        // The entry is stored after launch returns. The worker attaches its connection and stream
        // to it through ?. calls, which do nothing if the entry is absent.
        activeDownloads[downloadId] = ActiveDownload(job = job, filename = initialFilename)
        // Callers pass this id to cancel(); it is also the id of every notification this download
        // posts.
        return downloadId
    }

    /**
     * Programmatically cancels a download notification & thread.
     */
    fun cancel(context: Context, downloadId: Int) {
        val appContext = context.applicationContext
        // Mark as cancelled so the executing worker thread cleans up resources
        cancelledDownloads.add(downloadId)

        // Removing the entry here means a second cancel() for the same id finds none, so it only
        // dismisses the notification and shows a Toast naming media.
        val active = activeDownloads.remove(downloadId)
        
        // Terminate network connection & cancel coroutine
        try {
            // Disconnecting makes a read blocked in the worker's streaming loop throw. The
            // worker's catch block counts the resulting socket-closed message as a cancellation.
            active?.connection?.disconnect()
        } catch (_: Exception) {}
        
        try {
            // Coroutine cancellation is cooperative and does not interrupt a blocking stream read,
            // which is why the connection is disconnected first.
            active?.job?.cancel(CancellationException("Download cancelled by user"))
        } catch (_: Exception) {}

        // Close output stream
        try {
            // The worker also closes this stream during its own cleanup; whichever close runs
            // second can only raise an exception, and that exception is swallowed.
            active?.outputStream?.close()
        } catch (_: Exception) {}

        // Delete partial/corrupt file
        try {
            val uri = active?.uri
            // The MediaStore uri is attached only on Android 10 and later, and deleting it removes
            // the pending entry together with its partial bytes.
            if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                appContext.contentResolver.delete(uri, null, null)
            }
            // On older releases, and on newer ones where the DATA column gave a usable path, the
            // partial file is also deleted directly.
            val file = active?.file
            if (file != null && file.exists()) {
                file.delete()
            }
        } catch (_: Exception) {}

        // Dismiss progress notification
        try {
            val nm = NotificationManagerCompat.from(appContext)
            // The progress notification shares the download id, so cancelling that id removes it.
            nm.cancel(downloadId)
        } catch (_: Exception) {}

        // If the worker already finished and removed its entry, the Toast falls back to the word
        // media.
        val filename = active?.filename ?: "media"
        
        // Show brief helpful Toast
        Handler(Looper.getMainLooper()).post {
            // Toast needs a Looper thread, so it is posted to the main looper whatever thread
            // called cancel().
            Toast.makeText(
                appContext,
                "Cancelled download of $filename",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Core download network streaming configuration
     */
    internal suspend fun executeDownload(
        context: Context,
        downloadId: Int,
        initialUrl: String,
        userAgent: String?,
        initialDisposition: String?,
        initialMime: String?,
        initialFilename: String
    ) {
        // Prevent OS from putting device to sleep during transfers
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // Each call creates its own wake lock, tagged with the download id. Acquiring it is
        // best-effort: a null PowerManager or a failed acquire lets the download run without one.
        val wakeLock = powerManager?.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "VOID:Downloader-$downloadId"
        )
        try {
            // The timeout releases the lock by itself after ten minutes even if the transfer is
            // still running; the finally block releases it sooner when the download ends.
            wakeLock?.acquire(10 * 60 * 1000L) // max 10 minutes
        } catch (_: Exception) {}

        // These handles are declared outside the try so the catch block can close and delete
        // whatever was created and the finally block can disconnect.
        var connection: HttpURLConnection? = null
        var outputStream: OutputStream? = null
        var itemUri: Uri? = null
        var targetFile: File? = null
        // Starts as the early guess and is replaced by the parsed and on-disk name, so a failure
        // notification shows the best name known at that point.
        var finalFilename = initialFilename
        var isCancelled = false

        // The first check below catches a cancel() that arrived between download() and the
        // coroutine starting.
        try {
            // Safety check
            if (cancelledDownloads.contains(downloadId)) throw CancellationException("Download cancelled")

            // Handle Base64 Data URLs by decoding them directly in the background worker thread
            if (initialUrl.startsWith("data:")) {
                // data: URLs skip the network entirely. Errors from decoding or saving fall
                // through to the same catch block, and the finally block still releases the wake
                // lock.
                handleDataUriDownload(
                    context, downloadId, initialUrl, initialFilename, initialMime
                )
                // This return still runs the finally block, which clears both map entries for this
                // id.
                return
            }

            // A leading slash makes the URL relative to the app's fixed server host; other URLs
            // pass through unchanged.
            val resolvedUrl = resolveUrl(initialUrl)
            
            // Build connection with standard headers (Cookie synchronization & custom user agent)
            var currentUrl = resolvedUrl
            var redirectCount = 0
            // After five redirects the loop stops with the last 3xx connection open, and the
            // status check below reports it as a failed download with that HTTP code.
            val maxRedirects = 5
            
            while (redirectCount < maxRedirects) {
                if (cancelledDownloads.contains(downloadId)) throw CancellationException("Download cancelled")
                
                // Cookies are looked up for every hop's URL, so a redirect to another host sends
                // that host's WebView cookies rather than the first host's.
                val cookies = CookieManager.getInstance().getCookie(currentUrl)
                val url = URL(currentUrl)
                connection = (url.openConnection() as HttpURLConnection).apply {
                    // Redirects are followed by hand so cookies are re-read for each hop and
                    // currentUrl ends as the final URL, which is later used for the filename.
                    instanceFollowRedirects = false
                    connectTimeout = 30000
                    readTimeout = 60000
                    if (!cookies.isNullOrEmpty()) {
                        setRequestProperty("Cookie", cookies)
                    }
                    if (!userAgent.isNullOrEmpty()) {
                        setRequestProperty("User-Agent", userAgent)
                    }
                    setRequestProperty("Accept", "*/*")
                    // Asking for an uncompressed body keeps Content-Length equal to the number of
                    // bytes read, which the percentage and the last-byte update rely on.
                    setRequestProperty("Accept-Encoding", "identity")
                }
                
                // Track active connection so it can be manually disconnected on cancel
                activeDownloads[downloadId]?.connection = connection
                
                connection.connect()
                val responseCode = connection.responseCode
                // Any 3xx with a Location header is followed; a 3xx without one ends the loop and
                // is then rejected below as a non-2xx status.
                if (responseCode in 300..399) {
                    val location = connection.getHeaderField("Location")
                    if (!location.isNullOrEmpty()) {
                        // Resolve new URL
                        val parsedLocation = Uri.parse(currentUrl)
                        currentUrl = if (location.startsWith("/") && !location.startsWith("//")) {
                            // authority includes any port, so a redirect from a host on port 8080
                            // stays on that port.
                            val host = parsedLocation.authority ?: parsedLocation.host ?: "void-vault.example"
                            val scheme = parsedLocation.scheme ?: "https"
                            "$scheme://$host$location"
                        } else {
                            URL(URL(currentUrl), location).toString()
                        }
                        // Each redirect's connection is closed before the next one opens; the last
                        // connection is left open and kept in connection.
                        connection.disconnect()
                        redirectCount++
                    } else {
                        break
                    }
                } else {
                    break
                }
            }

            val conn = connection ?: throw IOException("Unable to open network connection.")
            val responseCode = conn.responseCode
            // Only 2xx continues. 401, 403, 404 and 5xx get fixed messages that become the failure
            // notification's text.
            if (responseCode !in 200..299) {
                val errorMessage = when (responseCode) {
                    401 -> "Session expired. Please sign in again."
                    403 -> "Access denied to vault resource."
                    404 -> "File not found or has been deleted."
                    in 500..599 -> "VOID server temporarily unavailable (HTTP $responseCode)."
                    else -> "Server returned HTTP $responseCode"
                }
                // The IOException lands in the catch block; its message names no closed socket or
                // stream, so it counts as a failure rather than a cancel.
                throw IOException(errorMessage)
            }

            // Retrieve actual Headers
            val serverDisposition = conn.getHeaderField("Content-Disposition")
            // Headers from the final response win over the values WebView passed in; the passed
            // values are used only when the server omits them.
            val activeDisposition = serverDisposition ?: initialDisposition
            // Parameters are stripped, so text/html; charset=utf-8 becomes text/html.
            val serverMime = conn.contentType?.substringBefore(';')?.trim()
            val activeMime = serverMime ?: initialMime
            // -1 when the server sends no Content-Length, which switches the notification to an
            // indeterminate bar.
            val totalBytes = conn.contentLengthLong

            // Parse actual resolved filename of the downloaded file
            val baseFallback = if (initialFilename == "Downloading media..." || initialFilename.isBlank()) {
                "VOID_Download"
            } else {
                // The stream-URL placeholder and a blank guess are not real names, so
                // parseFilename gets VOID_Download as its last resort instead.
                initialFilename
            }
            // Parsed against the final redirected URL, so the last path segment of the real file
            // location can supply the name.
            finalFilename = parseFilename(currentUrl, activeDisposition, activeMime, baseFallback)
            // The MIME type is settled after the name, because a generic octet-stream type is
            // replaced by one looked up from the name's extension.
            val resolvedMimeType = resolveMimeType(finalFilename, activeMime)

            // Open target file output stream in the public directory: Download/VOID
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Modern path (API 29+): Scoped storage, no write permissions needed
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, finalFilename)
                    put(MediaStore.MediaColumns.MIME_TYPE, resolvedMimeType)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/VOID")
                    // IS_PENDING = 1 keeps the new entry hidden from other apps until streaming
                    // completes and the flag is cleared further down.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
                // A null result from insert becomes an IOException and therefore a failure
                // notification.
                itemUri = context.contentResolver.insert(collection, values)
                    ?: throw IOException("Failed to create MediaStore entry in Download/VOID")

                outputStream = context.contentResolver.openOutputStream(itemUri)
                    ?: throw IOException("Failed to open MediaStore output stream")
                
                // Resolve assigned display name and absolute physical location via query if possible
                try {
                    // MediaStore may store the item under a different display name, so the stored
                    // name is read back for the notifications and Toast. A failed query only loses
                    // the refined name and path, and the download goes on.
                    context.contentResolver.query(
                        itemUri,
                        arrayOf(
                            MediaStore.MediaColumns.DISPLAY_NAME,
                            MediaStore.MediaColumns.DATA
                        ),
                        null, null, null
                    )?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            val nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                            if (nameIndex != -1) {
                                val diskName = cursor.getString(nameIndex)
                                if (!diskName.isNullOrBlank()) {
                                    finalFilename = diskName
                                }
                            }
                            val diskDataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                            if (diskDataIndex != -1) {
                                val diskPath = cursor.getString(diskDataIndex)
                                if (!diskPath.isNullOrBlank()) {
                                    val f = File(diskPath)
                                    // The DATA path is used only if the file or its folder is
                                    // visible. Then targetFile enables direct cleanup, media
                                    // scanning, FileProvider sharing and thumbnail decoding from
                                    // disk.
                                    if (f.exists() || f.parentFile?.exists() == true) {
                                        targetFile = f
                                    }
                                }
                            }
                        }
                    }
                } catch (_: Exception) {}
            } else {
                // Legacy path (API 28 and below): Legacy Environment paths
                val publicDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                val voidDir = File(publicDownloads, "VOID")
                if (!voidDir.exists()) {
                    voidDir.mkdirs()
                }

                // getUniqueFile adds a counter such as (1) instead of overwriting an existing
                // file, and finalFilename follows the name actually used.
                targetFile = getUniqueFile(voidDir, finalFilename)
                finalFilename = targetFile.name
                outputStream = FileOutputStream(targetFile)
            }

            // Attach output stream references to active download so it can be cancelled safely
            activeDownloads[downloadId]?.let {
                // From here on cancel() can close this stream and delete the MediaStore entry or
                // file itself.
                it.outputStream = outputStream
                it.uri = itemUri
                it.file = targetFile
            }

            // Checked again once the target exists, so a cancel during setup deletes the empty
            // entry in the catch block instead of starting the stream.
            if (cancelledDownloads.contains(downloadId)) throw CancellationException("Download cancelled")

            // Notify progress start
            val initialPercent = if (totalBytes > 0) 0 else -1
            // With a known size, 0 percent draws a determinate bar from the start; -1 with an
            // unknown size draws an indeterminate one.
            postProgressNotification(context, downloadId, finalFilename, 0, totalBytes, initialPercent)

            // Declared outside the use blocks so the completion notification can report the byte
            // count.
            var bytesReadTotal: Long = 0

            // Stream bytes content
            conn.inputStream.use { input ->
                outputStream.use { output ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    var lastUpdateTime = System.currentTimeMillis()
                    // Starting at 0 means an unknown-size download (-1) counts as changed on its
                    // first update; after that only the one-second rule refreshes it.
                    var lastPercent = 0

                    var bytesRead = 0
                    // read returns -1 at end of stream; after a disconnect from cancel() it throws
                    // instead.
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        // Stop on cancellation or when the scope is no longer active
                        if (cancelledDownloads.contains(downloadId) || !downloaderScope.isActive) {
                            throw CancellationException("Download cancelled")
                        }

                        // Write to target file output stream
                        output.write(buffer, 0, bytesRead)
                        // Example: with totalBytes 1,000,000 and bytesReadTotal 327,680 after ten
                        // full buffers, the percent below is 32,768,000 / 1,000,000 = 32.
                        bytesReadTotal += bytesRead

                        // Throttle notification frequency
                        val currentPercent = if (totalBytes > 0) {
                            ((bytesReadTotal * 100) / totalBytes).toInt().coerceIn(0, 100)
                        } else {
                            -1
                        }
                        val now = System.currentTimeMillis()
                        // An update is posted when the percent changed and 250 ms have passed, or
                        // when a full second has passed, or at 100 percent or at the last byte, so
                        // the finished bar is drawn. Several buffers read at 100 percent can each
                        // post.
                        val shouldUpdate = (currentPercent != lastPercent && now - lastUpdateTime >= THROTTLE_MS) ||
                                (now - lastUpdateTime >= 1000L) ||
                                (currentPercent == 100) ||
                                (totalBytes > 0 && bytesReadTotal == totalBytes)

                        if (shouldUpdate) {
                            lastUpdateTime = now
                            lastPercent = currentPercent
                            postProgressNotification(
                                context, downloadId, finalFilename, bytesReadTotal, totalBytes, currentPercent
                            )
                        }
                    }
                    // Flushed before the use block closes the stream, so buffered bytes reach the
                    // entry or file before it is published.
                    output.flush()
                }
            }

            // Stream Complete safely
            if (cancelledDownloads.contains(downloadId)) throw CancellationException("Download cancelled")

            // Finalize saving MediaStore entry (unset IS_PENDING flag for API 29+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && itemUri != null) {
                val closeValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.IS_PENDING, 0)
                }
                // Clearing IS_PENDING publishes the entry to other apps. It runs only after the
                // final cancel check, so a cancelled transfer is not published here.
                context.contentResolver.update(itemUri, closeValues, null, null)
            }

            // Trigger Media Scanner so the file gets indexed
            val scanPath = targetFile?.absolutePath ?: File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "VOID/$finalFilename"
            ).absolutePath
            // scanFile runs asynchronously with no callback. When no disk path was found, it is
            // given the expected Download/VOID path built from the final name.
            MediaScannerConnection.scanFile(
                context,
                arrayOf(scanPath),
                arrayOf(resolvedMimeType),
                null
            )

            // Post Completed Success Notification with thumbnail & Open/Share actions
            val finalSize = if (bytesReadTotal > 0) bytesReadTotal else totalBytes
            // bytesReadTotal is 0 only for an empty body, in which case the server's declared
            // length is shown instead.
            postCompletedNotification(
                context, downloadId, finalFilename, finalSize, resolvedMimeType, itemUri, targetFile
            )

            // Confirm the save with a Toast
            Handler(Looper.getMainLooper()).post {
                // Posted to the main looper because this code runs on an IO thread.
                Toast.makeText(
                    context,
                    "Saved $finalFilename to Download/VOID",
                    Toast.LENGTH_SHORT
                ).show()
            }

        } catch (t: Throwable) {
            val msg = t.message ?: ""
            // Besides coroutine cancellation and the cancel mark, closed-socket and closed-stream
            // messages count as a cancel, since a read sees them after cancel() disconnects or
            // closes the stream.
            isCancelled = t is CancellationException || cancelledDownloads.contains(downloadId) || 
                          msg.contains("Socket closed", ignoreCase = true) || 
                          msg.contains("Stream Closed", ignoreCase = true)
            // Cleanup partial/corrupt file on cancellation or failure. The stream is closed first,
            // since a cancel before streaming began leaves it open.
            try { outputStream?.close() } catch (_: Exception) {}
            // Failures and cancels both delete the partial output; the uri and file are null if
            // the error came before they were created.
            try {
                if (itemUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    context.contentResolver.delete(itemUri, null, null)
                }
                if (targetFile != null && targetFile.exists()) {
                    targetFile.delete()
                }
            } catch (_: Exception) {}
            // Only real failures get a notification and a long Toast; a cancel just clears the
            // progress notification, which cancel() may already have done.
            if (!isCancelled) {
                // Post Error Notification if not user cancelled
                postFailureNotification(context, downloadId, finalFilename, t.message ?: "Download failed")
            } else {
                // Ensure notification is cleared
                try {
                    NotificationManagerCompat.from(context).cancel(downloadId)
                } catch (_: Exception) {}
            }
        } finally {
            // Both map entries are removed on every exit path, including the data: URL return, so
            // a later cancel() for this id finds nothing to stop.
            activeDownloads.remove(downloadId)
            cancelledDownloads.remove(downloadId)
            try {
                // On success the stream was already closed by use, and the connection is closed
                // here. On failure this repeats what cancel() may have done, and any error is
                // ignored.
                connection?.disconnect()
            } catch (_: Exception) {}
            try {
                // isHeld becomes false once the ten-minute timeout has fired, so release() is
                // skipped for a lock that has already been released.
                if (wakeLock != null && wakeLock.isHeld) {
                    wakeLock.release()
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Decodes a data: URI and saves its bytes to Download/VOID.
     */
    private fun handleDataUriDownload(
        context: Context,
        downloadId: Int,
        dataUri: String,
        initialFilename: String,
        initialMime: String?
    ) {
        // Example: data:image/png;base64,<payload> splits at the first comma into the header
        // image/png;base64 and the payload.
        val commaIndex = dataUri.indexOf(',')
        if (commaIndex == -1) {
            throw IOException("Invalid data URI format")
        }
        // Offset 5 skips the data: prefix that the caller already checked.
        val header = dataUri.substring(5, commaIndex)
        val dataBody = dataUri.substring(commaIndex + 1)
        val isBase64 = header.contains(";base64")
        // The header's type is used only when the header has a semicolon. A header such as
        // text/plain with no parameters falls back to the passed MIME type, or to octet-stream.
        val declaredMime = if (header.contains(";")) header.substringBefore(";") else initialMime ?: "application/octet-stream"

        val decodedBytes = if (isBase64) {
            Base64.decode(dataBody, Base64.DEFAULT)
        } else {
            // Non-base64 payloads are percent-decoded as text and stored as UTF-8 bytes;
            // URLDecoder also turns plus signs into spaces.
            URLDecoder.decode(dataBody, "UTF-8").toByteArray(Charsets.UTF_8)
        }

        // Guess filename if default
        var finalName = initialFilename
        // These three placeholders from guessInitialFilename and executeDownload mean there is no
        // real name. One is built from the current time, such as void_<millis>.png for image/png,
        // or .bin when the type has no known extension.
        if (finalName.isBlank() || finalName == "Downloading media..." || finalName == "download") {
            val time = System.currentTimeMillis()
            val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(declaredMime) ?: "bin"
            finalName = "void_$time.$ext"
        }

        var itemUri: Uri? = null
        var targetFile: File? = null

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, finalName)
                put(MediaStore.MediaColumns.MIME_TYPE, declaredMime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/VOID")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            // The whole decoded payload is already in memory, so this path has no progress updates
            // and no cancel polling.
            itemUri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: throw IOException("Failed to create MediaStore entry")
            // MediaStore may store the item under another name, so the notification reads it back.
            try {
                // If the read-back fails, the requested name is kept.
                context.contentResolver.query(itemUri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0)?.takeIf { it.isNotBlank() }?.let { finalName = it }
                }
            } catch (_: Exception) {}
            context.contentResolver.openOutputStream(itemUri)?.use { stream ->
                stream.write(decodedBytes)
            }
            // The same ContentValues object is cleared and reused to set IS_PENDING to 0 once the
            // bytes are written.
            values.clear()
            values.put(MediaStore.MediaColumns.IS_PENDING, 0)
            context.contentResolver.update(itemUri, values, null, null)
        } else {
            val publicDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val voidDir = File(publicDownloads, "VOID")
            if (!voidDir.exists()) {
                voidDir.mkdirs()
            }
            // As in the network path, an existing file gets a numbered name instead of being
            // replaced.
            targetFile = getUniqueFile(voidDir, finalName)
            finalName = targetFile.name
            FileOutputStream(targetFile).use { stream ->
                stream.write(decodedBytes)
            }
        }

        // On Android 10 and later targetFile stays null here. Sharing and thumbnails then use the
        // MediaStore uri, unless a file exists at the expected Download/VOID path.
        postCompletedNotification(context, downloadId, finalName, decodedBytes.size.toLong(), declaredMime, itemUri, targetFile)
    }

    /**
     * Shows active progress notification including filename, formatted file size, percent text, and Cancel action button.
     */
    private fun postProgressNotification(
        context: Context,
        downloadId: Int,
        filename: String,
        downloaded: Long,
        total: Long,
        percent: Int
    ) {
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android releases;
        // FLAG_UPDATE_CURRENT lets each repost refresh the existing intent's extras.
        val pendingFlags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        
        // 1. Build the progress notification
        val builder = NotificationCompat.Builder(context, CHANNEL_PROGRESS)
            .setSmallIcon(R.drawable.ic_download)
            .setColor(Color.parseColor(CRIMSON_COLOR))
            .setContentTitle(filename)
            .setSubText("VOID Vault")
            .apply {
                // A determinate bar needs both a known total and a non-negative percent. Otherwise
                // the text shows only the bytes received so far, such as 1.5 MB downloaded.
                if (total > 0 && percent >= 0) {
                    // Example: 327,680 of 1,000,000 bytes reads 320.0 KB / 976.6 KB • 32%.
                    setContentText("${formatBytes(downloaded)} / ${formatBytes(total)} • $percent%")
                    setProgress(100, percent, false)
                } else {
                    setContentText("${formatBytes(downloaded)} downloaded")
                    setProgress(0, 0, true)
                }
            }
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)

        // 2. Add Cancel action button
        val cancelIntent = Intent(context, DownloadActionReceiver::class.java).apply {
            action = ACTION_CANCEL_DOWNLOAD
            putExtra(EXTRA_DOWNLOAD_ID, downloadId)
        }
        // The request code is offset by 200000 so this cancel intent stays distinct from this
        // download's open and share intents and from other downloads' cancel intents.
        val cancelPending = PendingIntent.getBroadcast(
            context,
            200000 + downloadId,
            cancelIntent,
            pendingFlags
        )
        builder.addAction(R.drawable.ic_cancel, context.getString(R.string.action_cancel), cancelPending)

        try {
            // Reusing downloadId replaces the previous progress notification instead of stacking a
            // new one. Without the notification permission the update is dropped and the download
            // continues.
            NotificationManagerCompat.from(context).notify(downloadId, builder.build())
        } catch (_: SecurityException) {
            // POST_NOTIFICATIONS permission missing.
        }
    }

    /**
     * Shows actionable notification after download complete.
     * Provides dynamic thumbnail extraction, Open/Share quick actions, and auto closes notification tap.
     */
    private fun postCompletedNotification(
        context: Context,
        downloadId: Int,
        filename: String,
        totalSize: Long,
        mimeType: String,
        itemUri: Uri?,
        targetFile: File?
    ) {
        val notificationManager = NotificationManagerCompat.from(context)
        
        // The progress notification is ongoing, so it is removed explicitly before the completion
        // notification reuses the same id.
        notificationManager.cancel(downloadId)

        val pendingFlags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

        // 1. Resolve viable sharable Content URI
        val activeUri = getShareableUri(context, filename, itemUri, targetFile)

        // 2. Open Intent (Open in Gallery, Video Player, Browser, etc.)
        val openIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(activeUri, mimeType)
            // The uri is repeated in ClipData so that the FLAG_GRANT_READ_URI_PERMISSION grant
            // travels with the clip as well as with the data field.
            clipData = ClipData.newRawUri("", activeUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val openPendingIntent = PendingIntent.getActivity(
            context, downloadId, openIntent, pendingFlags
        )

        // 3. Share Intent (read permission granted on the URI)
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, activeUri)
            clipData = ClipData.newRawUri("", activeUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The chooser gets its own ClipData and grant flag so the read permission travels with the
        // intent that the PendingIntent actually launches.
        val chooser = Intent.createChooser(shareIntent, context.getString(R.string.action_share)).apply {
            clipData = ClipData.newRawUri("", activeUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Offset 100000 keeps the share PendingIntent distinct from the open one, which uses the
        // bare id.
        val sharePendingIntent = PendingIntent.getActivity(
            context, 100000 + downloadId, chooser, pendingFlags
        )

        // 4. Determine friendly Open label based on file type
        val isAPK = filename.endsWith(".apk", ignoreCase = true) || mimeType == "application/vnd.android.package-archive"
        // APK files get an Install label, but the action still fires the same ACTION_VIEW intent.
        val openActionText = if (isAPK) "Install" else context.getString(R.string.action_open)

        val builder = NotificationCompat.Builder(context, CHANNEL_COMPLETE)
            .setSmallIcon(R.drawable.ic_check)
            .setColor(Color.parseColor(CRIMSON_COLOR))
            .setContentTitle(filename)
            .setSubText(context.getString(R.string.channel_complete_name))
            .setContentText("${formatBytes(totalSize)} • Saved to Download/VOID")
            .setContentIntent(openPendingIntent)
            .setAutoCancel(true)
            .setOngoing(false)
            .addAction(R.drawable.ic_open, openActionText, openPendingIntent)
            .addAction(R.drawable.ic_share, context.getString(R.string.action_share), sharePendingIntent)

        // 5. Decode native thumbnail (Images & Videos)
        val thumbnailBitmap = decodeThumbnail(context, activeUri, targetFile, mimeType)
        // Images and videos get the thumbnail both as the large icon and as the expanded big
        // picture; other types, or a failed decode, leave a plain notification.
        if (thumbnailBitmap != null) {
            builder.setLargeIcon(thumbnailBitmap)
            // bigLargeIcon(null) hides the large icon in the expanded view so the picture does not
            // appear twice.
            builder.setStyle(
                NotificationCompat.BigPictureStyle()
                    .bigPicture(thumbnailBitmap)
                    .bigLargeIcon(null as Bitmap?)
            )
        }

        try {
            // Without the notification permission the notification is dropped; the Toast in
            // executeDownload still reports the save.
            notificationManager.notify(downloadId, builder.build())
        } catch (_: SecurityException) {}
    }

    /**
     * Show failure notification
     */
    private fun postFailureNotification(
        context: Context,
        downloadId: Int,
        filename: String,
        errorMessage: String
    ) {
        val notificationManager = NotificationManagerCompat.from(context)
        // Removes the ongoing progress notification first, as postCompletedNotification does,
        // because the failure notice reuses the id.
        notificationManager.cancel(downloadId)

        // Failures use the completion channel so they alert like a finished download, with the
        // error text as the content.
        val builder = NotificationCompat.Builder(context, CHANNEL_COMPLETE)
            .setSmallIcon(R.drawable.ic_download)
            .setColor(Color.parseColor(CRIMSON_COLOR))
            .setContentTitle(filename)
            .setSubText("Download Failed")
            .setContentText(errorMessage)
            .setAutoCancel(true)
            .setOngoing(false)

        try {
            notificationManager.notify(downloadId, builder.build())
        } catch (_: SecurityException) {}

        // LENGTH_LONG leaves the error message on screen longer than the success and cancel
        // Toasts.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(
                context,
                "Download failed: $errorMessage",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    // --- Helper & Utility Functions ---

    private fun getShareableUri(context: Context, filename: String, itemUri: Uri?, targetFile: File?): Uri {
        // Prefer a FileProvider URI for the file on disk, then the standard location, then the MediaStore item
        if (targetFile != null && targetFile.exists()) {
            // The authority must match a FileProvider declared as the package name plus
            // .fileprovider. A path outside its configured roots throws, and the next option is
            // tried.
            try {
                return FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    targetFile
                )
            } catch (_: Exception) {}
        }
        // The second choice rebuilds the expected path from the final name, which can find the
        // file on Android 10 and later when the DATA column gave no path.
        val path = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "VOID/$filename"
        )
        if (path.exists()) {
            try {
                return FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    path
                )
            } catch (_: Exception) {}
        }
        // The IllegalStateException propagates out of postCompletedNotification to whichever
        // caller posted the completion.
        if (itemUri == null) {
            throw IllegalStateException("No valid URI could be resolved for downloaded file")
        }
        // The open and share intents grant read access to a MediaStore content uri through the
        // same flags.
        return itemUri
    }

    /**
     * Any Throwable, including OutOfMemoryError on a very large bitmap, yields null, so a
     * thumbnail problem does not stop the completion notification.
     */
    private fun decodeThumbnail(context: Context, uri: Uri?, file: File?, mimeType: String): Bitmap? {
        return try {
            when {
                mimeType.startsWith("image/") -> {
                    // The first pass only reads the dimensions into options; no pixels are
                    // allocated.
                    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    if (file != null && file.exists()) {
                        BitmapFactory.decodeFile(file.absolutePath, options)
                    } else if (uri != null) {
                        context.contentResolver.openInputStream(uri)?.use { input ->
                            BitmapFactory.decodeStream(input, null, options)
                        }
                    }

                    // Pick a power-of-two sample size that keeps both sides at least 320 px
                    var inSampleSize = 1
                    val targetWidth = 320
                    // Example: a 4000 x 3000 image doubles the sample size to 2, 4 and 8 (500 x
                    // 375) and stops because 16 would give 250 x 187, below 320. An image under
                    // 640 px on either side stays at 1.
                    while (options.outWidth / (inSampleSize * 2) >= targetWidth && 
                           options.outHeight / (inSampleSize * 2) >= targetWidth) {
                        inSampleSize *= 2
                    }
                    
                    // The second pass opens a fresh stream, because the first one was consumed and
                    // closed by use.
                    val decodeOptions = BitmapFactory.Options().apply { this.inSampleSize = inSampleSize }
                    if (file != null && file.exists()) {
                        BitmapFactory.decodeFile(file.absolutePath, decodeOptions)
                    } else if (uri != null) {
                        context.contentResolver.openInputStream(uri)?.use { input ->
                            BitmapFactory.decodeStream(input, null, decodeOptions)
                        }
                    } else {
                        null
                    }
                }
                mimeType.startsWith("video/") -> {
                    // Reads from the file path if one exists, else from the content uri. With
                    // neither, the inner return leaves at once through finally. The frame is the
                    // sync frame nearest to the one-second mark, or the retriever's default frame
                    // when that is null.
                    val retriever = MediaMetadataRetriever()
                    try {
                        if (file != null && file.exists()) {
                            retriever.setDataSource(file.absolutePath)
                        } else if (uri != null) {
                            retriever.setDataSource(context, uri)
                        } else {
                            return null
                        }
                        // Extract frame at the 1 second mark, falling back to any frame
                        retriever.getFrameAtTime(1000 * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                            ?: retriever.getFrameAtTime()
                    } finally {
                        // release() sits in finally so the native retriever is freed on success,
                        // on failure and on the early return.
                        try { retriever.release() } catch (_: Exception) {}
                    }
                }
                else -> null
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Example: if clip.mp4 exists the result is clip (1).mp4, then clip (2).mp4. Only the last dot
     * splits the name, so archive.tar.gz becomes archive.tar (1).gz, and README becomes README
     * (1).
     */
    private fun getUniqueFile(dir: File, filename: String): File {
        var target = File(dir, filename)
        if (!target.exists()) return target

        val dotIndex = filename.lastIndexOf('.')
        val namePart = if (dotIndex != -1) filename.substring(0, dotIndex) else filename
        val extPart = if (dotIndex != -1) filename.substring(dotIndex) else ""

        var counter = 1
        while (target.exists()) {
            target = File(dir, "$namePart ($counter)$extPart")
            counter++
        }
        return target
    }

    /**
     * Turns a server-relative path such as /files/a.pdf into an absolute https URL on the app's
     * fixed host; absolute URLs and data: URLs are returned unchanged.
     */
    private fun resolveUrl(url: String): String {
        return if (url.startsWith("/")) {
            "https://void-vault.example$url"
        } else {
            url
        }
    }

    /**
     * Runs before any network call. A parse error gives a null uri, and the checks further down
     * still run.
     */
    private fun guessInitialFilename(url: String, disposition: String?, mimeType: String?): String {
        val uri = try { Uri.parse(url) } catch (_: Exception) { null }
        // "name" is preferred over "filename" in the query string. An opaque URI such as data:
        // has no query string, and getQueryParameter throws on it.
        val queryUri = uri?.takeIf { it.isHierarchical }
        // Example: ?name=a.mp4&filename=b.mp4 gives a.mp4. The value later becomes parseFilename's
        // fallback in executeDownload, where it is sanitised if it ends up being used.
        val queryName = queryUri?.getQueryParameter("name") ?: queryUri?.getQueryParameter("filename")
        if (!queryName.isNullOrBlank()) {
            return queryName
        }
        // A data: URL has no name of its own. Without a disposition it gets the generic
        // "download", which handleDataUriDownload turns into void_<millis>.<ext>.
        if (url.startsWith("data:") && disposition.isNullOrBlank()) {
            return "download"
        }
        if (url.contains("/api/drive/stream/")) {
            // A placeholder is shown until the response headers arrive; executeDownload and
            // handleDataUriDownload both check for this exact text.
            return "Downloading media..."
        }
        // Otherwise the full parser runs on what WebView passed in, with the same VOID_Download
        // fallback.
        return parseFilename(url, disposition, mimeType, "VOID_Download")
    }

    /**
     * Regex filename resolver and path sanitizer
     */
    private fun parseFilename(url: String, contentDisposition: String?, mimeType: String?, fallback: String): String {
        // Sources are tried in order, each only while name is still blank: Content-Disposition,
        // URLUtil, the URL path, then the fallback.
        var name: String? = null

        // 1. Try to parse from Content-Disposition
        if (!contentDisposition.isNullOrBlank()) {
            // Support filename*=UTF-8''encoded_name
            val utf8Match = Regex("filename\\*=UTF-8''([^;\\r\\n]+)", RegexOption.IGNORE_CASE).find(contentDisposition)
            if (utf8Match != null) {
                try {
                    // Example: filename*=UTF-8''report%20final.pdf yields report final.pdf. A
                    // decode error leaves name null, so the quoted and unquoted forms are tried
                    // next.
                    name = URLDecoder.decode(utf8Match.groupValues[1].trim(), "UTF-8")
                } catch (_: Exception) {}
            }

            // Support filename="name.ext"
            if (name.isNullOrBlank()) {
                // Example: attachment; filename="a b.zip" yields a b.zip, with the space kept.
                val match = Regex("filename=\"([^\"]+)\"", RegexOption.IGNORE_CASE).find(contentDisposition)
                if (match != null) {
                    name = match.groupValues[1].trim()
                }
            }

            // Support filename=name.ext
            if (name.isNullOrBlank()) {
                val noQuoteMatch = Regex("filename=([^;\\r\\n]+)", RegexOption.IGNORE_CASE).find(contentDisposition)
                if (noQuoteMatch != null) {
                    // The unquoted form keeps everything up to a semicolon or line end and strips
                    // stray quotes, so filename='x.txt' gives x.txt.
                    name = noQuoteMatch.groupValues[1].trim().trim('"', '\'')
                }
            }
        }

        // 2. Try URLUtil standard approach
        if (name.isNullOrBlank()) {
            // downloadfile.bin is treated as no answer, so the URL path can still supply a better
            // name.
            val guessed = URLUtil.guessFileName(url, contentDisposition, mimeType)
            if (!guessed.isNullOrBlank() && guessed != "downloadfile.bin") {
                name = guessed
            }
        }

        // 3. Extract from the URL's last path segment
        if (name.isNullOrBlank() || name == "stream" || name == "download") {
            try {
                val u = Uri.parse(url)
                val lastSegment = u.lastPathSegment
                // Only a last path segment containing a dot replaces the name, so a path ending in
                // /stream/42 keeps the earlier value or uses the fallback.
                if (!lastSegment.isNullOrBlank() && lastSegment.contains(".")) {
                    name = lastSegment
                }
            } catch (_: Exception) {}
        }

        // 4. Fallback if no name was found
        if (name == null) name = fallback

        // 5. Secure filename sanitizing & type suffix appending
        name = name.replace(Regex("[\\\\/:*?\"<>|\\r\\n\\t]"), "_").trim()
        // Path separators, reserved file-system characters and control whitespace were replaced by
        // underscores just above; a name that trims to nothing gets a timestamped one.
        if (name.isEmpty()) {
            name = "void_media_${System.currentTimeMillis()}"
        }

        // Append extension based on MIME type if filename lacks one
        if (!name.contains(".")) {
            if (!mimeType.isNullOrBlank()) {
                // Example: report with MIME application/pdf becomes report.pdf. Any dot counts as
                // an extension, so v1.2 stays unchanged.
                val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
                if (!ext.isNullOrBlank()) {
                    name = "$name.$ext"
                }
            }
        }

        // The result is never blank, because an empty name was replaced above.
        return name
    }

    /**
     * Extracts or resolves best matching MIME type based on extension
     */
    fun resolveMimeType(filename: String, serverMime: String?): String {
        // A specific server type is returned as-is; the two generic octet-stream types and missing
        // values fall through to the extension lookup.
        if (!serverMime.isNullOrBlank() && serverMime != "application/octet-stream" && serverMime != "binary/octet-stream") {
            return serverMime
        }
        // Example: Clip.MKV gives mkv. A name without a dot gives an empty extension and skips the
        // platform lookup.
        val ext = filename.substringAfterLast('.', "").lowercase()
        if (ext.isNotEmpty()) {
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            if (!mime.isNullOrBlank()) return mime
        }
        return when (ext) {
            "apk" -> "application/vnd.android.package-archive"
            "pdf" -> "application/pdf"
            "zip" -> "application/zip"
            "txt" -> "text/plain"
            "mp4" -> "video/mp4"
            "webm" -> "video/webm"
            "mkv" -> "video/x-matroska"
            "mov" -> "video/quicktime"
            "mp3" -> "audio/mpeg"
            "wav" -> "audio/wav"
            "flac" -> "audio/flac"
            "m4a" -> "audio/mp4"
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "svg" -> "image/svg+xml"
            "json" -> "application/json"
            else -> serverMime ?: "*/*"
        }
    }

    /**
     * Human-readable file size for notifications
     */
    fun formatBytes(bytes: Long): String {
        // Zero and negative sizes, including -1 for an unknown length, print as 0 B.
        if (bytes <= 0) return "0 B"
        if (bytes < 1024) return "$bytes B"
        val kb = bytes / 1024.0
        // Locale.US keeps a dot as the decimal separator whatever the device locale; for example,
        // 1536 bytes gives 1.5 KB.
        if (kb < 1024) return String.format(java.util.Locale.US, "%.1f KB", kb)
        val mb = kb / 1024.0
        if (mb < 1024) return String.format(java.util.Locale.US, "%.1f MB", mb)
        val gb = mb / 1024.0
        // Example: 3,221,225,472 bytes gives 3.00 GB; gigabytes get two decimals and smaller units
        // get one.
        return String.format(java.util.Locale.US, "%.2f GB", gb)
    }
}
