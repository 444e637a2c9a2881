package ca.brisatra.simplex.appupdate

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

// In-app updater: fetch the release feed, compare version codes, stage the APK
// in cacheDir, verify its sha256, and hand it to the system installer through
// the updates-only FileProvider. Every probe is best-effort: a failed check, a
// bad download or a digest mismatch leaves the current version running.
object AppUpdater {

  const val FEED = "https://updates.example/download/apk.json"

  data class Release(val version: String, val code: Long, val url: String, val size: Long, val sha256: String)

  private const val PREFS = "simplex-app-update"
  private const val DIR = "updates"
  private const val CHANNEL = "simplex-updates"
  private const val NOTE_ID = 8601

  private fun info(ctx: Context) =
    ctx.packageManager.getPackageInfo(ctx.packageName, 0)

  fun installedCode(ctx: Context): Long =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info(ctx).longVersionCode else @Suppress("DEPRECATION") info(ctx).versionCode.toLong()

  fun installedName(ctx: Context): String = info(ctx).versionName ?: ""

  /**
   * Network errors, bad JSON or a missing key all yield null.
   */
  fun fetchLatest(): Release? = try {
    val conn = (URL(FEED).openConnection() as HttpURLConnection).apply {
      connectTimeout = 8000; readTimeout = 8000; useCaches = false
      setRequestProperty("Cache-Control", "no-cache")
    }
    try {
      if (conn.responseCode != HttpURLConnection.HTTP_OK) null
      else {
        val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        // The file name is appended to the feed's directory, so it has to be a
        // single path segment ending in .apk — reject anything else outright.
        val fileName = json.getString("file")
        if (!fileName.matches(Regex("^[A-Za-z0-9._-]+\\.apk$"))) null
        else Release(
          version = json.getString("version"),
          code = json.getLong("code"),
          url = FEED.substringBeforeLast('/') + "/" + fileName,
          size = json.getLong("size"),
          sha256 = json.getString("sha256").lowercase(),
        )
      }
    } finally { conn.disconnect() }
  } catch (e: Exception) { null }

  fun isNewer(ctx: Context, r: Release): Boolean = r.code > installedCode(ctx)

  private fun dir(ctx: Context): File = File(ctx.cacheDir, DIR).apply { mkdirs() }

  /**
   * Named by version code, so each release has its own staged file.
   */
  fun fileFor(ctx: Context, r: Release): File = File(dir(ctx), "Simplex-${r.code}.apk")

  // A download of this release that is fully on disk. Only the size is checked
  // here; the SHA-256 was verified in download() before the rename.
  fun isReady(ctx: Context, r: Release): Boolean {
    val f = fileFor(ctx, r)
    return f.exists() && f.length() == r.size
  }

  fun clean(ctx: Context, keep: File? = null) {
    // Removes partial downloads too; keep is matched by path.
    dir(ctx).listFiles()?.forEach { if (it != keep) it.delete() }
  }

  // True when the active network is not metered.
  fun onUnmetered(ctx: Context): Boolean {
    val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // No active network, or no capabilities for it, counts as metered.
    val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
  }

