package com.altevo.app

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import androidx.work.WorkInfo
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit

/** Jobs 9 and 11-14: the mining reminder, links, load errors, back and teardown. */
@Config(shadows = [LoadingWebView::class])
class WebViewJobsTest : AppTest() {
    private fun request(url: String, mainFrame: Boolean = true) =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
            if (m.name == "getUrl") Uri.parse(url) else if (m.name == "isForMainFrame") mainFrame else null
        } as WebResourceRequest

    @Test
    fun miningButtonsScheduleReplaceAndCancelTheReminder() {
        val activity = launch().get()
        activity.bridge().scheduleMiningReminder(8)
        val first = reminders().single()
        activity.bridge().scheduleMiningReminder(8)
        val second = reminders().single()
        assertNotEquals(first.id, second.id)
        assertEquals(WorkInfo.State.ENQUEUED, second.state)
        assertEquals(TimeUnit.HOURS.toMillis(8), second.initialDelayMillis)
        assertTrue("mining_reminder" in second.tags)

        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(second.id)
        assertEquals(WorkInfo.State.SUCCEEDED, reminders().single { it.id == second.id }.state)
        val nm = app.getSystemService(NotificationManager::class.java)!!
        val notification = shadowOf(nm).allNotifications.single()
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        activity.bridge().scheduleMiningReminder(8)
        activity.bridge().cancelMiningReminder()
        assertTrue(reminders().none { it.state == WorkInfo.State.ENQUEUED })
    }

    @Test
    fun onlyPortalLinksStayInTheWebView() {
        val activity = launch().get()
        val client = shadowOf(activity.webView).webViewClient
        fun opens(url: String) = client.shouldOverrideUrlLoading(activity.webView, request(url))
        assertFalse(opens("$PORTAL/portal/user/wallet.php?x=1"))
        assertNull(shadowOf(activity).nextStartedActivity)
        for (url in listOf("https://pool.example/stats", "http://minerportal.example/", "https://minerportal.example:443/")) {
            assertTrue(url, opens(url))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }
        shadowOf(app).checkActivities(true)
        assertTrue(opens("mailto:support@minerportal.example"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun mainFrameLoadErrorShowsConnectionProblemThatRetriesThePage() {
        val activity = launch().get()
        val web = activity.webView
        val client = shadowOf(web).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        web.loadData("", "text/html", "utf-8")
        client.onReceivedError(web, request("$PORTAL/img/logo.png", mainFrame = false), error)
        assertEquals("", shadowOf(web).lastLoadData.data)
        for (fail in listOf<() -> Unit>(
            { client.onReceivedError(web, request(DASHBOARD), error) },
            { client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", DASHBOARD) }
        )) {
            web.loadData("", "text/html", "utf-8")
            fail()
            val page = String(java.util.Base64.getDecoder().decode(shadowOf(web).lastLoadData.data))
            assertTrue(page, page.contains("Connection problem") && page.contains("Retry"))
            assertTrue(page, page.contains("var failedUrl = \"$DASHBOARD\"") && page.contains("location.replace(failedUrl)"))
        }
    }

    @Test
    fun backWalksHistoryThenFinishes() {
        val activity = launch().get()
        shadowOf(activity.webView).pushEntryToHistory(LOGIN)
        shadowOf(activity.webView).pushEntryToHistory(DASHBOARD)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun destroyStopsKeepAliveAndReleasesWebView() {
        liveSession()
        val controller = launch()
        val web = controller.get().webView
        awaitMain { controller.get().loadedUrl() == DASHBOARD }
        controller.destroy()
        assertNull(shadowOf(web).getJavascriptInterface("Android"))
        assertTrue(shadowOf(web).wasDestroyCalled())
        assertEquals(listOf<String>(), pingsOverInterval())
    }
}
