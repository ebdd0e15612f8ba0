/*
 * Hosts a web portal inside a WebView and adds native session handling around it. On create, a
 * background thread picks the first page. If a logout flag is set, it clears cookies and shows the
 * login page. Otherwise it probes the dashboard with the stored cookies, and if that fails it
 * posts any saved credentials to a mobile login endpoint, copying the returned cookies into the
 * WebView's cookie jar. When a page finishes loading, the login page gets the saved email
 * prefilled. The dashboard marks the user logged in, starts a three-minute keep-alive ping, offers
 * to save credentials, and hooks the mining buttons to the Bridge, which schedules or cancels a
 * WorkManager reminder. Login flags and credentials live in an encrypted store (or its plain
 * fallback), while the logout gate lives in a separate plain file; Bridge.clearSession sets both
 * flags, wipes app data and relaunches the task.
 */
package com.altevo.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import java.io.BufferedWriter
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * All network checks here block, so they run on worker threads, while every WebView call is made
 * on the main thread; the persisted flags below decide the routing on each launch.
 */
class MainActivity : ComponentActivity() {
    // ===== WebView =====
    lateinit var webView: WebView
        /**
         * Assigned only in onCreate; reading it before that throws
         * UninitializedPropertyAccessException.
         */
        private set

    // ===== URLs =====
    private val domain = "https://minerportal.example"
    /**
     * Matched as a prefix in onPageFinished, so login URLs with a query string still count, and
     * also sent as the Referer of the native login.
     */
    private val loginUrl = "$domain/portal/login.php"
    /**
     * Default target of nativeLogin, and the only target used by the launch routing.
     */
    private val loginMobileSecureUrl = "$domain/portal/login_mobile_secure.php"
    /**
     * Requested by both hasValidSession and pingSession, and matched as a prefix in onPageFinished
     * to detect a successful sign-in.
     */
    private val dashboardUrl = "$domain/portal/user/dashboard.php"
    /**
     * nativeLogin counts a response as carrying a session only if some Set-Cookie header contains
     * this name followed by '=', compared case-insensitively.
     */
    private val sessionCookieName = "PHPSESSID"

