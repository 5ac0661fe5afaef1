/*
 * Drives VoidDownloader and downloadJob end to end under Robolectric against a local HttpServer.
 * Each test gets a fresh server on a free port. Its serve method logs every request's path, Cookie
 * and User-Agent and answers according to the path. The MediaStore item that a download inserts is
 * backed by the saved stream. Tests either start a download in the background and poll with
 * waitFor, or run downloadJob inline with runBlocking and read its notification by id.
 */
package com.rennevel.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.WebView
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private val resolver = shadowOf(app.contentResolver)
    /**
     * 5000 bytes cycling through 0..250, so a reordered or truncated copy fails the byte
     * comparison; this size also produces 4.9 KB in the completion text.
     */
    private val body = ByteArray(5000) { (it % 251).toByte() }
    /**
     * Concurrent because server threads add entries while the test thread reads them.
     */
    private val requests = ConcurrentLinkedQueue<String>()
    private lateinit var server: HttpServer
    private lateinit var base: String

    /** The MediaStore item that the next download inserts, and the bytes written into it. */
    private val item = Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1")
    private val saved = ByteArrayOutputStream()

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, and base is built from the one it chose.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A cached pool lets the slow response run while other requests are served.
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> serve(exchange) }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
        // Bytes written to the item Uri through the content resolver land in saved.
        resolver.registerOutputStream(item, saved)
    }

    @After
    fun stopServer() = server.stop(0)

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        // A missing header is logged as the text null, which the request assertions would show.
        requests.add("$path ${exchange.requestHeaders.getFirst("Cookie")} ${exchange.requestHeaders.getFirst("User-Agent")}")
        when {
            path == "/start" -> {
                exchange.responseHeaders.add("Location", "/files/report")
                exchange.sendResponseHeaders(302, -1)
            }
            path == "/files/report" -> {
                exchange.responseHeaders.add("Content-Disposition", "attachment; filename=\"report.pdf\"")
                exchange.responseHeaders.add("Content-Type", "application/pdf")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            // The status comes from the last path segment, so /status/404 answers 404 with no
            // body.
            path.startsWith("/status/") -> exchange.sendResponseHeaders(path.substringAfterLast('/').toInt(), -1)
            path == "/slow" -> try {
                // Announces 1 MiB and sends 1024 chunks of 1 KiB, 20 ms apart. That takes about 20
                // seconds in all, longer than waitFor's 10-second deadline, which leaves time to
                // cancel mid-transfer.
                exchange.sendResponseHeaders(200, 1024L * 1024)
                repeat(1024) {
                    exchange.responseBody.write(ByteArray(1024))
                    exchange.responseBody.flush()
                    Thread.sleep(20)
                }
            } catch (_: IOException) {
                // The client hung up: the download was cancelled.
            }
            else -> {
                // Every other path, such as /get or /files/app.apk, gets the body with no name or
                // type headers.
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
        }
        exchange.close()
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
            // Runs work posted to the main looper between checks, since the test thread is
            // Robolectric's main thread.
            ShadowLooper.idleMainLooper()
        }
    }

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    /**
     * Completion and failure notifications both use this channel, as the failure test shows.
     */
    private fun completed() = notifications.allNotifications.filter { it.channelId == "void_downloads_complete" }

    /** Runs a download inline and returns its notification's title. */
    private fun nameOf(path: String, disposition: String?, mimeType: String): String? {
        // Every call reuses id 500 with no user agent, so each call replaces the previous
        // notification.
        runBlocking { downloadJob(app, 500, base + path, null, disposition, mimeType, "VOID_Download") }
        return notifications.getNotification(500).title()
    }

    @Test
    fun downloadFromThePageSavesIntoDownloadVoid() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        val webView = activity.findViewById<WebView>(R.id.web_view)!!
        // The cookie is set for base so that the download requests can be checked for it.
        CookieManager.getInstance().setCookie("$base/", "session=abc")

        shadowOf(webView).downloadListener.onDownloadStart("$base/start", "VOID-Test", null, "application/octet-stream", 0)
        waitFor { completed().isNotEmpty() && ShadowToast.getTextOfLatestToast() != null }

        // The redirect is followed, and both hops carry the cookie and the listener's user agent.
        assertEquals(listOf("/start session=abc VOID-Test", "/files/report session=abc VOID-Test"), requests.toList())
        assertArrayEquals(body, saved.toByteArray())
        val values = resolver.insertStatements.single().contentValues
        // The name comes from the final response's Content-Disposition, although the listener
        // passed none.
        assertEquals("report.pdf", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("Download/VOID", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // The item is inserted as pending, and then a single update clears IS_PENDING.
        assertEquals(1, values.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        val done = completed().single()
        assertEquals("report.pdf", done.title())
        // 5000 bytes / 1024 = 4.88, shown with one decimal as 4.9 KB.
        assertEquals("4.9 KB • Saved to Download/VOID", done.text())
        // A PDF gets Open and Share; the APK test below gets Install instead.
        assertEquals(listOf("Open", "Share"), done.actions.map { it.title.toString() })
        assertEquals("Saved report.pdf to Download/VOID", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun failedDownloadReportsTheServersAnswer() {
        val id = VoidDownloader.download(app, "$base/status/404", null, null, null)
        waitFor { ShadowToast.getTextOfLatestToast() != null }

        val failure = notifications.getNotification(id)
        assertEquals("File not found or has been deleted.", failure.text())
        assertEquals("Download failed: File not found or has been deleted.", ShadowToast.getTextOfLatestToast())
        assertEquals(1, completed().size)
        // No MediaStore item is created when the server answers with an error.
        assertTrue(resolver.insertStatements.isEmpty())
    }

    @Test
    fun serverErrorsAndAnUnreachableHostEachGetTheirMessage() {
        val messages = mapOf(
            "$base/status/401" to "Session expired. Please sign in again.",
            "$base/status/403" to "Access denied to vault resource.",
            "$base/status/503" to "VOID server temporarily unavailable (HTTP 503).",
            "$base/status/418" to "Server returned HTTP 418",
        )
        // Each run reuses id 600, so each assertion reads the notification of the run just made;
        // 418 has no dedicated message and gets the generic text.
        for ((url, message) in messages) {
            runBlocking { downloadJob(app, 600, url, null, null, "application/octet-stream", "f.bin") }
            assertEquals(message, notifications.getNotification(600).text())
        }
        // With the server stopped the connection itself fails, and only the sub text is checked.
        server.stop(0)
        runBlocking { downloadJob(app, 601, "$base/files/a.bin", null, null, "application/octet-stream", "a.bin") }
        assertEquals("Download Failed", notifications.getNotification(601).extras.getCharSequence(Notification.EXTRA_SUB_TEXT))
    }

    @Test
    fun dataUrlSavesItsDecodedBytes() {
        val id = VoidDownloader.download(app, "data:text/plain;base64,aGVsbG8=", null, null, null)
        waitFor { notifications.getNotification(id)?.channelId == "void_downloads_complete" }

        assertEquals("hello", saved.toString(Charsets.UTF_8))
        // The URL carries no name, so the title is a generated void_ number ending in .txt.
        assertTrue(notifications.getNotification(id).title()!!.matches(Regex("void_\\d+\\.txt")))
    }

    @Test
    fun percentEncodedDataUrlIsDecoded() {
        // The part after the comma has no base64 marker, and the assertion shows it is
        // percent-decoded.
        runBlocking { downloadJob(app, 700, "data:text/plain;charset=utf-8,hi%20there%21", null, null, "text/plain", "download") }
        assertEquals("hi there!", saved.toString(Charsets.UTF_8))
    }

    @Test
    fun cancelFromTheNotificationStopsAndDeletesTheDownload() {
        val id = VoidDownloader.download(app, "$base/slow", null, null, null)
        // Waits until the progress text shows a 1.0 MB total, which proves the transfer has
        // started before the cancel is sent.
        waitFor { notifications.getNotification(id)?.text()?.contains(" / 1.0 MB") == true }

        notifications.getNotification(id).actions.single { it.title == "Cancel" }.actionIntent.send()
        // A released wake lock is taken as the sign that the download job has finished.
        waitFor { ShadowPowerManager.getLatestWakeLock()?.isHeld == false }
        ShadowLooper.idleMainLooper()

        assertNull(notifications.getNotification(id))
        // The URL's last segment, slow, has no extension, and the toast names the file slow.bin.
        assertEquals("Cancelled download of slow.bin", ShadowToast.getTextOfLatestToast())
        // The partly written item is deleted, and it is never marked complete.
        assertTrue(item in resolver.deletedUris)
        assertTrue(completed().isEmpty())
        assertTrue(resolver.updateStatements.isEmpty())
    }

    @Test
    fun downloadJobRunsInlineUnderTheGivenId() {
        // runBlocking returns only after the job has finished, so the notification and the bytes
        // can be checked at once.
        runBlocking { downloadJob(app, 4242, "$base/files/app.apk", "VOID-Test", null, "application/vnd.android.package-archive", "app.apk") }

        val done = notifications.getNotification(4242)
        assertEquals("app.apk", done.title())
        assertEquals(listOf("Install", "Share"), done.actions.map { it.title.toString() })
        assertArrayEquals(body, saved.toByteArray())
    }

    @Test
    fun fileNamesComeFromTheDispositionTheUrlOrTheMimeType() {
        // The filename* form with percent-encoded UTF-8 is decoded; /get sends no headers, so each
        // name comes only from the arguments.
        assertEquals("naïve file.txt", nameOf("/get", "attachment; filename*=UTF-8''na%C3%AFve%20file.txt", "text/plain"))
        assertEquals("quoted name.pdf", nameOf("/get", "attachment; filename=\"quoted name.pdf\"", "application/pdf"))
        assertEquals("bare.zip", nameOf("/get", "attachment; filename=bare.zip", "application/zip"))
        assertEquals("track.mp3", nameOf("/files/track.mp3", null, "audio/mpeg"))
        // blob has no extension, so one is added from the MIME type.
        assertEquals("blob.pdf", nameOf("/blob", null, "application/pdf"))
    }

    @Test
    fun mimeTypesAndSizesOnTheirBoundaries() {
        assertEquals("image/png", VoidDownloader.resolveMimeType("a.bin", "image/png"))
        // The generic application/octet-stream gives way to the type of the .pdf extension.
        assertEquals("application/pdf", VoidDownloader.resolveMimeType("a.pdf", "application/octet-stream"))
        // binary/octet-stream is kept when the name has no extension to take a type from.
        assertEquals("binary/octet-stream", VoidDownloader.resolveMimeType("README", "binary/octet-stream"))
        assertEquals("*/*", VoidDownloader.resolveMimeType("a.unknownext", null))

        // Negative sizes show as 0 B and sizes below 1024 as plain bytes; KB and MB get one
        // decimal, GB gets two.
        assertEquals("0 B", VoidDownloader.formatBytes(-1))
        assertEquals("1023 B", VoidDownloader.formatBytes(1023))
        assertEquals("1.0 KB", VoidDownloader.formatBytes(1024))
        assertEquals("1.0 MB", VoidDownloader.formatBytes(1024L * 1024))
        assertEquals("1.00 GB", VoidDownloader.formatBytes(1024L * 1024 * 1024))
    }
}
