/*
 * Robolectric tests for AppUpdater, run against a local HTTP server that serves a JSON release
 * feed and a 100,000-byte APK, with every https URL rerouted to that server. Opening TvActivity
 * starts an update check on a background thread; settle waits for that thread and then runs what
 * it posted to the UI thread. Tests then inspect the files staged under cacheDir/updates, the
 * dialog shown, the install intent, and the paths the server was asked for. feed rewrites the
 * release feed, and network sets whether the active network is unmetered.
 */
package ca.brisatra.simplex.appupdate

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.core.content.FileProvider
import ca.brisatra.simplex.tvshell.TvActivity
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Byte i is i*31 cut to eight bits, so the contents are fixed and their digest can be computed
   * here.
   */
  private val apk = ByteArray(100_000) { (it * 31).toByte() }
  /**
   * The digest is in lowercase hex while feed sends it uppercased, and the offer test still stages
   * the APK, so the check ignores letter case.
   */
  private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
  /**
   * Matches the default feed: version 2.0.0, code 2, and a URL whose path is the one that serve
   * registers.
   */
  private val release = AppUpdater.Release("2.0.0", 2, "https://updates.example/download/Simplex-2.apk", apk.size.toLong(), sha)
  /**
   * Returns an empty list when the updates folder does not exist, since list() then gives null.
   */
  private val staged get() = File(app.cacheDir, "updates").list()?.toList() ?: emptyList()

  @Before
  fun serve() {
    // FileProvider keeps each authority's roots for the process, and each test has a cacheDir of its own.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    // served and hits belong to the companion and are shared by every test, so each test starts
    // again from the APK and a code-2 feed.
    served.clear()
    hits.clear()
    served["/download/Simplex-2.apk"] = apk
    feed(code = 2)
  }

  private fun feed(code: Long, file: String = "Simplex-2.apk", digest: String = sha) {
    served["/download/apk.json"] =
      """{"version":"2.0.0","code":$code,"file":"$file","size":${apk.size},"sha256":"${digest.uppercase()}"}""".toByteArray()
  }

  private fun network(unmetered: Boolean) {
    val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val caps = ShadowNetworkCapabilities.newInstance()
    // A freshly made capability set holds no capabilities, so with unmetered false the active
    // network counts as metered.
    if (unmetered) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
  }

  // Runs start, waits for the update check that it starts, then runs what that posted to the UI thread.
  private fun settle(start: () -> Unit) {
    // Only threads that start creates and that carry Java's default Thread-N name are joined, for
    // up to ten seconds each, before the looper runs.
    val before = Thread.getAllStackTraces().keys
    start()
    (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Thread-") }.forEach { it.join(10_000) }
    shadowOf(Looper.getMainLooper()).idle()
  }

  // An offer from a fresh TV shell, with the six-hour stamp cleared.
  private fun offer() {
    // commit, unlike apply, writes before returning, so the activity built next reads the emptied
    // preferences.
    app.getSharedPreferences("simplex-app-update", Context.MODE_PRIVATE).edit().clear().commit()
    settle { Robolectric.buildActivity(TvActivity::class.java).setup() }
  }

  private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

  private fun assertInstalls(intent: Intent) {
    assertEquals(Intent.ACTION_VIEW, intent.action)
    // A FileProvider content URI under the app's update authority, whose read grant lets the
    // installer open the staged file.
    assertEquals("content://ca.brisatra.simplex.appupdate/updates/Simplex-2.apk", intent.data.toString())
    assertEquals("application/vnd.android.package-archive", intent.type)
    assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
  }

  @Test
  fun offerOnResumeStagesVerifiesAndInstalls() {
    network(unmetered = true)
    val tv = Robolectric.buildActivity(TvActivity::class.java)
    settle { tv.setup() }
    assertEquals(listOf("Simplex-2.apk"), staged)
    val dialog = dialog()!!
    assertTrue(shadowOf(dialog).message.contains("Version 2.0.0"))
    // Accepting the dialog starts the package installer's view intent for the staged APK.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    assertInstalls(shadowOf(app).nextStartedActivity)

    // The pause and resume that follow reach the server for nothing, because the stamp saved by
    // the first check holds off a second one.
    hits.clear()
    settle { tv.pause().resume() }
    assertEquals(emptyList<String>(), hits)
  }

  @Test
  fun offerStagesOnlyVerifiedNewerReleases() {
    network(unmetered = true)
    // Prefixing 00 and keeping 64 characters gives a well-formed digest that does not match, so
    // nothing is staged and no dialog appears.
    feed(code = 2, digest = "00$sha".take(64))
    offer()
    assertEquals(emptyList<String>(), staged)
    assertNull(dialog())
    // A declared size one byte above the APK's also makes download return false, with nothing left
    // behind.
    assertFalse(AppUpdater.download(app, release.copy(size = apk.size + 1L)))
    assertEquals(emptyList<String>(), staged)

    // With the feed at code 1, nothing is kept afterwards, not even this Simplex-1.apk written
    // beforehand.
    File(app.cacheDir, "updates/Simplex-1.apk").writeBytes(apk)
    feed(code = 1)
    offer()
    assertEquals(emptyList<String>(), staged)

    // A file name that climbs out of its folder with ../ makes fetchLatest reject the whole feed
    // with null.
    feed(code = 2, file = "../Simplex-2.apk")
    assertNull(AppUpdater.fetchLatest())
  }

  @Test
  @Config(qualifiers = "pt")
  fun meteredNetworkOffersOnlyStagedReleaseInPortuguese() {
    // On a metered network the check never requests the APK and, with nothing staged, shows no
    // dialog.
    network(unmetered = false)
    offer()
    assertFalse("/download/Simplex-2.apk" in hits)
    assertNull(dialog())

    // Once the APK sits where fileFor points, the same metered check offers it, with the
    // Portuguese text that the pt qualifier selects.
    AppUpdater.fileFor(app, release).writeBytes(apk)
    offer()
    assertTrue(shadowOf(dialog()!!).message.contains("A versão 2.0.0"))
  }

  @Test
  fun notifyReadyOpensInstaller() {
    // With no staged file, notifyReady returns false and posts nothing.
    assertFalse(AppUpdater.notifyReady(app, release, "Simplex update", "Ready"))
    val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    assertEquals(0, shadowOf(nm).allNotifications.size)

    AppUpdater.fileFor(app, release).writeBytes(apk)
    // With notifications turned off it also returns false; turned on, it posts exactly one
    // notification, and its tap intent opens the installer.
    shadowOf(nm).setNotificationsEnabled(false)
    assertFalse(AppUpdater.notifyReady(app, release, "Simplex update", "Ready"))
    shadowOf(nm).setNotificationsEnabled(true)
    assertTrue(AppUpdater.notifyReady(app, release, "Simplex update", "Ready"))
    assertInstalls(shadowOf(shadowOf(nm).allNotifications.single().contentIntent).savedIntent)
  }

  companion object {
    // The release feed and its APK, served on 127.0.0.1; the code's https URLs are mapped to it.
    val served = ConcurrentHashMap<String, ByteArray>()
    val hits = CopyOnWriteArrayList<String>()

    init {
      // Port 0 lets the system pick a free port, which the updates.port property passes on to the
      // URL handler below.
      val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
      server.createContext("/") { exchange ->
        hits += exchange.requestURI.path
        val body = served[exchange.requestURI.path]
        // Unknown paths get 404 with length -1, which HttpServer takes as no body; known paths
        // send their exact length.
        exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
        exchange.responseBody.use { if (body != null) it.write(body) }
      }
      server.start()
      System.setProperty("updates.port", server.address.port.toString())
      try {
        URL.setURLStreamHandlerFactory { protocol ->
          if (protocol != "https") null
          else object : URLStreamHandler() {
            override fun openConnection(u: URL) =
              URL("http", "127.0.0.1", Integer.getInteger("updates.port")!!, u.file).openConnection()
          }
        }
      } catch (_: Error) {
        // Already set in this JVM; it reads the port of the newest server.
      }
    }
  }
}
