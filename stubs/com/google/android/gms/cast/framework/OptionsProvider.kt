// Stand-in for the Google Cast framework (play-services-cast-framework), which no registry here
// serves: the types that an options provider builds, each builder keeping what it is given so
// that the framework's side can read it back.
package com.google.android.gms.cast.framework

import android.content.Context
import com.google.android.gms.cast.framework.media.CastMediaOptions

interface OptionsProvider {
  fun getCastOptions(context: Context): CastOptions

  fun getAdditionalSessionProviders(context: Context): List<SessionProvider>?
}

/**
 * Empty here; the Cast framework's SessionProvider is built from a context and a category and must
 * create sessions.
 */
abstract class SessionProvider

class CastOptions private constructor(
  val receiverApplicationId: String,
  val castMediaOptions: CastMediaOptions?,
  val stopReceiverApplicationWhenEndingSession: Boolean,
) {
  class Builder {
    private var receiverApplicationId = ""
    private var castMediaOptions: CastMediaOptions? = null
    private var stopReceiverApplicationWhenEndingSession = false

    fun setReceiverApplicationId(id: String) = apply { receiverApplicationId = id }

    fun setCastMediaOptions(options: CastMediaOptions) = apply { castMediaOptions = options }

    fun setStopReceiverApplicationWhenEndingSession(stop: Boolean) =
      apply { stopReceiverApplicationWhenEndingSession = stop }

    fun build() = CastOptions(receiverApplicationId, castMediaOptions, stopReceiverApplicationWhenEndingSession)
  }
}
