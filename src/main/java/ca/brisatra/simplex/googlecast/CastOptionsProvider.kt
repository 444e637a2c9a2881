/*
 * Builds the Cast configuration in three nested steps: notification options naming a target
 * activity are wrapped in media options, which join the receiver id in the returned CastOptions.
 */
package ca.brisatra.simplex.googlecast

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.NotificationOptions

/**
 * Supplies the Cast framework's configuration (receiver app id + notification click target).
 */
class CastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions {
        // A plain string, so renaming or moving that activity class breaks it without any compile
        // error.
        val targetActivity = "ca.brisatra.simplex.MainActivity"
        val notificationOptions =
            NotificationOptions.Builder().setTargetActivityClassName(targetActivity).build()
        val mediaOptions =
            CastMediaOptions.Builder().setNotificationOptions(notificationOptions).build()
        return CastOptions.Builder()
            .setReceiverApplicationId("CC1AD845")
            .setCastMediaOptions(mediaOptions)
            // Stop the receiver app when the cast session ends.
            .setStopReceiverApplicationWhenEndingSession(true)
            .build()
    }

    /**
     * Null means no session providers besides the Cast one.
     */
    override fun getAdditionalSessionProviders(context: Context): MutableList<SessionProvider>? = null
}
