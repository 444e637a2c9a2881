/*
 * Robolectric tests that host each Expo module on a resumed Activity and check what it changes on
 * the platform: the music stream volume, the window brightness, Media3 player controls, the
 * navigation bar and the Cast options named in the manifest. host gives a module an AppContext
 * built on that activity, or on none when a test passes null, and calls its functions by name
 * through the stubbed definition. Every event a module sends is appended to events, which the
 * player-chrome test reads back.
 */
package ca.brisatra.simplex

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowInsets
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.ui.PlayerView
import ca.brisatra.simplex.devicecontrols.DeviceControlsModule
import ca.brisatra.simplex.playerchrome.PlayerChromeModule
import ca.brisatra.simplex.systembars.SystemBarsModule
import ca.brisatra.simplex.tvshell.TvShellModule
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.common.util.concurrent.Futures
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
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
class ModulesTest {
  private val app = RuntimeEnvironment.getApplication()
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  /**
   * Only the body's visible entry is kept with each event name, so no other event fields can be
   * checked.
   */
  private val events = mutableListOf<Pair<String, Any?>>()

  // Hands a module its AppContext and returns its definition, as Expo's host does.
  private fun host(module: Module, current: Activity? = activity) =
    module.apply { appContext = AppContext(app, current) { name, body -> events += name to body["visible"] } }.definition()

  @Test
  fun volumeOnMusicStream() {
    val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    shadowOf(audio).setStreamMaxVolume(15)
    val controls = host(DeviceControlsModule())
    // With a maximum of 15 steps, half volume is 7.5 and lands on step 8, so both setVolume and
    // volume report 8/15, about 0.533, not 0.5.
    assertEquals(8 / 15f, controls.call("setVolume", 0.5f))
    assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    assertEquals(8 / 15f, controls.call("volume"))
  }

  @Test
  fun brightnessOnCurrentWindow() {
    // System brightness 128 on the 0 to 255 scale reads as about 0.5 while the window sets no
    // override of its own.
    Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
    val controls = host(DeviceControlsModule())
    assertEquals(0.5f, controls.call("brightness") as Float, 0.01f)
    // A request of 0 is written to the window as 0.01 and read back as 0.01, so the window is
    // never set fully dark.
    controls.call("setBrightness", 0f)
    assertEquals(0.01f, activity.window.attributes.screenBrightness)
    assertEquals(0.01f, controls.call("brightness"))
    // After clearing, the window holds -1, meaning no override, and brightness falls back to the
    // system value 128/255.
    controls.call("clearBrightness")
    assertEquals(-1f, activity.window.attributes.screenBrightness)
    assertEquals(128 / 255f, controls.call("brightness"))

    // With no current activity there is no window to change, yet brightness still reads back the
    // 0.7 just set.
    val detached = host(DeviceControlsModule(), null)
    detached.call("setBrightness", 0.7f)
    assertEquals(0.7f, detached.call("brightness"))
  }

  // A player that keeps what it is told, enough for PlayerView.
  private class TestPlayer : SimpleBasePlayer(Looper.getMainLooper()) {
    /**
     * Offering only play/pause and starting paused gives PlayerView a play/pause button to show
     * and toggle.
     */
    private var state = State.Builder()
      .setAvailableCommands(Player.Commands.Builder().add(Player.COMMAND_PLAY_PAUSE).build())
      .setPlayWhenReady(false, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
      .build()

    override fun getState() = state

    /**
     * play() arrives here; the stored flag is what getState reports next, so PlayerView sees the
     * player playing once the main looper runs.
     */
    override fun handleSetPlayWhenReady(playWhenReady: Boolean) = Futures.immediateVoidFuture().also {
      state = state.buildUpon().setPlayWhenReady(playWhenReady, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST).build()
    }
  }

  @Test
  fun playerChromeWatchesNestedPlayerViews() {
    // Watching finds both the outer and the nested PlayerView, so the search covers the whole view
    // tree, and watch returns how many views it found.
    val outer = PlayerView(activity).apply { player = TestPlayer() }
    outer.addView(PlayerView(activity).apply { player = TestPlayer() })
    activity.setContentView(outer)
    assertEquals(2, host(PlayerChromeModule()).call("watch"))

    // While paused the button is drawn at scale 2; it drops back to 1 only after idle() delivers
    // the player's change to play.
    val playPause = outer.findViewById<View>(androidx.media3.ui.R.id.exo_play_pause)!!
    assertEquals(2f, playPause.scaleX)
    outer.player!!.play()
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(1f, playPause.scaleX)

    // Hiding and then showing the controller each send onControllerVisibility, with visible false
    // and then true.
    outer.hideController()
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("onControllerVisibility" to false, events.last())
    outer.showController()
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("onControllerVisibility" to true, events.last())

    // With no current activity there are no views to search, so watch returns 0.
    assertEquals(0, host(PlayerChromeModule(), null).call("watch"))
  }

  @Test
  fun systemBarsHideAndShowNavigationBar() {
    val bars = host(SystemBarsModule())
    val controller = activity.window.insetsController!!
    // Hiding sets swipe-revealed transient bars and removes the navigation bar from the decor
    // view's insets; showing brings it back, both only after the main looper is idled.
    bars.call("setNavigationBarHidden", true)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, controller.systemBarsBehavior)
    assertFalse(activity.window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.navigationBars()))
    bars.call("setNavigationBarHidden", false)
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(activity.window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.navigationBars()))
  }

  @Test
  fun tvShellModuleName() {
    assertEquals("TvShell", host(TvShellModule()).name)
  }

  @Test
  fun castOptionsFromManifest() {
    // The provider class is looked up under the Cast framework's metadata key in the manifest and
    // built through its no-argument constructor, as the Cast framework does.
    val meta = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
    val provider = Class.forName(meta.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME")!!)
      .getDeclaredConstructor().newInstance() as OptionsProvider
    val options = provider.getCastOptions(app)
    assertEquals("CC1AD845", options.receiverApplicationId)
    assertTrue(options.stopReceiverApplicationWhenEndingSession)
    assertNull(provider.getAdditionalSessionProviders(app))
    // The Cast media notification opens the same activity that the app's launch intent names.
    assertEquals(
      app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className,
      options.castMediaOptions!!.notificationOptions!!.targetActivityClassName,
    )
  }
}
