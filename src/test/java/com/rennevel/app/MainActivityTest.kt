/*
 * Launches MainActivity under Robolectric and drives its WebView callbacks by hand through the
 * shadow WebView. The tests cover the vault URL and settings, the progress bar and the file
 * chooser round trip. They also follow a widget action into the page and the page's answer back
 * through the VoidAndroid interface.
 */
package com.rennevel.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    private fun launch(data: String? = null): ActivityController<MainActivity> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        if (data != null) intent.data = Uri.parse(data)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun webViewOf(activity: Activity) = activity.findViewById<WebView>(R.id.web_view)!!

    @Test
    fun opensTheVaultAndFollowsItsLoadProgress() {
        val activity = launch().get()
        val webView = webViewOf(activity)
        val progressBar = activity.findViewById<ProgressBar>(R.id.progress_bar)!!

        assertEquals("https://void-vault.example/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())

        val chrome = shadowOf(webView).webChromeClient
        // Below 100 the bar shows the value; at 100 it is hidden.
        chrome.onProgressChanged(webView, 40)
        assertEquals(40, progressBar.progress)
        assertEquals(View.VISIBLE, progressBar.visibility)
        chrome.onProgressChanged(webView, 100)
        assertEquals(View.GONE, progressBar.visibility)
    }

    @Test
    fun fileChooserHandsThePickBackToThePage() {
        val activity = launch().get()
        val webView = webViewOf(activity)
        val received = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { received.add(it) }
        // A minimal chooser whose createIntent asks for any file, since the activity starts
        // whatever intent this returns.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        val picked = Uri.parse("content://picker/doc/1")

        // onShowFileChooser must return true, and the activity must have started the chooser for a
        // result.
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, callback, params))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
        // Delivering the result reaches onActivityResult, which answers the callback with the
        // picked Uri.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picked))

        // A cancelled pick answers the page with nothing.
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, callback, params)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)

        // Exactly two answers show that the first callback was cleared after its result, so
        // opening the second chooser did not answer it again with null.
        assertEquals(2, received.size)
        assertArrayEquals(arrayOf(picked), received[0])
        assertNull(received[1])
    }

    @Test
    fun widgetActionsReachThePageOnceLoaded() {
        // The clip is set before launch because the paste action reads the clipboard only when the
        // page finishes.
        clipboard.setPrimaryClip(ClipData.newPlainText("test", "clip text"))
        val controller = launch("void://action?name=paste")
        val webView = webViewOf(controller.get())
        val shadowWebView = shadowOf(webView)

        // The page has not loaded yet, so the action waits for it.
        assertNull(shadowWebView.lastEvaluatedJavascript)
        // Simulates the page finishing, which sends the waiting action along with the clipboard
        // text.
        shadowWebView.webViewClient.onPageFinished(webView, MainActivity.VAULT_URL)
        assertTrue(shadowWebView.lastEvaluatedJavascript.contains("voidWidgetAction(\"paste\", \"clip text\")"))

        // The widget's Copy brings the running activity back with copy_latest.
        controller.newIntent(Intent(app, MainActivity::class.java).setData(Uri.parse("void://action?name=copy_latest")))
        assertTrue(shadowWebView.lastEvaluatedJavascript.contains("voidWidgetAction(\"copy_latest\", \"\")"))

        // The page answers through the app's JavaScript interface.
        (shadowWebView.getJavascriptInterface("VoidAndroid") as MainActivity.VoidBridge).copyToClipboard("latest clip")
        assertEquals("latest clip", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(app.getString(R.string.toast_copied), ShadowToast.getTextOfLatestToast())
    }
}
