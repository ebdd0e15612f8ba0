package com.altevo.app

import android.os.Looper
import android.webkit.WebView
import androidx.work.Configuration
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
import org.robolectric.shadows.ShadowWebView
import stubs.AndroidKeyStoreStub
import stubs.PortalStub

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

    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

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
}