    // ===== Secure storage (encrypted if available) =====
    private val securePrefs: SharedPreferences by lazy {
        // The key is built before the try, so only a failure of EncryptedSharedPreferences.create
        // falls back to the plain file.
        val key = MasterKey.Builder(this)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        try {
            EncryptedSharedPreferences.create(
                this,
                "rm_secure",
                key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (_: Throwable) {
            // Fallback file name; wipeAllAppData clears this file by name as well as through
            // securePrefs.
            getSharedPreferences("rm_secure_plain", MODE_PRIVATE)
        }
    }

    // ===== Plain gate prefs (non-secure) =====
    private val gatePrefs: SharedPreferences by lazy {
        // Holds only the logout gate. wipeAllAppData never clears this file, so a gate set by
        // clearSession outlives the wipe and keeps the next launch on the login page.
        getSharedPreferences("rm_gate", MODE_PRIVATE)
    }

    // ===== Session keep-alive =====
    private var keepAliveEnabled = false
    /**
     * Bound to the main looper, so the runnable runs on the UI thread; pingSession moves the
     * network request onto its own thread.
     */
    private val keepAliveHandler = Handler(Looper.getMainLooper())
    /**
     * 3 × 60 × 1000 = 180000 ms between pings.
     */
    private val keepAliveIntervalMs = 3 * 60 * 1000L

    /**
     * Reposts itself only while keepAliveEnabled is true. stopKeepAlive clears the flag and also
     * removes the pending post, which ends the chain.
     */
    private val keepAliveRunnable = object : Runnable {
        override fun run() {
            if (keepAliveEnabled) {
                pingSession()
                keepAliveHandler.postDelayed(this, keepAliveIntervalMs)
            }
        }
    }

    // ===== Auth flags (encrypted where needed) =====
    private var wasLoggedIn: Boolean
        get() = securePrefs.getBoolean("was_logged_in", false)
        set(v) = securePrefs.edit().putBoolean("was_logged_in", v).apply()

    /**
     * Read by the launch routing; it is cleared again by saveCreds, by a successful nativeLogin
     * and by any dashboard load.
     */
    private var wasExplicitlyLoggedOut: Boolean
        get() = securePrefs.getBoolean("explicitly_logged_out", false)
        set(v) = securePrefs.edit().putBoolean("explicitly_logged_out", v).apply()

    // ===== Launch gate (blocks auto-login after logout) =====
    private var isLogoutGate: Boolean
        get() = gatePrefs.getBoolean("logout_gate", false)
        set(v) = gatePrefs.edit().putBoolean("logout_gate", v).apply()

    /**
     * The email is trimmed but the password is stored exactly as typed; clearing both logout flags
     * lets the next launch try auto-login.
     */
    private fun saveCreds(email: String, password: String) {
        securePrefs.edit()
            .putString("email", email.trim())
            .putString("password", password)
            .apply()
        wasExplicitlyLoggedOut = false
        isLogoutGate = false
    }

    /**
     * Both return null when nothing was saved or after wipeAllAppData cleared the store.
     */
    private fun savedEmail(): String? = securePrefs.getString("email", null)
    private fun savedPassword(): String? = securePrefs.getString("password", null)

    // ===== Keep-alive controls =====
    private fun startKeepAlive() {
        // The guard stops onStart and a dashboard load from starting two chains. The first ping
        // comes one full interval later, not at once.
        if (!keepAliveEnabled) {
            keepAliveEnabled = true
            keepAliveHandler.removeCallbacks(keepAliveRunnable)
            keepAliveHandler.postDelayed(keepAliveRunnable, keepAliveIntervalMs)
        }
    }

    /**
     * Can be called while already stopped; clearing the flag and removing callbacks have no
     * further effect then.
     */
    private fun stopKeepAlive() {
        keepAliveEnabled = false
        keepAliveHandler.removeCallbacks(keepAliveRunnable)
    }

    private fun pingSession() {
        // Requests the dashboard with the WebView cookies so the server session stays alive
        Thread {
            try {
                val cm = CookieManager.getInstance()
                // With no cookie for the domain there is no session to keep alive, so the thread
                // ends without sending a request.
                val cookies = cm.getCookie(domain) ?: return@Thread
                val conn = (URL(dashboardUrl).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    setRequestProperty("Cookie", cookies)
                    setRequestProperty("User-Agent", "PortalApp/1.0 (KeepAlive)")
                    setRequestProperty("Accept", "text/html")
                    connectTimeout = 7000
                    readTimeout = 7000
                    // Redirects are not followed, so a redirect to the login page is not fetched.
                    // Opening inputStream sends the request, and any failure, including an error
                    // status that makes inputStream throw, is ignored.
                    instanceFollowRedirects = false
                }
                conn.inputStream.use { /* consume */ }
                conn.disconnect()
            } catch (_: Throwable) {
                // silent
            }
        }.start()
    }

    // ===== Session probe =====
    private fun hasValidSession(): Boolean {
        // Blocking call, made only from the launch thread. It returns true only for a 200 status
        // that does not point at login; any exception gives false.
        return try {
            val conn = (URL(dashboardUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                val cookies = CookieManager.getInstance().getCookie(domain)
                if (!cookies.isNullOrBlank()) setRequestProperty("Cookie", cookies)
                setRequestProperty("User-Agent", "PortalApp/1.0 (Check)")
                connectTimeout = 8000
                readTimeout = 8000
                // Without following redirects, a 302 to the login page shows up as a 302 here
                // rather than as the login page's 200.
                instanceFollowRedirects = false
            }
            val code = conn.responseCode
            val loc = conn.getHeaderField("Location") ?: ""
            conn.inputStream?.close()
            conn.disconnect()
            // Example: a 302 with Location "/portal/login.php" counts as redirected, so the result
            // is false. A 200 with no Location gives true. A 200 whose Location contains "/login"
            // still gives false.
            val redirectedToLogin = loc.contains("/login", true) || (code in 300..399 && loc.isNotBlank())
            code == 200 && !redirectedToLogin
        } catch (_: Throwable) {
            false
        }
    }

    // ===== Native login (posts to mobile endpoint) =====
    private fun nativeLogin(
        email: String,
        password: String,
        targetUrl: String = loginMobileSecureUrl
    ): Boolean {
        // Blocking form POST. Success needs three things: a session cookie, a Location that does
        // not contain "/login", and a status from 200 to 399. Example: a 302 with "PHPSESSID=abc"
        // and Location ".../user/dashboard.php" succeeds, while a 302 back to login.php fails even
        // if it sets a cookie.
        return try {
            val conn = (URL(targetUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                setRequestProperty("Accept", "text/html,application/xhtml+xml")
                setRequestProperty("User-Agent", "PortalApp/1.0 (NativeLogin)")
                setRequestProperty("Referer", loginUrl)
                connectTimeout = 10000
                readTimeout = 10000
                instanceFollowRedirects = false
            }
            // Each value is URL-encoded, so '&' or '=' in a password cannot split the fields;
            // "a&b" is sent as "a%26b" and a space as '+'.
            val form = "email=" + enc(email) + "&password=" + enc(password)
            // Writing the body sends the request; responseCode below then waits for the reply.
            BufferedWriter(OutputStreamWriter(conn.outputStream, Charsets.UTF_8)).use { it.write(form); it.flush() }

            val code = conn.responseCode
            // A missing header gives an empty list, so gotSession becomes false and no cookies are
            // copied.
            val setCookies = conn.headerFields["Set-Cookie"] ?: emptyList()
            val location = conn.getHeaderField("Location") ?: ""

            val gotSession = setCookies.any { it.contains(sessionCookieName + "=", true) }
            val notBackToLogin = !location.contains("/login", true)

            // Cookies are copied as soon as a session cookie appears, before success is decided
            // from the Location and the status.
            if (gotSession) {
                // Push cookies to WebView cookie jar
                injectCookiesIntoWebView(setCookies)
            }

            // inputStream throws for error statuses, in which case errorStream is drained instead,
            // before disconnecting.
            val stream: InputStream? =
                runCatching { conn.inputStream }.getOrNull() ?: conn.errorStream
            stream?.use { /* drain */ }
            conn.disconnect()

            val success = gotSession && notBackToLogin && (code in 200..399)
            // Flags change only on success; a failed attempt leaves the stored state as it was.
            if (success) {
                wasLoggedIn = true
                wasExplicitlyLoggedOut = false
                isLogoutGate = false
            }
            success
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Each raw Set-Cookie string is stored for the portal domain, so attributes such as Path and
     * Expires inside it are parsed by CookieManager. flush persists them before the WebView loads
     * the dashboard.
     */
    private fun injectCookiesIntoWebView(setCookies: List<String>) {
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        setCookies.forEach { raw -> cm.setCookie(domain, raw) }
        cm.flush()
    }

    private fun enc(s: String): String = URLEncoder.encode(s, Charsets.UTF_8.name())

    /**
     * Compares only scheme, host and port, ignoring the path. The base has no explicit port, so
     * its port is -1. A link to the same host written with ":443" therefore gives 443 ≠ -1 and is
     * treated as external, and so is any subdomain.
     */
    private fun isPortalUri(uri: Uri): Boolean {
        val base = Uri.parse(domain)
        return uri.scheme.equals(base.scheme, ignoreCase = true) &&
            uri.host.equals(base.host, ignoreCase = true) &&
            uri.port == base.port
    }

    // ===== Mining reminder via WorkManager =====
    private fun scheduleMiningReminderAfter(hours: Long) {
        // Unique work under one name with REPLACE means a new schedule cancels the pending one and
        // restarts the delay. Two start clicks an hour apart leave a single reminder, 8 hours
        // after the second click.
        val req = OneTimeWorkRequest.Builder(MiningReminderWorker::class.java)
            .setInitialDelay(hours, TimeUnit.HOURS)
            .addTag("mining_reminder")
            .build()
        WorkManager.getInstance(this)
            .enqueueUniqueWork("mining_reminder", ExistingWorkPolicy.REPLACE, req)
    }
    private fun cancelMiningReminder() {
        // Cancels by the same unique name used when scheduling, so it removes the pending reminder
        // whatever its delay.
        WorkManager.getInstance(this).cancelUniqueWork("mining_reminder")
    }

    // ===== Android lifecycle =====
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        val cm = CookieManager.getInstance()
        // Cookies must be accepted before any page or native login writes them.
        cm.setAcceptCookie(true)

        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // HTTP subresources inside HTTPS pages are blocked.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.cacheMode = WebSettings.LOAD_DEFAULT
            settings.builtInZoomControls = false
            settings.displayZoomControls = false
            settings.userAgentString = settings.userAgentString + " PortalApp/1.0"
            try { CookieManager.getInstance().setAcceptThirdPartyCookies(this, true) } catch (_: Throwable) {}

            // Exposes the Bridge methods to page scripts as window.Android; the dashboard hook
            // below calls two of them, and clearSession is meant for the page itself.
            addJavascriptInterface(Bridge(), "Android")

            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    // A request without a URL is left to the WebView.
                    val url = request?.url?.toString() ?: return false
                    if (!isPortalUri(request.url)) {
                        // A link that no installed app handles is dropped.
                        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: ActivityNotFoundException) {}
                        return true // handled
                    }
                    return false // let WebView handle same-domain URLs
                }

                // This overload is also called for failed subresources; only a failed main frame
                // replaces the page with this notice, whose Retry requests the failed page again.
                // Base64 keeps the notice whole: plain data would end at its first '#'.
                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError
                ) {
                    if (!request.isForMainFrame) return
                    // The failed URL passes through jsString, so a quote or line break in it
                    // cannot end the script's string literal.
                    view.loadData(
                        Base64.encodeToString("""
                            <html><body style="font-family:sans-serif;padding:24px">
                            <h3>Connection problem</h3>
                            <p>Please check your internet connection and try again.</p>
                            <script>var failedUrl = ${jsString(request.url.toString())};</script>
                            <button onclick="location.replace(failedUrl)" 
                                    style="padding:10px 16px;border-radius:8px;border:none;background:#6750A4;color:white">
                              Retry
                            </button>
                            </body></html>
                        """.trimIndent().toByteArray(), Base64.NO_WRAP),
                        "text/html", "base64"
                    )
                }

                // Deprecated four-argument callback from platform versions before the
                // request-based one. The override above does not call super, so this one is not
                // reached through it. A null failingUrl becomes an empty string before escaping.
                override fun onReceivedError(
                    view: WebView,
                    errorCode: Int,
                    description: String?,
                    failingUrl: String?
                ) {
                    view.loadData(
                        Base64.encodeToString("""
                            <html><body style="font-family:sans-serif;padding:24px">
                            <h3>Connection problem</h3>
                            <p>Please check your internet connection and try again.</p>
                            <script>var failedUrl = ${jsString(failingUrl.orEmpty())};</script>
                            <button onclick="location.replace(failedUrl)" 
                                    style="padding:10px 16px;border-radius:8px;border:none;background:#6750A4;color:white">
                              Retry
                            </button>
                            </body></html>
                        """.trimIndent().toByteArray(), Base64.NO_WRAP),
                        "text/html", "base64"
                    )
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    // Persists cookies the page itself set, so the next launch's hasValidSession
                    // can send them.
                    CookieManager.getInstance().flush()

                    // The login and dashboard URLs do not share a prefix, so at most one branch
                    // runs; any other URL leaves state unchanged.
                    when {
                        // If on login page, prefill email only (by DOM), no auto-submit
                        url?.startsWith(loginUrl) == true -> {
                            // Only the email is filled in; the password field just receives focus,
                            // and nothing is submitted.
                            val em = savedEmail()
                            if (!em.isNullOrBlank()) {
                                val js = """
                                (function(){
                                  var e = document.querySelector('input[name=email],input[name=username],#email,#username');
                                  if(e){ e.value = ${jsString(em)} }
                                  var p = document.querySelector('input[type=password],#password');
                                  if(p){ p.focus(); }
                                })();
                            """.trimIndent()
                                try { webView.evaluateJavascript(js, null) } catch (_: Throwable) {}
                            }
                            // Reaching the login page means the session is gone, so pings stop,
                            // and onStart will not restart them because wasLoggedIn is now false.
                            wasLoggedIn = false
                            stopKeepAlive()
                        }

                        // If dashboard loaded, mark logged-in & offer save prompt, start keepalive
                        url?.startsWith(dashboardUrl) == true -> {
                            // A dashboard load also lifts the logout gate, so after a manual
                            // sign-in later launches may auto-login again.
                            wasLoggedIn = true
                            wasExplicitlyLoggedOut = false
                            isLogoutGate = false
                            startKeepAlive()

                            // Offer save prompt only while no password is stored
                            val pass = savedPassword()
                            // Shown on every dashboard load while no password is stored. "No
                            // thanks" saves nothing, so the prompt returns on the next dashboard
                            // load.
                            if (pass.isNullOrBlank()) {
                                runOnUiThread { showSaveCredentialsDialog() }
                            }

                            // Hook the mining buttons for reminder scheduling
                            val js = """
                            (function(){
                              var startBtn = document.querySelector('#startMiningBtn, .start-mining, [data-action="start-mining"]');
                              var stopBtn  = document.querySelector('#stopMiningBtn,  .stop-mining,  [data-action="stop-mining"]');

                              if (startBtn && !startBtn.__rmHooked) {
                                startBtn.__rmHooked = true;
                                startBtn.addEventListener('click', function(){
                                  if (window.Android && Android.scheduleMiningReminder) {
                                    Android.scheduleMiningReminder(8);
                                  }
                                }, {passive:true});
                              }

                              if (stopBtn && !stopBtn.__rmHooked) {
                                stopBtn.__rmHooked = true;
                                stopBtn.addEventListener('click', function(){
                                  if (window.Android && Android.cancelMiningReminder) {
                                    Android.cancelMiningReminder();
                                  }
                                }, {passive:true});
                              }
                            })();
                        """.trimIndent()
                            try { view?.evaluateJavascript(js, null) } catch (_: Throwable) {}
                        }
                    }
                }
            }

            // Visual init
            setBackgroundColor(android.graphics.Color.parseColor("#0F2238"))
            try { setLayerType(android.view.View.LAYER_TYPE_NONE, null) } catch (_: Throwable) {}

            // Placeholder page until the launch thread chooses the real start URL.
            loadUrl("about:blank")
        }

        onBackPressedDispatcher.addCallback(this) {
            // Back steps through the WebView history first and closes the activity only when there
            // is none left.
            if (webView.canGoBack()) webView.goBack() else finish()
        }

        setContent {
            MaterialTheme {
                MainContent(activity = this)
            }
        }

        // Initial routing (respect logout/gate)
        Thread {
            // Runs off the main thread because hasValidSession and nativeLogin block. On the
            // logout path it clears cookies and shows the login page without probing the server or
            // trying auto-login.
            if (wasExplicitlyLoggedOut || isLogoutGate) {
                runOnUiThread {
                    try {
                        CookieManager.getInstance().removeAllCookies(null)
                        CookieManager.getInstance().flush()
                    } catch (_: Throwable) {}
                    webView.loadUrl(loginUrl)
                    Toast.makeText(this, "You are logged out. Please sign in to continue.", Toast.LENGTH_SHORT).show()
                }
                return@Thread
            }

            // A valid cookie leads straight to the dashboard with no toast. Otherwise saved
            // credentials are tried, and the toast reports the outcome; missing credentials count
            // as "not used".
            val alreadyValid = hasValidSession()
            val startUrl = if (alreadyValid) {
                dashboardUrl
            } else {
                val em = savedEmail()
                val pw = savedPassword()
                val ok = if (!em.isNullOrBlank() && !pw.isNullOrBlank()) {
                    nativeLogin(em, pw, targetUrl = loginMobileSecureUrl)
                } else false
                runOnUiThread {
                    Toast.makeText(
                        this,
                        if (ok) "Auto-login success" else "Auto-login not used \u2013 showing login page",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                if (ok) dashboardUrl else loginUrl
            }
            // WebView calls must run on the main thread.
            runOnUiThread { webView.loadUrl(startUrl) }
        }.start()
    }

    override fun onStart() {
        super.onStart()
        // wasLoggedIn is persisted, so returning to the foreground resumes the pings; the first
        // one follows after a full interval.
        if (wasLoggedIn) startKeepAlive()
    }

    override fun onStop() {
        super.onStop()
        // No pings are sent while the activity is not visible.
        stopKeepAlive()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopKeepAlive()

        // Best-effort WebView cleanup
        try {
            // onDestroy already runs on the main thread, so this block runs at once. destroy comes
            // last because the WebView must not be used after it.
            runOnUiThread {
                try { webView.removeJavascriptInterface("Android") } catch (_: Throwable) {}
                try { webView.stopLoading() } catch (_: Throwable) {}
                try { webView.loadUrl("about:blank") } catch (_: Throwable) {}
                try { webView.clearHistory() } catch (_: Throwable) {}
                try { webView.clearCache(true) } catch (_: Throwable) {}
                try { webView.onPause() } catch (_: Throwable) {}
                try { webView.removeAllViews() } catch (_: Throwable) {}
                try { webView.destroy() } catch (_: Throwable) {}
            }
        } catch (_: Throwable) {}
    }

    /**
     * Clears securePrefs (whichever file backs it), the default preferences, the plain fallback
     * file, the cache and files directories, every database, WebStorage and cookies. gatePrefs is
     * not touched.
     */
    private fun wipeAllAppData() {
        // 1) Encrypted Prefs
        try { securePrefs.edit().clear().apply() } catch (_: Throwable) {}

        // 2) Plaintext prefs (default prefs + unencrypted fallback)
        try {
            // Android names the default shared-preferences file after the package with
            // "_preferences" appended.
            val defaultPrefsName = packageName + "_preferences"
            getSharedPreferences(defaultPrefsName, MODE_PRIVATE).edit().clear().apply()
        } catch (_: Throwable) {}
        try { getSharedPreferences("rm_secure_plain", MODE_PRIVATE).edit().clear().apply() } catch (_: Throwable) {}

        // 3) Temp / internal storage
        try { cacheDir?.deleteRecursively() } catch (_: Throwable) {}
        try { filesDir?.deleteRecursively() } catch (_: Throwable) {}

        // 4) App databases
        try {
            // Each database is deleted in its own try, so one failure does not stop the rest.
            databaseList().forEach { dbName ->
                try { deleteDatabase(dbName) } catch (_: Throwable) {}
            }
        } catch (_: Throwable) {}

        // 5) WebView storage & cookies
        try { WebStorage.getInstance().deleteAllData() } catch (_: Throwable) {}

        // IMPORTANT: wipe CookieManager deterministically (flush)
        try {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        } catch (_: Throwable) {}

        // 6) Reset & blank the live WebView
        runOnUiThread {
            try { webView.clearHistory() } catch (_: Throwable) {}
            try { webView.clearCache(true) } catch (_: Throwable) {}
            try { webView.loadUrl("about:blank") } catch (_: Throwable) {}
            // Do NOT call removeAllCookies(null) here again; we already did it above.
        }
    }

    // ===== UI: Save credentials prompt =====
    private fun showSaveCredentialsDialog() {
        // Built from plain Android views; setPadding takes pixels, not dp.
        val container = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(48, 32, 48, 8)
        }
        val email = android.widget.EditText(this).apply {
            hint = "Email or Username"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            // Prefilled with the stored email, while the password field starts empty.
            setText(savedEmail() ?: "")
        }
        val pass = android.widget.EditText(this).apply {
            hint = "Password"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        container.addView(email)
        container.addView(pass)

        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Stay signed in?")
            .setMessage("Save your login to sign in automatically next time.")
            .setView(container)
            .setPositiveButton("Save") { _, _ ->
                val em = email.text?.toString()?.trim().orEmpty()
                val pw = pass.text?.toString().orEmpty()
                // Both fields are required; if either is blank the dialog closes and nothing is
                // saved.
                if (em.isNotBlank() && pw.isNotBlank()) {
                    saveCreds(em, pw)
                    // Also clear gates (user explicitly chose to persist)
                    wasExplicitlyLoggedOut = false
                    isLogoutGate = false
                }
            }
            .setNegativeButton("No thanks", null)
            .show()
    }

    // ===== Compose splash overlay: logo card and loading text over a gradient =====
    @Composable
    fun SplashOverlay() {
        // Runs from near-opaque black at the top to a faint white tint at the bottom.
        val bg = Brush.verticalGradient(
            0f to Color.Black.copy(alpha = 0.95f),
            1f to Color.White.copy(alpha = 0.08f)
        )
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(bg),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Clipping comes before the background so the tint gets rounded corners; the
                // padding then insets the logo inside the card.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(24.dp))
                        .background(Color.White.copy(alpha = 0.08f))
                        .padding(20.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.altevo_logo),
                        contentDescription = "Portal",
                        modifier = Modifier.size(140.dp),
                        contentScale = ContentScale.Fit
                    )
                }
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = "Loading\u2026",
                    color = Color.White.copy(alpha = 0.85f),
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }

