package ca.brisatra.simplex.playerchrome

import android.view.View
import android.view.ViewGroup
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Player-chrome tweaks for Media3 PlayerViews that PlayerControlView does not expose.
 */
class PlayerChromeModule : Module() {
  override fun definition() =
    ModuleDefinition {
      Name("PlayerChrome")

      Events("onControllerVisibility")

      // Finds every PlayerView in the app's window and keeps the center transport
      // button enlarged while paused. Resolves to the number of PlayerViews found.
      AsyncFunction("watch") {
        var watched = 0
        // With no current activity, the call resolves to 0 without touching any view.
        val activity = appContext.activityProvider?.currentActivity ?: return@AsyncFunction 0

        // Reports when the controls are shown/hidden.
        val latch = CountDownLatch(1)
        // View lookups and listener changes must run on the UI thread. The module function is
        // called from another thread, so it waits on the latch.
        activity.runOnUiThread {
          try {
            for (playerView in playerViews(activity.window.decorView)) {
              watched++
              playerView.setControllerVisibilityListener(
                PlayerView.ControllerVisibilityListener { visibility ->
                  sendEvent("onControllerVisibility", mapOf("visible" to (visibility == View.VISIBLE)))
                },
              )
              bigPlayWhenPaused(playerView)
            }
          } finally {
            // Counting down in finally stops a throwing traversal from holding the caller for the
            // full timeout.
            latch.countDown()
          }
        }
        // Waits at most two seconds. After a timeout, it resolves with however many views were
        // counted by then.
        latch.await(2, TimeUnit.SECONDS)
        watched
      }
    }

  private fun bigPlayWhenPaused(playerView: PlayerView) {
    // Controllers without this id keep their normal size.
    val playPause = playerView.findViewById<View>(androidx.media3.ui.R.id.exo_play_pause) ?: return
    // A view with no player yet is left unscaled.
    val player = playerView.player ?: return
    fun update() {
      val scale = if (player.playWhenReady) 1f else 2f // twice the normal size while paused
      playPause.scaleX = scale
      playPause.scaleY = scale
    }
    update()
    // A repeated watch replaces this view's earlier listener instead of adding another.
    val key = androidx.media3.ui.R.id.exo_play_pause
    (playPause.getTag(key) as? Player.Listener)?.let(player::removeListener)
    player.addListener(
      object : Player.Listener {
        override fun onPlayWhenReadyChanged(
          playWhenReady: Boolean,
          reason: Int,
        ) = update()
      }.also { playPause.setTag(key, it) },
    )
  }

  private fun playerViews(root: View): List<PlayerView> =
    mutableListOf<PlayerView>().also { collect(root, it) }

  private fun collect(
    view: View,
    acc: MutableList<PlayerView>,
  ) {
    if (view is PlayerView) acc.add(view)
    if (view is ViewGroup) {
      // Walks depth first, so PlayerViews nested inside other PlayerViews are also found.
      for (i in 0 until view.childCount) collect(view.getChildAt(i), acc)
    }
  }
}
