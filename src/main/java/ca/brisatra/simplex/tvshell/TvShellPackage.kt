/*
 * On TV devices, replaces the React activity with TvActivity. Expo receives one shared listener
 * object, and its onCreate calls isTelevision. When that returns true, it starts TvActivity and
 * finishes the React activity. On other devices nothing changes.
 */
package ca.brisatra.simplex.tvshell

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import expo.modules.core.BasePackage
import expo.modules.core.interfaces.ReactActivityLifecycleListener

/**
 * Expo package that, on a TV device, replaces the React activity with
 * [TvActivity].
 */
class TvShellPackage : BasePackage() {

  override fun createReactActivityLifecycleListeners(
    activityContext: Context,
  ): List<ReactActivityLifecycleListener> = listOf(Redirect)

  private object Redirect : ReactActivityLifecycleListener {
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
      // Non-TV devices return here and keep the normal React activity.
      if (!isTelevision(activity)) return
      activity.startActivity(Intent(activity, TvActivity::class.java))
      // Finishing the React activity means closing TvActivity does not bring it back.
      activity.finish()
    }
  }

  companion object {
    /** True on Android TV / leanback devices. */
    fun isTelevision(context: Context): Boolean {
      // If the service is not a UiModeManager, as? gives null, and the leanback feature check
      // alone decides.
      val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
      return (uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) ||
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }
  }
}
