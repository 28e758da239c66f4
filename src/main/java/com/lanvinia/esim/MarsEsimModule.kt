/*
 * Exposes an Expo module that installs an Android eSIM from an activation code stored per
 * profileId, either by downloading it through EuiccManager or by opening an install link, and that
 * can also copy parts of the code or save or share it as a QR image. Each profile's state is an
 * InstallVault JSON record holding activationCode, an outcome string and an optional linkPending
 * flag. Only one download runs at a time. startInstall stores the promise and profile, registers a
 * one-off receiver and arms a 180-second timeout. finish resolves that promise once, records the
 * outcome and calls cleanup.
 */
package com.lanvinia.esim

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.telephony.euicc.DownloadableSubscription
import android.telephony.euicc.EuiccManager

import androidx.core.content.FileProvider

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File
import java.io.FileOutputStream
import java.util.UUID

import org.json.JSONObject

class MarsEsimModule : Module() {
  /**
   * Receiver for the running download; it is set in startInstall and cleared by cleanup.
   */
  private var receiver: BroadcastReceiver? = null
  /**
   * Promise of the single in-flight download. startInstall, openInstallLink and resetAttempt treat
   * it as busy, and finish clears it so it resolves at most once.
   */
  private var pendingPromise: Promise? = null
  /**
   * Profile of the in-flight download; finish marks its outcome, and getInstallInfo uses it to
   * tell a live "installing" record from a stale one.
   */
  private var pendingProfile: String? = null
  /**
   * Reset to false by startInstall before each new download.
   */
  var resolutionStarted = false
  /**
   * Main-looper handler that runs posted bridge work, the install timeout and the delayed deletion
   * of shared files.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Fires if no result arrives in time and resolves the download as "unknown" rather than failed,
   * since the system outcome was never reported.
   */
  private val timeout = Runnable { finish(false, "", "unknown") }

  /**
   * Throws once the React context is gone, so bridge functions reject instead of running without a
   * context.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw IllegalStateException("运行环境不可用")

  /**
   * A new InstallVault is built on every access; nothing is cached between calls.
   */
  private val vault: InstallVault
    get() = InstallVault(context)

