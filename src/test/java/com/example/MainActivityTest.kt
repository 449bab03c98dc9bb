/*
 * Drives MainActivity under Robolectric and checks how its WebView, no-internet screen, retry
 * button and back handling react to connectivity. Helpers change the shadow network, fake
 * main-frame load errors and press back; tests assert on screen text, WebView counters, toasts and
 * activity state.
 */
package com.example

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val manager get() = rule.activity.getSystemService(ConnectivityManager::class.java)!!
    /**
     * Searched anew on each access; the double-bang fails the test if no WebView is attached.
     */
    private val webView get() = find(rule.activity.window.decorView)!!
    private val title get() = text(R.string.no_internet_title)

    /**
     * Depth-first: the view itself if it is a WebView, else the first WebView among its children
     * in order.
     */
    private fun find(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)

    private fun text(id: Int) = rule.onNodeWithText(rule.activity.getString(id))

    // Robolectric's network lacks internet until given it
    private fun internet(on: Boolean) {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        // Lets pending main-thread work and recomposition finish before the caller asserts.
        rule.waitForIdle()
    }

    private fun online(on: Boolean) {
        shadowOf(manager).setDefaultNetworkActive(on)
        rule.waitForIdle()
    }

    private fun loadFails() {
        // Every method of this proxy returns true, so isForMainFrame is true and the client treats
        // the error as a page failure.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> true }
        shadowOf(webView).webViewClient.onReceivedError(webView, request as WebResourceRequest, object : WebResourceError() {
            override fun getErrorCode() = 0
            override fun getDescription() = ""
        })
    }

    private fun back(): String? {
        rule.activity.onBackPressedDispatcher.onBackPressed()
        // This is the newest toast ever shown, which may predate this press.
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun startLoadsThePortal() {
        assertEquals(Lifecycle.State.RESUMED, rule.activity.lifecycle.currentState)
        assertEquals("https://portal.example", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun mainFrameFailuresWhileOfflineRaiseTheScreenUntilAPageFinishes() {
        // With internet a main-frame failure keeps the screen hidden; only a failure while offline
        // raises it.
        internet(true)
        loadFails()
        title.assertDoesNotExist()
        internet(false)
        loadFails()
        title.assertExists()
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://portal.example")
        title.assertDoesNotExist()
    }

    @Test
    fun theScreenFollowsConnectivityAndAFailedLoadReloads() {
        internet(true)
        online(false)
        title.assertExists()
        loadFails()
        online(true)
        title.assertDoesNotExist()
        // Coming back online after a failed load reloads exactly once.
        assertEquals(1, shadowOf(webView).reloadInvocations)
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // Leaving the resumed state leaves no network callback registered.
        assertTrue(shadowOf(manager).networkCallbacks.isEmpty())
    }

    @Test
    fun retryRechecksAfter700Milliseconds() {
        internet(true)
        internet(false)
        loadFails()
        title.assertExists()
        // Manual clock so the recheck delay can be stepped through.
        rule.mainClock.autoAdvance = false
        text(R.string.btn_retry).performClick()
        rule.mainClock.advanceTimeBy(600)
        // At 600 ms the recheck is still running, so the button is disabled.
        text(R.string.connecting).assertIsNotEnabled()
        rule.mainClock.advanceTimeBy(200)
        // By 800 ms the offline recheck has finished with a toast.
        assertEquals("এখনও ইন্টারনেট সংযোগ পাওয়া যায়নি", ShadowToast.getTextOfLatestToast())
        internet(true)
        webView.loadUrl("https://portal.example/accounts")
        text(R.string.btn_retry).performClick()
        rule.mainClock.advanceTimeBy(800)
        // A successful recheck loads the start address, not the last visited page.
        assertEquals("https://portal.example", shadowOf(webView).lastLoadedUrl)
        title.assertDoesNotExist()
    }

    @Test
    fun backGoesBackInHistoryElseTwicePressedExits() {
        // No recomposition comes between the history change and the press
        shadowOf(webView).setCanGoBack(true)
        back()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        shadowOf(webView).setCanGoBack(false)
        // Without history the first press only shows a toast.
        assertEquals("অ্যাপ বন্ধ করতে আবার ব্যাক চাপুন", back())
        assertTrue(!rule.activity.isFinishing)
        back()
        assertTrue(rule.activity.isFinishing)
    }
}
