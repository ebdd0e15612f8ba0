package com.altevo.app

import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 1, and the README's start: MainActivity launched with the portal and keystore stand-ins. */
class LaunchTest : AppTest() {
    private fun MainActivity.texts(): List<String> {
        val content = findViewById<ViewGroup>(android.R.id.content)!!
        val root = (content.getChildAt(0) as ViewGroup).getChildAt(0) as RootForTest
        return root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
    }

    @Test
    fun launchShowsWebViewUnderSplashUntilFirstPageLoads() {
        val activity = launch().get()
        var parent = activity.webView.parent
        while (parent != null && parent !== activity.window.decorView) parent = parent.parent
        assertSame(activity.window.decorView, parent)

        // The routed page is loading: the splash stays until the WebView reports it complete.
        awaitMain { activity.loadedUrl() == LOGIN }
        assertEquals(listOf("Loading\u2026"), activity.texts())
        shadowOf(activity.webView).webChromeClient.onProgressChanged(activity.webView, 100)
        awaitMain { activity.texts().isEmpty() }
    }
}
