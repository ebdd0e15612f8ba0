package com.altevo.app

import android.content.Intent
import android.webkit.CookieManager
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.PortalStub
import java.io.File

/** Jobs 2-8 and 10: routing at launch, the login page and dashboard, the save dialog, keep-alive, logout. */
@Config(shadows = [LoadingWebView::class])
class PortalJobsTest : AppTest() {
    private val cookies get() = CookieManager.getInstance().getCookie(PORTAL)
    private val dashboardGet = "GET /portal/user/dashboard.php PHPSESSID=live1"

    @Test
    fun liveSessionOpensDashboard() {
        liveSession()
        val activity = launch().get()
        awaitMain { activity.loadedUrl() == DASHBOARD }
        assertEquals(listOf(dashboardGet), portal.requests)
    }

    @Test
    fun savedCredentialsLogInNatively() {
        saveThroughDialog(" ${PortalStub.EMAIL} ", PortalStub.PASSWORD)
        val activity = launch().get()
        awaitMain { activity.loadedUrl() == DASHBOARD }
        assertEquals("Auto-login success", ShadowToast.getTextOfLatestToast())
        val sid = cookies.substringAfter("PHPSESSID=")
        assertTrue(portal.sessions.containsKey(sid))
        assertTrue(portal.requests.any { it.startsWith("POST /portal/login_mobile_secure.php") })
    }

    @Test
    fun wrongOrNoSavedCredentialsShowLoginPageWithSavedEmailFilled() {
        val first = launch().get()
        awaitMain { first.loadedUrl() == LOGIN }
        assertEquals("Auto-login not used \u2013 showing login page", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(first.webView).lastEvaluatedJavascript)

        saveThroughDialog("a\"b\\c@altevo.test", "wrong")
        val controller = launch()
        val activity = controller.get()
        awaitMain { activity.loadedUrl() == LOGIN && shadowOf(activity.webView).lastEvaluatedJavascript != null }
        assertEquals("Auto-login not used \u2013 showing login page", ShadowToast.getTextOfLatestToast())
        assertNull(cookies)
        val js = shadowOf(activity.webView).lastEvaluatedJavascript
        assertTrue(js, js.contains("e.value = \"a\\\"b\\\\c@altevo.test\"") && js.contains("p.focus()"))

        // wasLoggedIn was cleared on the login page: a restart brings no keep-alive.
        liveSession()
        controller.stop().start()
        assertEquals(listOf<String>(), pingsOverInterval())
    }

    @Test
    fun logoutGateRoutesToLoginWithoutAskingThePortal() {
        saveThroughDialog(PortalStub.EMAIL, PortalStub.PASSWORD)
        launch().get().bridge().clearSession()
        liveSession()
        portal.requests.clear()
        val activity = launch().get()
        awaitMain { activity.loadedUrl() == LOGIN }
        assertEquals("You are logged out. Please sign in to continue.", ShadowToast.getTextOfLatestToast())
        assertNull(cookies)
        assertEquals(listOf<String>(), portal.requests)
    }

    @Test
    fun dashboardMarksLoginAndClearsGateAndHooksMiningButtons() {
        val first = launch().get()
        awaitMain { first.loadedUrl() == LOGIN }
        first.bridge().clearSession()
        val activity = launch().get()
        awaitMain { activity.loadedUrl() == LOGIN }

        // The user signs in on the portal's own page.
        liveSession()
        activity.webView.loadUrl(DASHBOARD)
        awaitMain { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("Android.scheduleMiningReminder(8)"))
        assertEquals(listOf(dashboardGet), pingsOverInterval())

        val next = launch().get()
        awaitMain { next.loadedUrl() == DASHBOARD }
    }

    @Test
    fun saveDialogStoresOnlyBothFieldsAndStopsBeingOffered() {
        liveSession()
        val activity = launch().get()
        for ((email, password, button) in listOf(
            Triple(PortalStub.EMAIL, " ", AlertDialog.BUTTON_POSITIVE),
            Triple(PortalStub.EMAIL, PortalStub.PASSWORD, AlertDialog.BUTTON_NEGATIVE),
            Triple(PortalStub.EMAIL, PortalStub.PASSWORD, AlertDialog.BUTTON_POSITIVE)
        )) {
            awaitMain { ShadowDialog.getLatestDialog()?.isShowing == true }
            answerDialog(email, password, button)
            activity.webView.loadUrl(DASHBOARD)
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        // Only the last answer saved: the dialog is no longer offered.
        val last = ShadowDialog.getLatestDialog()
        activity.webView.loadUrl(DASHBOARD)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertSame(last, ShadowDialog.getLatestDialog())
        assertFalse(last.isShowing)
    }

    @Test
    fun keepAlivePingsDashboardWhileStartedWithCookies() {
        liveSession()
        val controller = launch()
        awaitMain { controller.get().loadedUrl() == DASHBOARD }
        assertEquals(listOf(dashboardGet), pingsOverInterval())
        assertEquals(listOf(dashboardGet), pingsOverInterval())
        controller.stop()
        assertEquals(listOf<String>(), pingsOverInterval())

        CookieManager.getInstance().removeAllCookies(null)
        controller.start()
        assertEquals(listOf<String>(), pingsOverInterval())
    }

    @Test
    fun logoutWipesAppDataAndRelaunchesBehindTheGate() {
        saveThroughDialog(PortalStub.EMAIL, PortalStub.PASSWORD)
        val activity = launch().get()
        awaitMain { activity.loadedUrl() == DASHBOARD }
        activity.bridge().scheduleMiningReminder(8)
        File(activity.filesDir, "kept.txt").writeText("x")
        File(activity.cacheDir, "page.cache").writeText("x")
        activity.openOrCreateDatabase("portal.db", 0, null).close()

        activity.bridge().clearSession()
        assertEquals(WorkInfo.State.CANCELLED, reminders().single().state)
        assertEquals("Logged out. Auto-login disabled until you sign in manually.", ShadowToast.getTextOfLatestToast())
        assertNull(cookies)
        assertFalse(File(activity.filesDir, "kept.txt").exists() || File(activity.cacheDir, "page.cache").exists())
        assertEquals(0, activity.databaseList().size)
        assertTrue(activity.isFinishing)
        assertEquals(listOf<String>(), pingsOverInterval())

        val relaunch = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, relaunch.flags)
        val fresh = launch(relaunch).get()
        assertNotSame(activity, fresh)
        awaitMain { fresh.loadedUrl() == LOGIN }
        assertEquals("You are logged out. Please sign in to continue.", ShadowToast.getTextOfLatestToast())
        // The saved email is gone: nothing is filled into the login page.
        assertNull(shadowOf(fresh.webView).lastEvaluatedJavascript)
    }
}