    // ===== JS Bridge for WebView =====
    inner class Bridge {
        @JavascriptInterface
        fun clearSession() {
            runOnUiThread {
                try {
                    cancelMiningReminder()
                    stopKeepAlive()

                    // Set gate and encrypted flag before heavy ops
                    isLogoutGate = true
                    wasExplicitlyLoggedOut = true

                    // Wipe everything site/app related
                    wipeAllAppData()

                    // Make sure cookie manager is empty
                    try { CookieManager.getInstance().removeAllCookies(null) } catch (_: Throwable) {}
                    CookieManager.getInstance().flush()

                    // Clear WebView storage & form artifacts
                    try { WebStorage.getInstance().deleteAllData() } catch (_: Throwable) {}
                    try {
                        // Removes saved form autofill entries and stored HTTP auth credentials
                        // from the WebView database.
                        android.webkit.WebViewDatabase.getInstance(this@MainActivity).clearFormData()
                        android.webkit.WebViewDatabase.getInstance(this@MainActivity).clearHttpAuthUsernamePassword()
                    } catch (_: Throwable) {}

                    // Reset WebView UI/state
                    try { webView.loadUrl("about:blank") } catch (_: Throwable) {}
                    try { webView.clearHistory() } catch (_: Throwable) {}
                    try { webView.clearCache(true) } catch (_: Throwable) {}

                    Toast.makeText(
                        this@MainActivity,
                        "Logged out. Auto-login disabled until you sign in manually.",
                        Toast.LENGTH_SHORT
                    ).show()

                    // Relaunch fresh task to guarantee clean Activity state
                    val i = Intent(this@MainActivity, MainActivity::class.java).apply {
                        // CLEAR_TASK with NEW_TASK finishes the existing task and starts a fresh
                        // one. The new onCreate reads the gate, clears cookies and opens the login
                        // page.
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    startActivity(i)
                    try { finish() } catch (_: Throwable) {}
                } catch (_: Throwable) {
                    // Fallback: at least ensure CookieManager is clean and go to login
                    try { CookieManager.getInstance().removeAllCookies(null) } catch (_: Throwable) {}
                    CookieManager.getInstance().flush()
                    // Reached only if a step above threw; it clears cookies and shows the login
                    // page without relaunching.
                    try { webView.loadUrl(loginUrl) } catch (_: Throwable) {}
                }
            }
        }

        @JavascriptInterface
        fun scheduleMiningReminder(hours: Int) {
            // The dashboard hook passes 8, which becomes an 8-hour delay.
            runOnUiThread { scheduleMiningReminderAfter(hours.toLong()) }
        }

        @JavascriptInterface
        fun cancelMiningReminder() {
            // Qualified with this@MainActivity because Bridge has a method of the same name;
            // unqualified, the call would resolve to this method and call itself.
            runOnUiThread { this@MainActivity.cancelMiningReminder() }
        }
    }
}

// ===== JS string escaping helper: wraps the text as a double-quoted JS literal =====
fun jsString(s: String): String {
    // Backslashes are escaped first, so the backslashes added for quotes are not doubled. Example:
    // a"b\c becomes "a\"b\\c" with the surrounding quotes; other characters pass through
    // unchanged.
    val escaped = s
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "\\r")
    return "\"$escaped\""
}
