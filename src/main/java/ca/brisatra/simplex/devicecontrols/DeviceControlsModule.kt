package ca.brisatra.simplex.devicecontrols

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.view.Window
import android.view.WindowManager
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Screen brightness of the current activity window and media (STREAM_MUSIC) volume, both normalized 0..1.
 */
class DeviceControlsModule : Module() {
    // Last brightness we set on the window; null when the window follows the system brightness.
    private var override: Float? = null

    override fun definition() = ModuleDefinition {
        Name("DeviceControls")

        // The current media (music/media stream) volume normalized to 0..1; 0 when muted or unknown.
        Function("volume") {
            val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            if (max <= 0) 0f else
                audio.getStreamVolume(AudioManager.STREAM_MUSIC) / max.toFloat()
        }

        // Set the media (music/media stream) volume, normalized 0..1, and return the volume actually applied
        // (0 when the stream has no range).
        Function("setVolume") { v: Float ->
            val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            if (max > 0) {
                // With max 15, v = 0.5 gives round(7.5) = 8.
                val target = Math.round(v.coerceIn(0f, 1f) * max)
                try { audio.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0) } catch (_: SecurityException) { }
                // Reads the volume back, so a refused change reports the unchanged level.
                audio.getStreamVolume(AudioManager.STREAM_MUSIC) / max.toFloat()
            } else {
                0f
            }
        }

        // The app's current window brightness, normalized 0..1. Returns the last value we set, or falls back
        // to the system setting (or 0.5 when it can't be read).
        Function("brightness") {
            override ?: run {
                val sys = try {
                    android.provider.Settings.System.getInt(
                        context.contentResolver,
                        android.provider.Settings.System.SCREEN_BRIGHTNESS,
                    )
                } catch (_: android.provider.Settings.SettingNotFoundException) {
                    -1
                }
                // The system setting runs 0..255, so 128 reads as about 0.50.
                if (sys < 0) 0.5f else (sys / 255f).coerceIn(0f, 1f)
            }
        }

        // Clamped to 0.01..1 so a zero or negative input never reaches the window as a negative
        // value, which would mean "follow the system".
        AsyncFunction("setBrightness") { v: Float ->
            val b = v.coerceIn(0.01f, 1f)
            // Recorded before the UI-thread update, so brightness() reports it even when no
            // activity exists and the window is left unchanged.
            override = b
            // Assigning the attributes back is what makes the window apply the new brightness.
            onWindow { it.attributes = it.attributes.apply { screenBrightness = b } }
        }

        AsyncFunction("clearBrightness") {
            override = null
            // BRIGHTNESS_OVERRIDE_NONE returns the window to the system brightness.
            onWindow { it.attributes = it.attributes.apply { screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE } }
        }
    }

    private val context get() = appContext.reactContext
        ?: throw IllegalArgumentException("No Android context")
    private val audio get() = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // windowAttributes is per-window and must be touched on the UI thread
    private fun onWindow(body: (Window) -> Unit) {
        val activity: Activity? = appContext.activityProvider?.currentActivity
        activity?.runOnUiThread { body(activity.window) }
    }
}
