package com.rennevel.app

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import org.json.JSONObject

/**
 * The app's start: a WebView around the VOID vault. Downloads started in the page go to
 * VoidDownloader, and widget actions (void://action?name=...) are handed to the page once it has
 * loaded.
 */
class MainActivity : Activity() {
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    /**
     * Held until onActivityResult answers it, then cleared so that a later chooser does not answer
     * it a second time.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set by the first onPageFinished and never reset, so any later action runs at once.
     */
    private var pageLoaded = false
    /**
     * Only the newest action is kept: a second one arriving before the page loads replaces the
     * first.
     */
    private var pendingAction: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById<WebView>(R.id.web_view)!!
        progressBar = findViewById<ProgressBar>(R.id.progress_bar)!!

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // VoidDownloader reads CookieManager for every request, so the vault's session must be kept.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                pageLoaded = true
                runPendingAction()
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar.progress = newProgress
                progressBar.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // A chooser still open from before is answered with nothing first.
                fileCallback?.onReceiveValue(null)
                fileCallback = filePathCallback
                startActivityForResult(fileChooserParams.createIntent(), REQUEST_FILE)
                // Returning true tells the WebView that the app will call filePathCallback itself.
                return true
            }
        }
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            VoidDownloader.download(this, url, userAgent, contentDisposition, mimeType)
        }
        webView.addJavascriptInterface(VoidBridge(), "VoidAndroid")

        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions skip
        // the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
        }

        // Runs before loadUrl, so pageLoaded is still false and a launch action is only stored;
        // onPageFinished sends it.
        handleAction(intent)
        webView.loadUrl(VAULT_URL)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the newest launch.
        setIntent(intent)
        handleAction(intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_FILE) return
        val picked = data?.data
        // A cancelled pick, or one with no data, answers null, which the WebView takes as no file
        // chosen.
        fileCallback?.onReceiveValue(if (resultCode == RESULT_OK && picked != null) arrayOf(picked) else null)
        fileCallback = null
    }

    private fun handleAction(intent: Intent?) {
        val data = intent?.data ?: return
        if (data.scheme != "void" || data.host != "action") return
        // With no name parameter this returns before assigning, so any earlier pending action
        // stays in place.
        pendingAction = data.getQueryParameter("name") ?: return
        if (pageLoaded) runPendingAction()
    }

    /** Calls the page's voidWidgetAction(name, text); text is the clipboard's for paste. */
    private fun runPendingAction() {
        val action = pendingAction ?: return
        // Cleared before sending so that a later onPageFinished, from a reload or navigation, does
        // not replay it.
        pendingAction = null
        val text = if (action == "paste") {
            // An empty clipboard gives an empty string rather than skipping the call.
            clipboard().primaryClip?.getItemAt(0)?.coerceToText(this)?.toString() ?: ""
        } else {
            ""
        }
        // JSONObject.quote turns each value into a quoted, escaped JavaScript string. For example,
        // paste with clip text becomes voidWidgetAction("paste", "clip text"). The
        // window.voidWidgetAction guard makes this a no-op if the page has not defined the
        // function.
        webView.evaluateJavascript(
            "window.voidWidgetAction && window.voidWidgetAction(${JSONObject.quote(action)}, ${JSONObject.quote(text)})",
            null
        )
    }

    private fun clipboard() = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /** The page's way back into the app: it answers copy_latest through copyToClipboard. */
    inner class VoidBridge {
        @JavascriptInterface
        fun copyToClipboard(text: String) {
            // JavaScript interface methods are called off the main thread, so the clipboard and
            // toast work is moved onto it.
            runOnUiThread {
                clipboard().setPrimaryClip(ClipData.newPlainText("VOID", text))
                Toast.makeText(this@MainActivity, R.string.toast_copied, Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        const val VAULT_URL = "https://void-vault.example/"
        private const val REQUEST_FILE = 1
        private const val REQUEST_NOTIFICATIONS = 2
    }
}
