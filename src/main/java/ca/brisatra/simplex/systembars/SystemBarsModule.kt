package ca.brisatra.simplex.systembars

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Imperative control to hide or show the Android navigation bar alone, leaving the
 * status bar as it is. While hidden, a swipe brings the navigation bar back transiently.
 */
class SystemBarsModule : Module() {
  override fun definition() =
    ModuleDefinition {
      Name("SystemBars")

      AsyncFunction("setNavigationBarHidden") { hidden: Boolean ->
        val activity = appContext.activityProvider?.currentActivity ?: return@AsyncFunction
        // Insets must be changed on the UI thread. With no current activity, the call just
        // resolves.
        activity.runOnUiThread {
          val window = activity.window
          val insetsController = WindowCompat.getInsetsController(window, window.decorView)
          if (hidden) {
            // The behavior is set before hiding, so a swipe shows the bar only transiently.
            insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            insetsController.hide(WindowInsetsCompat.Type.navigationBars())
          } else {
            // Showing does not reset the swipe behavior set while hiding.
            insetsController.show(WindowInsetsCompat.Type.navigationBars())
          }
        }
      }
    }
}
