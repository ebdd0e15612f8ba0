package com.altevo.app

import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

// ===== Screen: the WebView full screen, the splash over it until the first real page has loaded =====
@Composable
fun MainContent(activity: MainActivity) {
    var loading by remember { mutableStateOf(true) }
    Box(modifier = Modifier.fillMaxSize()) {
        AndroidView(
            factory = {
                activity.webView.apply {
                    webChromeClient = object : WebChromeClient() {
                        override fun onProgressChanged(view: WebView, newProgress: Int) {
                            // about:blank is only the placeholder loaded in onCreate.
                            if (newProgress == 100 && view.url != "about:blank") loading = false
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxSize()
        )
        if (loading) activity.SplashOverlay()
    }
}
