// Replacement of the outside in-app browser activity: a WebView loading the given URL with its
// headers and settings, finishing on the close broadcast.
package io.flutter.plugins.urllauncher

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.webkit.WebView

class WebViewActivity : Activity() {
    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This stub sets no WebViewClient, so clicked links leave this WebView, unlike the
        // plugin's activity, which keeps navigation inside it.
        val view = WebView(this)
        view.settings.javaScriptEnabled = intent.getBooleanExtra("enableJavaScript", false)
        view.settings.domStorageEnabled = intent.getBooleanExtra("enableDomStorage", false)
        val headers = intent.getBundleExtra("com.android.browser.headers") ?: Bundle()
        view.loadUrl(intent.getStringExtra("url")!!, headers.keySet().associateWith { headers.getString(it) })
        setContentView(view)
        registerReceiver(closeReceiver, IntentFilter(ACTION_CLOSE), RECEIVER_NOT_EXPORTED)
    }

    override fun onDestroy() {
        unregisterReceiver(closeReceiver)
        super.onDestroy()
    }

    companion object {
        const val ACTION_CLOSE = "close action"
    }
}
