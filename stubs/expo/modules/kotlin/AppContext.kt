// Stand-in for Expo's module runtime (expo-modules-core), whose Android side needs React Native's
// artifacts, which no registry here serves. The host, here a test or the launcher, makes the
// AppContext from a Context and the current Activity (either may be null) and hands it to a module.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

/**
 * onEvent has no counterpart in Expo's AppContext, where events go to JavaScript through React's
 * emitter.
 */
class AppContext(
  val reactContext: Context?,
  currentActivity: Activity?,
  // Receives what a module sends with sendEvent.
  val onEvent: (name: String, body: Map<String, Any?>) -> Unit = { _, _ -> },
) {
  val activityProvider: ActivityProvider? = ActivityProvider(currentActivity)
}

class ActivityProvider(val currentActivity: Activity?)
