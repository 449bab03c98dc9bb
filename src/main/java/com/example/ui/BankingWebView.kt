/*
 * Hosts a WebView inside Compose that loads the given url with JavaScript and DOM storage enabled,
 * and reports page finishes and main-frame errors through callbacks. The factory runs only when
 * the view is created, so a later change to url does not reload it.
 */
package com.example.ui

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun BankingWebView(
    url: String,
    onWebViewCreated: (WebView) -> Unit,
    onError: () -> Unit,
    onLoaded: () -> Unit,
    modifier: Modifier = Modifier
) {
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webViewClient = object : WebViewClient() {
                    // Runs on each finished page load; the tests rely on it to clear the
                    // no-internet screen.
                    override fun onPageFinished(view: WebView, url: String?) = onLoaded()

                    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                        // A failed sub-resource is no page failure
                        if (request.isForMainFrame) onError()
                    }
                }
                // The caller gets the view before the first load begins.
                onWebViewCreated(this)
                loadUrl(url)
            }
        },
        modifier = modifier
    )
}
