// Stand-in for the Google Cast framework (play-services-cast-framework), which no registry here
// serves: media options and their notification options, kept as given.
package com.google.android.gms.cast.framework.media

/**
 * Keeps only notification options; Cast's builder also takes the expanded controller and media
 * intent receiver.
 */
class CastMediaOptions private constructor(val notificationOptions: NotificationOptions?) {
  class Builder {
    private var notificationOptions: NotificationOptions? = null

    fun setNotificationOptions(options: NotificationOptions) = apply { notificationOptions = options }

    fun build() = CastMediaOptions(notificationOptions)
  }
}

class NotificationOptions private constructor(val targetActivityClassName: String?) {
  class Builder {
    private var targetActivityClassName: String? = null

    fun setTargetActivityClassName(name: String) = apply { targetActivityClassName = name }

    fun build() = NotificationOptions(targetActivityClassName)
  }
}
