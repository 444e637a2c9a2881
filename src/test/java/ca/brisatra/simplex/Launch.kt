/*
 * Launches the app under Robolectric on a simulated TV the way a TV home screen would, follows
 * activities that hand off to another and finish, then prints the activity left showing and, when
 * its content is a WebView, the URL that view loaded.
 */
package ca.brisatra.simplex

import android.app.Activity
import android.app.UiModeManager
import android.content.res.Configuration
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts the app as Android does, from the manifest's launcher activity, on a TV:
 * `mvn test -Dtest=Launch`. Prints the activity showing and, for the TV shell, the URL it loaded.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class Launch {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication()
    // A TV reports its configuration's UI mode through UiModeManager; Robolectric leaves that to the caller.
    shadowOf(app.getSystemService(UiModeManager::class.java))
      .setCurrentModeType(app.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK)
    // The leanback launch intent names the manifest's TV launcher activity; a null result fails at
    // the intent!! below.
    var intent = app.packageManager.getLeanbackLaunchIntentForPackage(app.packageName)
    var shown: Activity
    // Each pass creates, starts and resumes the activity the intent names; another pass follows
    // only while that activity finishes itself after starting another, so a redirect such as
    // MainActivity to TvActivity is followed.
    do {
      shown = Robolectric.buildActivity(Class.forName(intent!!.component!!.className).asSubclass(Activity::class.java), intent)
        .setup().get()
      intent = shadowOf(shown).nextStartedActivity
    } while (shown.isFinishing && intent != null)
    println("Showing: ${shown.javaClass.name}")
    // Content whose first child is not a WebView ends the test after the first line is printed.
    val web = shown.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as? WebView ?: return
    println("TV shell loaded: ${shadowOf(web).lastLoadedUrl}")
  }
}
