/*
 * Robolectric tests for the TV shell. They cover the launcher redirecting to TvActivity on a
 * television or leanback device, the WebView's start URL, its settings and restored history,
 * back-key handling, and the offline page with its JavaScript bridge. Each test builds fresh
 * activities, and web reads the WebView as the first child of the content view.
 */
package ca.brisatra.simplex.tvshell

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import ca.brisatra.simplex.MainActivity
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TvShellTest {
  private val app = RuntimeEnvironment.getApplication()

  private fun launch(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  /**
   * True only when MainActivity has both started TvActivity and finished itself.
   */
  private fun redirectsToTv(main: Activity) =
    shadowOf(main).nextStartedActivity?.component?.className == TvActivity::class.java.name && main.isFinishing

  @Test
  fun tvRedirectOnTelevisionOrLeanbackOnly() {
    // With neither a television UI mode nor the leanback feature set, MainActivity stays.
    assertFalse(redirectsToTv(launch()))

    shadowOf(app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
      .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
    assertTrue(redirectsToTv(launch()))

    shadowOf(app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
      .setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL)
    // Leanback alone is enough, even with the UI mode back to normal.
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
    assertTrue(redirectsToTv(launch()))
  }

  private fun web(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

  @Test
  fun tvShellLoadsStartAndRestoresHistory() {
    val controller = Robolectric.buildActivity(TvActivity::class.java).setup()
    val web = web(controller.get())
    assertEquals(START, shadowOf(web).lastLoadedUrl)
    assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
    assertTrue(controller.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

    // recreate() hands saved state to the new activity, which loads the last history entry instead
    // of START.
    shadowOf(web).pushEntryToHistory("$START#/title/7")
    val restored = web(controller.recreate().get())
    assertEquals("$START#/title/7", shadowOf(restored).lastLoadedUrl)
  }

  @Test
  fun backKeySendsKeydown461AndIsConsumed() {
    val tv = Robolectric.buildActivity(TvActivity::class.java).setup().get()
    val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
    // A repeated key-down (repeat count 1) and the key-up are both consumed but send no script;
    // only a first key-down reaches the page.
    assertTrue(tv.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, 0, 1)))
    assertTrue(tv.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)))
    assertNull(shadowOf(web(tv)).lastEvaluatedJavascript)

    assertTrue(tv.dispatchKeyEvent(down))
    // The page receives a keydown that reports 461, and the activity stays open instead of closing
    // on back.
    assertTrue(shadowOf(web(tv)).lastEvaluatedJavascript.contains("return 461"))
    assertFalse(tv.isFinishing)
  }

  /**
   * A dynamic proxy answers only isForMainFrame; every other method returns null.
   */
  private fun request(mainFrame: Boolean) =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
      if (method.name == "isForMainFrame") mainFrame else null
    } as WebResourceRequest

  @Test
  fun offlinePageOnMainFrameErrorWithRetryAndExit() {
    val tv = Robolectric.buildActivity(TvActivity::class.java).setup().get()
    val web = web(tv)
    val error = object : WebResourceError() {
      override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
      override fun getDescription() = "offline"
    }
    // A subresource error leaves the page alone; only a main-frame error replaces it with offline
    // HTML that calls SimplexShell.retry().
    shadowOf(web).webViewClient.onReceivedError(web, request(false), error)
    assertNull(shadowOf(web).lastLoadDataWithBaseURL)
    shadowOf(web).webViewClient.onReceivedError(web, request(true), error)
    assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("SimplexShell.retry()"))

    // The bridge object the page calls: retry loads START again after another page was loaded, and
    // exit finishes the activity.
    val shell = shadowOf(web).getJavascriptInterface("SimplexShell") as TvActivity.Shell
    web.loadUrl("about:blank")
    shell.retry()
    assertEquals(START, shadowOf(web).lastLoadedUrl)
    shell.exit()
    assertTrue(tv.isFinishing)
  }

  private companion object {
    const val START = "https://app.example/tv/"
  }
}
