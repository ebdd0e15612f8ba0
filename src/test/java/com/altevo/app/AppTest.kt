package com.altevo.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import stubs.AndroidKeyStoreStub
import stubs.PortalStub
import java.time.Duration

/** A WebView that plays every load's client callbacks, as a real one loads pages. */
@Implements(WebView::class)
class LoadingWebView : ShadowWebView() {
    init { performSuccessfulPageLoadClientCallbacks() }
}

/** MainActivity on Robolectric with the device's keystore, WorkManager and the portal in place. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    lateinit var portal: PortalStub

    @Before
    fun standIns() {
        AndroidKeyStoreStub.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        portal = PortalStub.start().apply { requests.clear(); sessions.clear() }
    }

    fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /** A session the portal knows, with its cookie in the WebView's jar. */
    fun liveSession() {
        portal.sessions["live1"] = 0L
        CookieManager.getInstance().setCookie(PORTAL, "PHPSESSID=live1; path=/")
    }

    /** Saves credentials as a user does: the "Stay signed in?" dialog on the dashboard. Leaves no session. */
    fun saveThroughDialog(email: String, password: String) {
        liveSession()
        val controller = launch()
        awaitMain { controller.get().loadedUrl() == DASHBOARD && ShadowDialog.getLatestDialog() != null }
        answerDialog(email, password, AlertDialog.BUTTON_POSITIVE)
        controller.pause().stop().destroy()
        CookieManager.getInstance().removeAllCookies(null)
        portal.sessions.clear()
        portal.requests.clear()
    }

    fun answerDialog(email: String, password: String, button: Int) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val fields = mutableListOf<EditText>()
        fun collect(v: View) {
            if (v is EditText) fields += v else if (v is ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) }
        }
        collect(dialog.window!!.decorView)
        fields[0].setText(email)
        fields[1].setText(password)
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun reminders(): List<WorkInfo> = WorkManager.getInstance(app).getWorkInfosForUniqueWork("mining_reminder").get()

    fun MainActivity.bridge() = shadowOf(webView).getJavascriptInterface("Android") as MainActivity.Bridge

    /** The portal's requests made by the keep-alive over one 3-minute interval. */
    fun pingsOverInterval(): List<String> {
        portal.requests.clear()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        repeat(25) { if (portal.requests.isEmpty()) Thread.sleep(40) }
        return portal.requests.toList()
    }

    /** Runs the main looper while the app's own threads work, until [done] holds. */
    fun awaitMain(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    fun MainActivity.loadedUrl(): String? = shadowOf(webView).lastLoadedUrl

    companion object {
        const val PORTAL = "https://minerportal.example"
        const val LOGIN = "$PORTAL/portal/login.php"
        const val DASHBOARD = "$PORTAL/portal/user/dashboard.php"
    }
}