  override fun definition() = ModuleDefinition {
    Name("MarsEsim")

    // Needs API 28 and an enabled EuiccManager; the null-aware chain yields false when the service
    // is absent.
    AsyncFunction("isSupported") {
      (Build.VERSION.SDK_INT >= 28) &&
        (context.getSystemService("euicc" /* Context.EUICC_SERVICE */) as? EuiccManager)?.isEnabled == true
    }

    // profileId must be 1 to 128 letters, digits, underscores or hyphens. The code must split on
    // '$' into at least three parts (for example "1$host$ID" gives 3) and must contain no
    // whitespace or control characters.
    AsyncFunction("cacheActivation") { profileId: String, activationCode: String ->
      require(profileId.matches(Regex("^[A-Za-z0-9_-]{1,128}$"))) { "安装标识无效" }
      require(activationCode.startsWith("") &&
        activationCode.split('$').size >= 3 &&
        activationCode.none { character -> character.isWhitespace() || Character.isISOControl(character) }) { "" }
      // Repeating the same code is a no-op that returns true, but a different code for an existing
      // profile throws, so a stored record is never overwritten here.
      val existing = vault.read(profileId)
      if (existing != null && existing.optString("activationCode") != activationCode) {
        throw IllegalStateException("安装信息发生变化，请联系店铺")
      }
      if (existing == null) vault.write(profileId, JSONObject().put("activationCode", activationCode).put("outcome", "ready"))
      true
    }

    // Work is posted to the main looper, and OpenLinkRunnable settles the promise.
    AsyncFunctionWithPromise("openInstallLink") { profileId: String, promise: Promise ->
      handler.post(OpenLinkRunnable(promise, this@MarsEsimModule, profileId))
    }

    AsyncFunction("getInstallInfo") { profileId: String ->
      vault.read(profileId)?.let { record ->
        val outcome = record.optString("outcome", "ready")
        // Returns null when there is no record. A stored "installing" outcome is reported as
        // "unknown" unless this module's current download belongs to the same profile; after a
        // restart pendingProfile is null, so that record reads "unknown".
        mapOf(
          "activationCode" to record.getString("activationCode"),
          "outcome" to if (outcome == "installing" && pendingProfile != profileId) "unknown" else outcome,
          "linkPending" to record.optBoolean("linkPending", false)
        )
      }
    }

    // Refused while any download is pending or once the profile is installed. A missing record
    // also passes the check, so mark is called for it.
    AsyncFunction("resetAttempt") { profileId: String ->
      if (pendingPromise == null && vault.read(profileId)?.optString("outcome") != "installed") {
        vault.mark(profileId, "ready")
        true
      } else {
        false
      }
    }

    AsyncFunction("confirmInstalled") { profileId: String, iccid: String ->
      confirmInstalled(profileId, iccid)
    }

    // Index 1 of the '$' split is copied as "address" and index 2 as "matchingId"; cacheActivation
    // guarantees at least three parts.
    AsyncFunction("copyInstallInfo") { profileId: String, type: String ->
      val activationCode = vault.read(profileId)?.getString("activationCode") ?: throw IllegalStateException("")
      val parts = activationCode.split('$')
      val value = when (type) {
        "activationCode" -> activationCode
        "address" -> parts[1]
        "matchingId" -> parts[2]
        else -> throw IllegalArgumentException("信息类型无效")
      }
      (context.getSystemService("clipboard") as ClipboardManager)
        .setPrimaryClip(ClipData.newPlainText("", value))
      true
    }

    AsyncFunction("saveQr") { profileId: String, moduleCount: Int, matrixBits: String ->
      saveQr(profileId, moduleCount, matrixBits)
    }

    AsyncFunctionWithPromise("shareQr") { profileId: String, moduleCount: Int, matrixBits: String, promise: Promise ->
      handler.post(ShareQrRunnable(promise, this@MarsEsimModule, profileId, moduleCount, matrixBits))
    }

    // any() stops at the first intent that starts, so wireless settings open only if the eSIM
    // screen throws. It returns false when both fail.
    AsyncFunction("openSystemInstaller") {
      val intents = listOf(
        Intent("android.telephony.euicc.action.MANAGE_EMBEDDED_SUBSCRIPTIONS" /* EuiccManager.ACTION_MANAGE_EMBEDDED_SUBSCRIPTIONS */),
        Intent(Settings.ACTION_WIRELESS_SETTINGS)
      )
      intents.any { intent ->
        try {
          (appContext.currentActivity ?: context).startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
          true
        } catch (_: Exception) {
          false
        }
      }
    }

    AsyncFunctionWithPromise("installEsim") { profileId: String, activationCode: String, promise: Promise ->
      handler.post(StartInstallRunnable(this@MarsEsimModule, activationCode, profileId, promise))
    }

    // Resolves any pending download as "unknown" before unregistering the receiver and timeout, so
    // the JavaScript side is not left waiting after teardown.
    OnDestroy {
      finish(false, "", "unknown")
      cleanup()
    }
  }

