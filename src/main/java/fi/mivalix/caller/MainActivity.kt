package fi.mivalix.caller

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

// The web app in a WebView, with the bridge "Caller" for its pages.
class MainActivity : Activity() {
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(this, "Caller")
        setContentView(webView)
        open(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        open(intent)
    }

    private fun open(intent: Intent) {
        val path = intent.getStringExtra("path")?.takeIf { CallerPolicy.safePath(it) } ?: "/"
        webView.loadUrl(getString(R.string.server) + path)
    }

    @JavascriptInterface
    fun session(json: String) = SecureStore.put(this, "session", JSONObject(json))

    @JavascriptInterface
    fun enable(on: Boolean) {
        getSharedPreferences("caller", Context.MODE_PRIVATE).edit().putBoolean("enabled", on).commit()
        if (on) runOnUiThread {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            startActivityForResult(getSystemService(RoleManager::class.java).createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), 2)
        }
    }

    @JavascriptInterface
    fun selection() = SecureStore.get(this, "selection")?.toString()
}