  // Blocking download + sha256 verification. Returns true when the staged file
  // is ready to install.
  fun download(ctx: Context, r: Release): Boolean {
    if (isReady(ctx, r)) return true
    val dest = fileFor(ctx, r)
    // Bytes land in a .part file and are renamed only after verification, so isReady, which checks
    // size alone, never sees an unverified file under the final name.
    val part = File(dest.path + ".part")
    clean(ctx) // drop stale partials and older versions before staging the new one
    return try {
      val conn = (URL(r.url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 15000; readTimeout = 30000
      }
      val digest = MessageDigest.getInstance("SHA-256")
      try {
        // This early return still runs the finally block, so the connection is always
        // disconnected.
        if (conn.responseCode != HttpURLConnection.HTTP_OK) return false
        conn.inputStream.use { input ->
          FileOutputStream(part).use { out ->
            val buf = ByteArray(65536)
            while (true) {
              val n = input.read(buf)
              if (n < 0) break
              digest.update(buf, 0, n)
              out.write(buf, 0, n)
            }
          }
        }
        // Formatter treats a negative Byte as unsigned, so every byte gives exactly two lowercase
        // digits, e.g. -1 gives "ff", matching the lowercased feed value.
        val hex = digest.digest().joinToString("") { "%02x".format(it) }
        // Both the digest and the byte count must match; on any mismatch the partial file is
        // removed and nothing is renamed.
        if (hex != r.sha256 || part.length() != r.size) { part.delete(); false }
        else part.renameTo(dest)
      } finally { conn.disconnect() }
    } catch (e: Exception) { part.delete(); false }
  }

  private fun installIntent(ctx: Context, file: File) =
    Intent(Intent.ACTION_VIEW)
      .setDataAndType(
        FileProvider.getUriForFile(ctx, ctx.packageName + ".appupdate", file),
        "application/vnd.android.package-archive",
      )
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)

  // Hand the staged file to the system installer (which prompts).
  fun install(ctx: Context, r: Release): Boolean {
    if (!isReady(ctx, r)) return false
    ctx.startActivity(installIntent(ctx, fileFor(ctx, r)))
    return true
  }

  // Tell the user a version is sitting on disk, with a notification that opens
  // the installer. No-op when notifications are disabled.
  fun notifyReady(ctx: Context, r: Release, title: String, text: String): Boolean {
    if (!isReady(ctx, r)) return false
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Bail when notifications are off, so a true return means the notification
    // was actually posted.
    if (!nm.areNotificationsEnabled()) return false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) nm.createNotificationChannel(
      NotificationChannel(CHANNEL, "Updates", NotificationManager.IMPORTANCE_DEFAULT)
    )
    val pending = PendingIntent.getActivity(
      ctx, NOTE_ID, installIntent(ctx, fileFor(ctx, r)),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val note = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(ctx, CHANNEL)
                else @Suppress("DEPRECATION") Notification.Builder(ctx))
      .setSmallIcon(android.R.drawable.stat_sys_download_done)
      .setContentTitle(title).setContentText(text)
      .setContentIntent(pending).setAutoCancel(true).build()
    // The same id replaces any earlier update notification.
    nm.notify(NOTE_ID, note)
    return true
  }

  // Launch-time update offer. Checks at most every six hours; a newer release
  // is downloaded and verified in the background (only on unmetered networks
  // unless already staged), then offered for install in a dialog.
  @JvmStatic
  fun offer(activity: Activity) {
    val ctx = activity.applicationContext
    val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val now = System.currentTimeMillis()
    // Stamp before checking, so a failing feed can't turn every launch into a
    // fetch attempt.
    if (now - prefs.getLong("tvChecked", 0) < 21_600_000) return
    prefs.edit().putLong("tvChecked", now).apply()

    Thread {
      val r = fetchLatest() ?: return@Thread
      // Equal or older feed code: anything staged is stale, so the folder is emptied.
      if (!isNewer(ctx, r)) { clean(ctx); return@Thread }
      // A release that is already staged is offered on any network; a new download starts only on
      // an unmetered one.
      if (!(isReady(ctx, r) || (onUnmetered(ctx) && download(ctx, r)))) return@Thread
      activity.runOnUiThread {
        if (activity.isFinishing) return@runOnUiThread
        val pt = Locale.getDefault().language == "pt"
        val dlg = AlertDialog.Builder(activity)
          .setTitle(if (pt) "Nova versão do Simplex" else "Simplex update")
          .setMessage(if (pt) "A versão ${r.version} está pronta. Atualizar agora?"
                      else "Version ${r.version} is ready. Update now?")
          .setPositiveButton(if (pt) "Atualizar" else "Update") { _, _ -> install(ctx, r) }
          .setNegativeButton(if (pt) "Depois" else "Later", null)
          .show()
        // Focus the positive button.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
      }
    }.start()
  }
}
