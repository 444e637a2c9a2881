package ca.brisatra.simplex.tvshell

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** The Simplex /tv shell: a full-screen WebView on the remote TV page. */
class TvActivity : Activity() {

  private lateinit var web: WebView

  @SuppressLint("SetJavaScriptEnabled")
  override fun onCreate(state: Bundle?) {
    super.onCreate(state)
    // Keep the screen on while the shell is showing.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    web = WebView(this).apply {
      // Pre-navigation backdrop = the /tv page background.
      setBackgroundColor(Color.rgb(0x0B, 0x0C, 0x10))
      settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        // Let media autoplay without a user gesture.
        mediaPlaybackRequiresUserGesture = false
        allowFileAccess = true
      }
      webViewClient = object : WebViewClient() {
        override fun onReceivedError(view: WebView, req: WebResourceRequest, err: WebResourceError) {
          // Only offline the MAIN frame — a failed subresource shouldn't nuke the app.
          if (req.isForMainFrame) {
            // Swaps the failed page for the offline screen. Its buttons still reach SimplexShell,
            // because the bridge stays registered across loads.
            view.loadDataWithBaseURL(null, OFFLINE_HTML, "text/html", "utf-8", null)
          }
        }
      }
      webChromeClient = object : WebChromeClient() {
        // A 1x1 bitmap as the default video poster.
        override fun getDefaultVideoPoster(): Bitmap =
          Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
      }
      // "SimplexShell" must match the name used by OFFLINE_HTML and the remote page.
      addJavascriptInterface(Shell(), "SimplexShell")
    }
    setContentView(web)

    // On recreation, the saved history and current entry are restored instead of starting again at
    // START.
    if (state != null) {
      web.restoreState(state)
    } else {
      web.loadUrl(START)
    }
    // Gives the WebView focus so D-pad keys reach the page.
    web.requestFocus()
  }

  // KEYCODE_BACK never reaches the default handling: it is consumed here and
  // handed to the web layer as key code 461. The page routes back its own way
  // and calls SimplexShell.exit() when it wants the app closed.
  // Everything else goes through the normal path.
  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    if (event.keyCode == KeyEvent.KEYCODE_BACK) {
      // Consume both DOWN and UP; only the first DOWN is forwarded.
      if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
        web.evaluateJavascript(BACK_JS, null)
      }
      // Returning true on ACTION_UP as well keeps the default back handling from finishing the
      // activity.
      return true
    }
    return super.dispatchKeyEvent(event)
  }

  override fun onSaveInstanceState(out: Bundle) {
    super.onSaveInstanceState(out)
    // Writes into the same bundle that onCreate later receives as state, so restoreState finds it
    // there.
    web.saveState(out)
  }

  override fun onPause() {
    super.onPause()
    web.onPause()
  }

  override fun onResume() {
    super.onResume()
    web.onResume()
    // Offer an in-app update if the updater module is present.
    offerUpdate()
  }

  private fun offerUpdate() {
    try {
      val clazz = Class.forName("ca.brisatra.simplex.appupdate.AppUpdater")
      // Calls a static offer(Activity) on every resume. A missing class or method, or any
      // exception, is swallowed so resuming still completes.
      clazz.getMethod("offer", Activity::class.java).invoke(null, this)
    } catch (_: Throwable) {
      // No updater module in this build, or it threw — fine to swallow.
    }
  }

  override fun onDestroy() {
    // The WebView must not be used after destroy().
    web.destroy()
    super.onDestroy()
  }

  /** Bridge the website can call to drive the shell from JS. */
  inner class Shell {
    // Closes the shell.
    @JavascriptInterface
    fun exit() {
      // JavascriptInterface methods run on a WebView background thread, so activity and WebView
      // calls are posted to the UI thread.
      runOnUiThread { finish() }
    }

    // Reloads the remote entry point.
    @JavascriptInterface
    fun retry() {
      runOnUiThread { web.loadUrl(START) }
    }
  }

  private companion object {
    // Remote entry point.
    const val START = "https://app.example/tv/"

    // Synthesizes the keydown the website routes as "back" (key code 461).
    const val BACK_JS =
      """
      (function () {
        var e = document.createEvent('Event');
        e.initEvent('keydown', true, true);
        Object.defineProperty(e, 'keyCode', { get: function () { return 461; } });
        Object.defineProperty(e, 'which', { get: function () { return 461; } });
        (document.activeElement || document.body).dispatchEvent(e);
      })();
    """

    // Shown when the main frame fails to load. "Try again" goes through the
    // `retry()` bridge; a back key (461) calls `exit()`. Autofocused so the
    // D-pad works.
    const val OFFLINE_HTML =
      """<!doctype html><html><body style="margin:0;height:100vh;display:flex;
      flex-direction:column;align-items:center;justify-content:center;background:#0b0c10;color:#eceef3;
      font-family:Roboto,Arial,sans-serif;font-size:2.2vw;text-align:center">
      <p style="margin:0 0 1em">Simplex could not be reached.<br>Check the TV is on the internet.</p>
      <button autofocus onclick="SimplexShell.retry()" style="font:inherit;padding:.5em 1.6em;border:0;
        border-radius:.3em;background:#fdba08;color:#111">Try again</button>
      <script>document.querySelector('button').focus();
        document.addEventListener('keydown',function(e){if(e.keyCode===461)SimplexShell.exit();});</script>
      </body></html>"""
  }
}
