// Stand-in for Expo's module runtime (expo-modules-core): the host calls onCreate when the app's
// React activity is created.
package expo.modules.core.interfaces

import android.app.Activity
import android.os.Bundle

/**
 * Only onCreate here; Expo's interface has more lifecycle hooks.
 */
interface ReactActivityLifecycleListener {
  fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}
}
