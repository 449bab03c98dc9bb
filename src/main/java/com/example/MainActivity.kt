/*
 * Hosts a Compose screen that shows a remote web portal in a WebView and covers it with an offline
 * screen while there is no connectivity or a page failed to load while offline. NetworkMonitor's
 * flow is collected into state, and a LaunchedEffect reloads the page once connectivity returns
 * after such a failure. The WebView reference comes in through a creation callback and is shared
 * by the back handler, the reload effect and the recheck action. Back presses step through the
 * WebView history first, and once it is empty a second press within two seconds finishes the
 * activity.
 */
package com.example

import android.os.Bundle
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.network.NetworkMonitor
import com.example.ui.BankingWebView
import com.example.ui.NoInternetScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // BankingAppRoot pads for the system bars and the keyboard.
        enableEdgeToEdge()
        setContent {
            MaterialTheme {
                // The activity itself is passed as the NetworkMonitor's context.
                BankingAppRoot(NetworkMonitor(this))
            }
        }
    }
}

@Composable
fun BankingAppRoot(
    networkMonitor: NetworkMonitor,
    modifier: Modifier = Modifier
) {
    // Used for the toasts and, through a safe cast, to finish the activity; if the context is not
    // a ComponentActivity, finish is skipped.
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // Track online/offline state
    val isOnlineState by networkMonitor.isOnlineFlow().collectAsStateWithLifecycle(
        initialValue = networkMonitor.isOnline()
    )

    // State variables
    var hasError by remember { mutableStateOf(false) }
    // True only while a recheck coroutine runs, so NoInternetScreen can show progress for the 700
    // ms wait and the check.
    var isRechecking by remember { mutableStateOf(false) }
    // Null until BankingWebView reports its instance; every use is null-safe, so calls made before
    // that do nothing.
    var webView by remember { mutableStateOf<WebView?>(null) }
    
    // State for handling double tap back press exit
    var lastBackPressTime by remember { mutableLongStateOf(0L) }

    // Automatic reloading when connectivity resumes
    LaunchedEffect(isOnlineState) {
        // hasError is only set by a failure while offline, so this reload fires only when
        // recovering from that case. The effect is keyed on isOnlineState, so it also runs on the
        // first composition.
        if (isOnlineState && hasError) {
            hasError = false
            webView?.reload()
        }
    }

    // Handle physical and gesture back presses for WebView history navigation
    val canGoBack = { webView?.canGoBack() == true }

    // Always enabled, so system back never reaches the default handling that would close the
    // activity directly.
    BackHandler(enabled = true) {
        // This asks the WebView at each press. When there is no history, back presses go to the
        // exit logic.
        if (canGoBack()) {
            webView?.goBack()
        } else {
            val currentTime = System.currentTimeMillis()
            // Example: a press at 10000 ms stores the time and shows the toast; a press at 11500
            // ms gives 1500 < 2000 and finishes; one at 12500 ms instead shows the toast again and
            // restarts the window. The initial 0 makes the first press always show the toast.
            if (currentTime - lastBackPressTime < 2000L) {
                // Finish activity on secondary swipe/back-tap within 2 seconds
                (context as? ComponentActivity)?.finish()
            } else {
                lastBackPressTime = currentTime
                Toast.makeText(
                    context,
                    "অ্যাপ বন্ধ করতে আবার ব্যাক চাপুন",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    Surface(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()  // Standard safe top padding
                .navigationBarsPadding() // Safe bottom padding
                .imePadding(),  // Handles dynamic keyboard padding adjustments
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Main content container (WebView & No-Internet Overlay)
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .weight(1f)
            ) {
                // The Banking Remote Web Application
                BankingWebView(
                    url = "https://portal.example",
                    onWebViewCreated = { createdWebView ->
                        webView = createdWebView
                    },
                    onError = {
                        if (!networkMonitor.isOnline()) {
                            // A load error while the monitor still reports online is ignored, so
                            // the overlay does not appear for it.
                            hasError = true
                        }
                    },
                    onLoaded = {
                        hasError = false
                    },
                    modifier = Modifier.fillMaxSize()
                )

                // Overlay the no-internet screen if we are offline or facing loading failure
                if (!isOnlineState || hasError) {
                    // Declared after the WebView in the same Box, so it is drawn on top of it.
                    NoInternetScreen(
                        isRecheckingInProgress = isRechecking,
                        onRecheckClicked = {
                            coroutineScope.launch {
                                // Set before the delay so the screen reflects the recheck at once.
                                isRechecking = true
                                // Short delay before rechecking connectivity
                                delay(700)
                                if (networkMonitor.isOnline()) {
                                    hasError = false
                                    // Loads the start page rather than reloading, so the portal
                                    // starts over. If the WebView was never created, only the
                                    // error flag is cleared.
                                    webView?.loadUrl("https://portal.example")
                                } else {
                                    Toast.makeText(
                                        context,
                                        "এখনও ইন্টারনেট সংযোগ পাওয়া যায়নি",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                                // Reset on both branches so the screen leaves its rechecking state
                                // whether or not the connection came back.
                                isRechecking = false
                            }
                        }
                    )
                }
            }
        }
    }
}
