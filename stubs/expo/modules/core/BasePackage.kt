// Stand-in for Expo's module runtime (expo-modules-core): a package hands the host the listeners
// that it runs on the app's React activity.
package expo.modules.core

import android.content.Context
import expo.modules.core.interfaces.ReactActivityLifecycleListener

/**
 * Keeps only the listener hook; Expo's BasePackage also has module and view-manager factories.
 */
open class BasePackage {
  open fun createReactActivityLifecycleListeners(activityContext: Context): List<ReactActivityLifecycleListener> =
    emptyList()
}