  /**
   * Refuses with "busy" while a download is pending, a link is pending, or the outcome is
   * installing, unknown or installed. Packages are tried in order, and the first that resolves an
   * activity is launched. linkPending is saved before launch and removed if the launch throws, and
   * the loop then moves on to the next package.
   */
  internal fun openInstallLink(profileId: String): Map<String, String> {
    val state = vault.read(profileId) ?: throw IllegalStateException("")
    if (pendingPromise != null || state.optBoolean("linkPending", false) ||
      state.optString("outcome") in listOf("installing", "unknown", "installed")) return mapOf("status" to "busy")
    val uri = Uri.parse(systemInstallLink(state.getString("activationCode")))
    val packages = listOf("com.google.android.gms", "com.android.chrome", "com.sec.android.app.sbrowser",
      "org.mozilla.firefox", "")
    for (packageName in packages) {
      val intent = Intent("android.intent.action.VIEW" /* Intent.ACTION_VIEW */, uri)
        .addCategory("android.intent.category.BROWSABLE" /* Intent.CATEGORY_BROWSABLE */)
        .setPackage(packageName)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // Packages with no matching activity are skipped without touching the record.
      if (intent.resolveActivity(context.packageManager) == null) continue
      state.put("linkPending", true)
      vault.write(profileId, state)
      try {
        (appContext.currentActivity ?: context).startActivity(intent)
        return mapOf("status" to "opened", "target" to if (packageName == "com.google.android.gms") "google_services" else "browser")
      } catch (_: ActivityNotFoundException) {
        state.remove("linkPending")
        vault.write(profileId, state)
      } catch (_: SecurityException) {
        state.remove("linkPending")
        vault.write(profileId, state)
      }
    }
    // Reached when nothing resolved or every launch threw.
    return mapOf("status" to "unavailable")
  }

