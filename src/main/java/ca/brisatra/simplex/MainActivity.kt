/*
 * On creation, hands control to every lifecycle listener that TvShellPackage returns; the tests
 * see one of them start TvActivity and finish this activity on a TV.
 */
package ca.brisatra.simplex

import android.app.Activity
import android.os.Bundle
import ca.brisatra.simplex.tvshell.TvShellPackage

/** The launcher activity. It runs TvShellPackage's lifecycle listeners, as Expo's host does. */
class MainActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    TvShellPackage().createReactActivityLifecycleListeners(this).forEach { it.onCreate(this, savedInstanceState) }
  }
}