  /**
   * Returns false, leaving the record untouched, below API 28 or without READ_PHONE_STATE. Only
   * embedded subscriptions whose trimmed ICCID equals the trimmed input count, and a
   * SecurityException counts as not found.
   */
  private fun confirmInstalled(profileId: String, iccid: String): Boolean {
    val androidContext = context
    if (Build.VERSION.SDK_INT < 28 || androidContext.checkSelfPermission("android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) return false
    val expected = iccid.trim().trimEnd(*charArrayOf())
    if (expected.isEmpty()) return false
    val manager = androidContext.getSystemService("telephony_subscription_service" /* Context.TELEPHONY_SUBSCRIPTION_SERVICE */) as SubscriptionManager
    val found = try {
      manager.activeSubscriptionInfoList?.any {
        it.isEmbedded && it.iccId?.trim()?.trimEnd(*charArrayOf()) == expected
      } == true
    } catch (_: SecurityException) {
      false
    }
    // Only a match marks the profile "installed"; with no match the stored outcome stays as it
    // was.
    if (found) vault.mark(profileId, "installed")
    return found
  }

  /**
   * Every early exit resolves the promise directly and leaves the pending state alone. Only after
   * the record is marked "installing" does the promise belong to the module and get settled
   * through finish.
   */
  internal fun startInstall(activationCode: String, profileId: String, promise: Promise) {
    if (pendingPromise != null) {
      promise.resolve(result(false, "已有系统安装进行中，请等待完成", "busy"))
      return
    }
    val androidContext = appContext.reactContext
    if (androidContext == null || Build.VERSION.SDK_INT < 28) {
      promise.resolve(result(false, "当前系统不支持 eSIM 写入", "failed"))
      return
    }
    val manager = androidContext.getSystemService("euicc" /* Context.EUICC_SERVICE */) as? EuiccManager
    if (manager == null || !manager.isEnabled) {
      promise.resolve(result(false, "系统未启用 eSIM，请在系统设置中检查", "failed"))
      return
    }
    try {
      val record = vault.read(profileId)
      // A missing record or a different code lands in the catch and resolves "unknown".
      if (record == null || record.getString("activationCode") != activationCode) throw IllegalStateException("")
      // A pending install link blocks a direct download, which is reported as "unknown".
      if (record.optBoolean("linkPending", false)) {
        promise.resolve(result(false, "", "unknown"))
        return
      }
      // "installed" resolves as success without downloading again, while "installing" and
      // "unknown" are refused. Other outcomes, such as "ready" or "failed", fall through to a new
      // attempt.
      when (record.optString("outcome")) {
        "installed" -> {
          promise.resolve(result(true, null, "installed"))
          return
        }
        "installing", "unknown" -> {
          promise.resolve(result(false, "", "unknown"))
          return
        }
      }
      vault.mark(profileId, "installing")
    } catch (_: Exception) {
      promise.resolve(result(false, "", "unknown"))
      return
    }

    // Set before registering so that finish, called from the catch blocks below, finds the
    // promise.
    pendingPromise = promise
    pendingProfile = profileId
    resolutionStarted = false
    // A random action per attempt keeps a broadcast from an earlier attempt out of this receiver's
    // filter. The intent is limited to this app's package.
    val action = androidContext.packageName + ".ESIM_RESULT." + UUID.randomUUID()
    val callback = PendingIntent.getBroadcast(androidContext, 0, Intent(action).setPackage(androidContext.packageName), pendingFlags())
    val resultReceiver = StartInstallReceiver(action, this, manager, callback)
    receiver = resultReceiver
    try {
      if (Build.VERSION.SDK_INT >= 33) {
        androidContext.registerReceiver(resultReceiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
      } else {
        androidContext.registerReceiver(resultReceiver, IntentFilter(action))
      }
      // The timeout is armed before the download call, so an attempt that never reports still ends
      // after 180,000 ms.
      handler.postDelayed(timeout, 180_000)
      // false asks the system not to switch to the new subscription after downloading.
      manager.downloadSubscription(DownloadableSubscription.forActivationCode(activationCode), false, callback)
    } catch (_: SecurityException) {
      // A SecurityException ends as "failed" with a message, and any other exception ends as
      // "unknown"; both go through finish.
      finish(false, "系统或运营商未授权 APP 写入此 eSIM，请使用下方系统添加入口", "failed")
    } catch (_: Exception) {
      finish(false, "", "unknown")
    }
  }

  /**
   * Returns at once when nothing is pending, so repeated calls from the timeout, the receiver and
   * OnDestroy do nothing. If marking throws, the outcome becomes "unknown". success requires
   * outcome "installed", so finish(true, null, "failed") resolves success false, and the error is
   * blanked for "unknown".
   */
  internal fun finish(success: Boolean, error: String?, outcome: String) {
    val activePromise = pendingPromise ?: return
    val finalOutcome = try {
      pendingProfile?.let { vault.mark(it, outcome) }
      outcome
    } catch (_: Exception) {
      "unknown"
    }
    // Cleared before resolving, so a re-entrant finish returns early.
    pendingPromise = null
    pendingProfile = null
    cleanup()
    activePromise.resolve(
      result(success && finalOutcome == "installed", if (finalOutcome == "unknown") "" else error, finalOutcome)
    )
  }

  /**
   * Exceptions from unregistering, such as for a receiver that is already gone, are ignored.
   */
  private fun cleanup() {
    handler.removeCallbacks(timeout)
    receiver?.let {
      try {
        appContext.reactContext?.unregisterReceiver(it)
      } catch (_: Exception) {}
    }
    receiver = null
  }

  /**
   * Requires a stored record. moduleCount must be in 21..177, and matrixBits must be exactly
   * moduleCount² row-major '0'/'1' characters. Each dark module becomes an 8×8 block inside a
   * 4-module white border, so 21 modules give a square of (21+8)×8 = 232 px.
   */
  private fun qrBitmap(profileId: String, moduleCount: Int, matrixBits: String): Bitmap {
    vault.read(profileId) ?: throw IllegalStateException("")
    require(moduleCount in 21 until 178 && matrixBits.length == moduleCount * moduleCount &&
      matrixBits.all { it == '0' || it == '1' })
    val quietZone = 4
    val scale = 8
    val outlineSize = (moduleCount + quietZone * 2) * scale
    val bitmap = Bitmap.createBitmap(outlineSize, outlineSize, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.WHITE)
    for (row in 0 until moduleCount) {
      for (column in 0 until moduleCount) {
        // Row-major index: in a 21-module matrix, row 1, column 0 is index 21.
        if (matrixBits[row * moduleCount + column] != '1') continue
        for (y in 0 until scale) {
          for (x in 0 until scale) {
            bitmap.setPixel((column + quietZone) * scale + x, (row + quietZone) * scale + y, Color.BLACK)
          }
        }
      }
    }
    return bitmap
  }

  /**
   * Needs a current activity. Cached files older than one hour are removed on each call, and the
   * new PNG gets a random name and is deleted after one hour, or at once if any step throws.
   */
  internal fun shareQr(profileId: String, moduleCount: Int, matrixBits: String): Boolean {
    val activity = appContext.currentActivity ?: throw IllegalStateException("")
    val androidContext = context
    val directory = File(androidContext.cacheDir, "esim-share").also {
      if (!it.exists()) check(it.mkdirs())
    }
    val oneHourAgo = System.currentTimeMillis() - 3_600_000
    directory.listFiles()
      ?.filter { it.lastModified() < oneHourAgo }
      ?.forEach { it.delete() }
    val file = File(directory, "esim-" + UUID.randomUUID().toString() + ".png")
    val bitmap = qrBitmap(profileId, moduleCount, matrixBits)
    try {
      try {
        FileOutputStream(file).use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
        // FileProvider throws unless a provider with this authority is declared for the app.
        val uri = FileProvider.getUriForFile(androidContext, androidContext.packageName + ".mars.esim.qr", file)
        val sendIntent = Intent("android.intent.action.SEND" /* Intent.ACTION_SEND */).apply {
          type = "image/png"
          putExtra("android.intent.extra.STREAM" /* Intent.EXTRA_STREAM */, uri)
          // Setting clipData lets the read grant reach the target the user picks in the chooser.
          clipData = ClipData.newUri(androidContext.contentResolver, "", uri)
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(Intent.createChooser(sendIntent, "发送到另一台手机或电脑"))
        handler.postDelayed({ file.delete() }, 3_600_000)
      } catch (error: Exception) {
        file.delete()
        throw error
      }
      return true
    } finally {
      // The bitmap is recycled on every path, including failures.
      bitmap.recycle()
    }
  }

  /**
   * Requires API 29 for RELATIVE_PATH and IS_PENDING. The row stays pending until the PNG is
   * written, and is deleted with a generic error if writing fails. The name uses the first 8
   * characters of profileId plus the current milliseconds.
   */
  private fun saveQr(profileId: String, moduleCount: Int, matrixBits: String): Boolean {
    if (Build.VERSION.SDK_INT < 29) throw IllegalStateException("此系统不支持保存到相册，请截屏后使用系统添加")
    val bitmap = qrBitmap(profileId, moduleCount, matrixBits)
    try {
      val resolver = context.contentResolver
      val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, "eSIM-" + profileId.take(8) + "-" + System.currentTimeMillis() + ".png")
        put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
        put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/Mars")
        put(MediaStore.MediaColumns.IS_PENDING, 1)
      }
      val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: throw IllegalStateException("")
      try {
        resolver.openOutputStream(uri)?.use { output ->
          require(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
        } ?: throw IllegalStateException("无法保存二维码")
        val ready = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
        resolver.update(uri, ready, null, null)
      } catch (error: Exception) {
        resolver.delete(uri, null, null)
        throw IllegalStateException("")
      }
      return true
    } finally {
      bitmap.recycle()
    }
  }

  /**
   * Shape of every install promise result.
   */
  private fun result(success: Boolean, error: String?, outcome: String) =
    mapOf("success" to success, "error" to error, "outcome" to outcome)

  /**
   * FLAG_MUTABLE is added from API 31, which requires a mutability flag and lets the system add
   * result extras to the callback intent.
   */
  private fun pendingFlags(): Int {
    var flags = PendingIntent.FLAG_UPDATE_CURRENT
    if (Build.VERSION.SDK_INT >= 31) flags = flags or PendingIntent.FLAG_MUTABLE
    return flags
  }
}
