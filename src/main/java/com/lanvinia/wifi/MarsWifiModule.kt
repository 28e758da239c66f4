/*
 * Exposes an Expo module named "MarsWifi" that reports device, network, SIM and hotspot state to
 * JavaScript, reads hotspot credentials, starts or stops tethering, switches eSIM profiles and
 * opens system settings screens. Several system calls go through reflection to non-public
 * WifiManager and TetheringManager methods, and failures come back as status/code maps rather than
 * thrown errors. Hotspot and SIM-switch requests run one at a time: setHotspot uses hotspotBusy
 * with a 15-second guard, while switchProfile keeps its promise, receiver and timeout in fields
 * that finishSwitch tears down. Saved match JSON lives in an AtomicFile under noBackupFilesDir,
 * serialized by matchLock.
 */
package com.lanvinia.wifi

import android.Manifest
import android.app.PendingIntent
import android.app.role.RoleManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.euicc.EuiccManager
import android.util.AtomicFile
import android.view.WindowInsets
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executor

class MarsWifiModule : Module() {
  /**
   * Set before tethering starts and cleared only inside complete; while true, further setHotspot
   * calls resolve "busy".
   */
  private var hotspotBusy = false
  private var switchReceiver: BroadcastReceiver? = null
  /**
   * Non-null while an eSIM switch is pending; finishSwitch resolves and clears it, so that promise
   * resolves at most once.
   */
  private var switching: Promise? = null
  private var switchTimeout: Runnable? = null
  /**
   * Switch work, the result receiver, timeouts and hotspot completion all run on this main-looper
   * handler, which keeps their state changes in one sequence.
   */
  private val handler = Handler(Looper.getMainLooper())
  private val matchLock = Any()
  /**
   * A new AtomicFile is built on each access, so callers lock matchLock rather than relying on the
   * object.
   */
  private val matchFile
    get() = AtomicFile(File(context.noBackupFilesDir, "mars-wifi-matches.json"))
  /**
   * Throws IllegalArgumentException once the React context is gone.
   */
  private val context get() = requireNotNull(appContext.reactContext)

  override fun definition() = ModuleDefinition {
    Name("MarsWifi")
    AsyncFunction("getState") { state() }
    AsyncFunction("getSavedMatches") {
      // Returns the stored text unparsed, or null before the first save.
      synchronized(matchLock) { if (!matchFile.baseFile.exists()) null else matchFile.readFully().toString(Charsets.UTF_8) }
    }
    AsyncFunction("setSavedMatches") { json: String ->
      require(json.length <= 32000)
      synchronized(matchLock) {
        val atomic = matchFile
        // finishWrite commits the new content; on any failure failWrite discards it and keeps the
        // previous file, and the call resolves false.
        val stream = atomic.startWrite()
        try { stream.write(json.toByteArray(Charsets.UTF_8)); atomic.finishWrite(stream); true } catch (_: Exception) { atomic.failWrite(stream); false }
      }
    }
    AsyncFunction("getCredentials") { credentials() }
    AsyncFunction("setHotspot") { enabled: Boolean, promise: Promise -> setHotspot(enabled, promise) }
    // Posted to the main thread so the switch runs on the same thread as its receiver and timeout.
    AsyncFunction("switchProfile") { id: Int, promise: Promise -> handler.post { switchProfile(id, promise) } }
    AsyncFunction("openSettings") { page: String ->
      when (page) {
        "wifi" -> open(Intent(Settings.ACTION_WIFI_SETTINGS))
        "sim" -> open(Intent(Settings.ACTION_WIRELESS_SETTINGS))
        "hotspot" -> {
          // If this settings activity is missing, open returns false and the generic tether
          // settings screen is tried.
          val direct = Intent("com.android.settings.WIFI_TETHER_SETTINGS").setPackage("com.android.settings")
          open(direct) || open(Intent("android.settings.TETHER_SETTINGS"))
        }
        "write" -> open(Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context.packageName)))
        "permissions" -> open(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName)))
        else -> false
      }
    }
    AsyncFunction("requestShortcut") {
      // Pinned shortcuts need API 26; every unsupported case resolves false instead of throwing.
      if (Build.VERSION.SDK_INT < 26) return@AsyncFunction false
      val manager = context.getSystemService(ShortcutManager::class.java)
      if (!manager.isRequestPinShortcutSupported) return@AsyncFunction false
      val base = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return@AsyncFunction false
      val intent = base.apply { action = Intent.ACTION_VIEW; data = Uri.parse("marsmifi://wifi") }
      val zh = Locale.getDefault().language == "zh"
      // A fixed id means repeated requests refer to the same shortcut; the label follows the
      // default locale's language.
      val info = ShortcutInfo.Builder(context, "mars-wifi-mode")
        .setShortLabel(if (zh) "随身 WiFi" else "Pocket WiFi")
        .setIcon(Icon.createWithResource(context, context.applicationInfo.icon))
        .setIntent(intent).build()
      // The boolean only says the pin request was sent, not that the user accepted it.
      manager.requestPinShortcut(info, null)
    }
    AsyncFunction("chooseHome") { _: Boolean, promise: Promise ->
      handler.post {
        val activity = appContext.currentActivity
        // Needs a live activity; any stops at the first settings screen that starts, so the
        // default-apps page is tried only if home settings fail.
        val opened = activity != null && !activity.isFinishing && !activity.isDestroyed && listOf(Settings.ACTION_HOME_SETTINGS, Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS).any { action ->
          try {
            activity.startActivity(Intent(action))
            true
          } catch (_: Exception) {
            false
          }
        }
        promise.resolve(opened)
      }
    }
    AsyncFunction("openHome") { open(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)) }
    OnDestroy {
      // Resolves a pending switch as interrupted and unregisters its receiver; with nothing
      // pending it only clears null fields.
      handler.post { finishSwitch("unknown", "INTERRUPTED") }
    }
  }

  /**
   * NEW_TASK is needed because the start comes from a non-activity context;
   * ActivityNotFoundException and other failures become false.
   */
  private fun open(intent: Intent) = try { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true } catch (_: Exception) { false }
  private fun permission() = context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
  private fun euicc(): EuiccManager? = if (Build.VERSION.SDK_INT >= 28) context.getSystemService(EuiccManager::class.java) else null

  /**
   * Returns merged rows, the set of active ids and an error flag. Example: active ids [1,2],
   * accessible [2,3] give rows 1,2,3, with row 2 taken from the active list, and active set {1,2}.
   * A missing service counts as an error.
   */
  private fun subscriptions(): Triple<List<SubscriptionInfo>, Set<Int>, Boolean> {
    val manager = context.getSystemService(SubscriptionManager::class.java) ?: return Triple(emptyList(), emptySet(), true)
    var error = false
    val active = try { manager.activeSubscriptionInfoList.orEmpty() } catch (_: Exception) { error = true; emptyList() }
    // Before API 28 only active subscriptions are listed.
    val accessible = if (Build.VERSION.SDK_INT >= 28) try { manager.accessibleSubscriptionInfoList.orEmpty() } catch (_: Exception) { error = true; emptyList() } else emptyList()
    val rows = (active + accessible).distinctBy { it.subscriptionId }
    return Triple(rows, active.map { it.subscriptionId }.toSet(), error)
  }

  private fun manageable(info: SubscriptionInfo): Boolean {
    if (Build.VERSION.SDK_INT < 28) return false
    return try {
      // Only embedded profiles that SubscriptionManager reports as manageable by this app qualify;
      // exceptions give false.
      info.isEmbedded && context.getSystemService(SubscriptionManager::class.java).canManageSubscription(info)
    } catch (_: Exception) {
      false
    }
  }

  private fun state(): Map<String, Any?> {
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    // longVersionCode exists from API 28; older systems use the int versionCode.
    val version = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    val (profiles, active, partial) = subscriptions()
    val defaultData = SubscriptionManager.getDefaultDataSubscriptionId()
    val networks = context.getSystemService(ConnectivityManager::class.java)
    val capabilities = networks.getNetworkCapabilities(networks.activeNetwork)
    // Cellular is checked before Wi-Fi, so a default network with both transports reports
    // "cellular".
    val transport = when {
      capabilities == null -> "none"
      capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
      capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
      else -> "other"
    }
    // Scans every network, so this can be true while Wi-Fi is the default.
    val cellularConnected = networks.allNetworks.any { networks.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true }
    val defaultHome = try {
      // API 29+ asks RoleManager for the home role; older versions compare the package of the
      // default HOME activity.
      if (Build.VERSION.SDK_INT >= 29) context.getSystemService(RoleManager::class.java)?.isRoleHeld(RoleManager.ROLE_HOME) == true else context.packageManager.resolveActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName == context.packageName
    } catch (_: Exception) { false }
    val activity = appContext.currentActivity
    val systemInsets = activity?.window?.decorView?.rootWindowInsets
    val systemScale = context.resources.displayMetrics.density
    val system = if (Build.VERSION.SDK_INT >= 30) {
      val value = systemInsets?.getInsets(WindowInsets.Type.systemBars())
      Pair(value?.top ?: 0, value?.bottom ?: 0)
    } else {
      Pair(@Suppress("DEPRECATION") systemInsets?.systemWindowInsetTop ?: 0, @Suppress("DEPRECATION") systemInsets?.systemWindowInsetBottom ?: 0)
    }
    // Pixels become density-independent units: a 96 px top inset at density 3.0 gives 32.0.
    val top = system.first / systemScale
    val bottom = system.second / systemScale
    val euiccManager = euicc()
    val euiccSupported = Build.VERSION.SDK_INT >= 28 && euiccManager?.isEnabled == true
    return mapOf(
      "systemInsets" to mapOf("top" to top.toDouble(), "bottom" to bottom.toDouble()),
      "appVersion" to info.versionName,
      "appBuild" to version.toString(),
      "isDefaultHome" to defaultHome,
      "model" to "${Build.MANUFACTURER} ${Build.MODEL}",
      "locale" to Locale.getDefault().toLanguageTag(),
      "euiccSupported" to euiccSupported,
      "phonePermission" to permission(),
      "listScope" to "partial",
      "listError" to partial,
      "profiles" to profiles.map { profile ->
        val iccid = try {
          // Kept only when it is 18 to 22 digits; reading it can throw without phone permission,
          // giving null.
          profile.iccId?.takeIf { it.matches(Regex("[0-9]{18,22}")) }
        } catch (_: Exception) {
          null
        }
        mapOf(
          "subscriptionId" to profile.subscriptionId,
          "cardId" to if (Build.VERSION.SDK_INT >= 29) profile.cardId else null,
          "slotIndex" to profile.simSlotIndex,
          "name" to profile.displayName.toString(),
          "carrier" to profile.carrierName.toString(),
          "iccid" to iccid,
          "embedded" to (Build.VERSION.SDK_INT >= 28 && profile.isEmbedded),
          "active" to active.contains(profile.subscriptionId),
          "defaultData" to (profile.subscriptionId == defaultData),
          "manageable" to manageable(profile),
        )
      },
      "network" to transport,
      "validated" to (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)),
      "cellularConnected" to cellularConnected,
      "hotspotEnabled" to hotspotState(),
      "connectedCount" to null,
      "canWriteSettings" to Settings.System.canWrite(context),
    )
  }

  // Soft AP states: 13 is enabled, 11 is disabled; anything else is reported as unknown.
  private fun hotspotState() = try {
    // Calls getWifiApState by reflection; any lookup, invocation or cast failure yields null,
    // reported as unknown.
    context.applicationContext.getSystemService(WifiManager::class.java).let { WifiManager::class.java.getMethod("getWifiApState").invoke(it) as Int }.let { state -> when (state) { 13 -> true; 11 -> false; else -> null } }
  } catch (_: Exception) { null }

  /**
   * Tries getSoftApConfiguration, then getWifiApConfiguration; the first that yields a config
   * returns, and failures collect codes for the final result.
   */
  private fun credentials(): Map<String, Any?> {
    val state = hotspotState()
    // Credentials are read only while the hotspot is known to be on.
    if (state != true) return credentialFailure(if (state == false) "HOTSPOT_OFF" else "STATE_UNKNOWN")
    val manager = context.applicationContext.getSystemService(WifiManager::class.java)
    val errors = mutableListOf<String>()
    try {
      val config = WifiManager::class.java.getMethod("getSoftApConfiguration").invoke(manager)
      if (config == null) errors += "INCOMPLETE_CONFIG" else {
        val ssid = config.javaClass.getMethod("getSsid").invoke(config) as? String
        val security = config.javaClass.getMethod("getSecurityType").invoke(config) as Int
        val hidden = config.javaClass.getMethod("isHiddenSsid").invoke(config) as Boolean
        // Only open and WPA2-PSK security are accepted.
        if (security !in listOf(SoftApConfiguration.SECURITY_TYPE_OPEN, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)) return credentialFailure("UNSUPPORTED_SECURITY", ssid, hidden)
        return credentialConfig(ssid, config.javaClass.getMethod("getPassphrase").invoke(config) as? String, security == SoftApConfiguration.SECURITY_TYPE_OPEN, hidden)
      }
    } catch (error: Exception) { errors += credentialError(error) }
    // Reached only when the first path threw or returned no config.
    try {
      val config = WifiManager::class.java.getMethod("getWifiApConfiguration").invoke(manager) as? WifiConfiguration
      if (config == null) errors += "INCOMPLETE_CONFIG" else {
        val allowed = config.allowedKeyManagement
        // Exactly one key-management bit must be set: NONE means open, otherwise WPA_PSK or bit 4
        // means WPA.
        val open = allowed.cardinality() == 1 && allowed.get(WifiConfiguration.KeyMgmt.NONE)
        // Bit 4 is the hidden WPA2_PSK key management.
        val wpa = allowed.cardinality() == 1 && (allowed.get(WifiConfiguration.KeyMgmt.WPA_PSK) || allowed.get(4))
        if (!open && !wpa) return credentialFailure("UNSUPPORTED_SECURITY", config.SSID, config.hiddenSSID)
        return credentialConfig(config.SSID, config.preSharedKey, open, config.hiddenSSID)
      }
    } catch (error: Exception) { errors += credentialError(error) }
    // Collected codes are ranked, e.g. ["API_UNAVAILABLE", "SYSTEM_PERMISSION_REQUIRED"] yields
    // SYSTEM_PERMISSION_REQUIRED.
    val code = when {
      errors.contains("SYSTEM_PERMISSION_REQUIRED") -> "SYSTEM_PERMISSION_REQUIRED"
      errors.contains("READ_FAILED") -> "READ_FAILED"
      errors.contains("INCOMPLETE_CONFIG") -> "INCOMPLETE_CONFIG"
      else -> "API_UNAVAILABLE"
    }
    return credentialFailure(code)
  }

  private fun credentialError(error: Exception): String {
    // Reflection wraps the callee's exception in InvocationTargetException; unwrapping lets a
    // SecurityException from the system method be recognized.
    val value = if (error is InvocationTargetException) error.targetException else error
    return when (value) {
      is SecurityException -> "SYSTEM_PERMISSION_REQUIRED"
      is NoSuchMethodException, is IllegalAccessException -> "API_UNAVAILABLE"
      else -> "READ_FAILED"
    }
  }

  /**
   * A blank SSID is reported as null.
   */
  private fun credentialFailure(code: String, ssid: String? = null, hidden: Boolean = false) = mapOf<String, Any?>(
    "status" to "unavailable",
    "code" to code,
    "ssid" to ssid?.takeIf(String::isNotBlank),
    "hidden" to hidden,
  )

  private fun credentialConfig(ssid: String?, password: String?, open: Boolean, hidden: Boolean): Map<String, Any?> {
    // The "<unknown ssid>" placeholder counts as missing and is not reported.
    if (ssid.isNullOrBlank() || ssid == "<unknown ssid>") return credentialFailure("INCOMPLETE_CONFIG", if (ssid == "<unknown ssid>") null else ssid, hidden)
    // Secured networks need a real passphrase; an empty one or "*" counts as incomplete.
    if (!open && (password.isNullOrEmpty() || password == "*")) return credentialFailure("INCOMPLETE_CONFIG", if (ssid == "<unknown ssid>") null else ssid, hidden)
    // Open networks get an empty password and security "nopass"; secured ones get "WPA".
    return mapOf("status" to "available", "credentials" to mapOf("ssid" to ssid, "password" to if (open) "" else password, "security" to if (open) "nopass" else "WPA", "source" to "system", "hidden" to hidden))
  }

  private fun setHotspot(enabled: Boolean, promise: Promise) {
    // Checks run in order: busy, API 30+, then write-settings permission.
    if (hotspotBusy) return promise.resolve(action("busy"))
    if (Build.VERSION.SDK_INT < 30) return promise.resolve(action("unavailable", "SYSTEM_REQUIRED"))
    if (!Settings.System.canWrite(context)) return promise.resolve(action("unavailable", "WRITE_SETTINGS_REQUIRED"))
    hotspotBusy = true
    // Read and written only inside handler posts, so the first of callback, timeout or exception
    // wins and later ones are ignored.
    var done = false
    lateinit var guard: Runnable
    // Resolves once on the main thread, whichever of callback, timeout or failure comes first.
    fun complete(status: String, code: String? = null) {
      handler.post {
        if (done) return@post
        done = true
        hotspotBusy = false
        // Drops the pending timeout so it does not post after the result.
        handler.removeCallbacks(guard)
        promise.resolve(action(status, code))
      }
    }
    guard = Runnable { complete("unknown", "CHECK_HOTSPOT_STATE") }
    // If no callback arrives within 15 seconds, resolves "unknown" with CHECK_HOTSPOT_STATE.
    handler.postDelayed(guard, 15000)
    try {
      // TetheringManager is not public API, so it is reached through reflection.
      val manager = requireNotNull(context.getSystemService("tethering"))
      if (enabled) {
        val builderClass = Class.forName("android.net.TetheringManager\$TetheringRequest\$Builder")
        val type = ConnectivityManager.TYPE_MOBILE
        // Builds a TetheringRequest whose type is the value of ConnectivityManager.TYPE_MOBILE.
        val request = builderClass.getMethod("build").invoke(builderClass.getConstructor(Int::class.javaPrimitiveType).newInstance(type))
        val callbackClass = Class.forName("android.net.TetheringManager\$StartTetheringCallback")
        // A dynamic proxy implements the callback interface; Object methods get answers so the
        // framework can store and compare it, and any other method returns null.
        val callback = Proxy.newProxyInstance(callbackClass.classLoader, arrayOf(callbackClass)) { proxy, method, args ->
          when (method.name) {
            "onTetheringStarted" -> complete("requested")
            "onTetheringFailed" -> complete("unavailable", "SYSTEM_REQUIRED")
            "toString" -> "MarsWifiCallback"
            "equals" -> proxy === args?.firstOrNull()
            "hashCode" -> System.identityHashCode(proxy)
            else -> null
          }
        }
        // The callback runs on the main executor and reports through complete.
        manager.javaClass.getMethod("startTethering", Class.forName("android.net.TetheringManager\$TetheringRequest"), Executor::class.java, callbackClass).invoke(manager, request, context.mainExecutor, callback)
      } else {
        manager.javaClass.getMethod("stopTethering", Int::class.javaPrimitiveType).invoke(manager, ConnectivityManager.TYPE_MOBILE)
        // Stopping has no callback, so "requested" is returned at once; the real state must be
        // read again through getState.
        complete("requested")
      }
    } catch (_: Exception) {
      // Also covers a missing tethering service or reflection lookups that fail.
      complete("unavailable", "SYSTEM_REQUIRED")
    }
  }

  private fun switchProfile(id: Int, promise: Promise) {
    if (switching != null) return promise.resolve(action("busy"))
    if (Build.VERSION.SDK_INT < 28) return promise.resolve(action("unavailable"))
    // The id must be among the listed subscriptions and manageable.
    val row = subscriptions().first.find { it.subscriptionId == id }
    if (row == null || !manageable(row)) return promise.resolve(action("unavailable", "SYSTEM_REQUIRED"))
    // On API 29+ with a valid card id, a manager bound to that card is used; otherwise the default
    // one.
    val manager = if (Build.VERSION.SDK_INT >= 29 && row.cardId >= 0) euicc()?.createForCardId(row.cardId) else euicc()
    if (manager == null || !manager.isEnabled) return promise.resolve(action("unavailable"))
    // Set before any registration, so a concurrent switch resolves "busy".
    switching = promise
    // A fresh action per attempt keeps broadcasts from earlier attempts out of this receiver.
    val action = context.packageName + ".WIFI_SWITCH." + UUID.randomUUID()
    // API 31+ requires an explicit mutability flag; mutable lets the sender add result data to the
    // intent.
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
    // Limited to this package so only this app receives the result.
    val pending = PendingIntent.getBroadcast(context, 73, Intent(action).setPackage(context.packageName), flags)
    // Allows one resolution activity per switch; a second resolvable error resolves "cancelled".
    var resolutionStarted = false
    switchReceiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != action) return
        // resultCode is the code the sender set on this broadcast.
        when (resultCode) {
          EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_OK -> finishSwitch("enabled")
          EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_RESOLVABLE_ERROR -> {
            val activity = appContext.currentActivity
            if (resolutionStarted || activity == null) return finishSwitch("cancelled")
            resolutionStarted = true
            try {
              // Reuses the same PendingIntent, so the result after resolution reaches this
              // receiver again.
              manager.startResolutionActivity(activity, 73, intent, pending)
            } catch (_: Exception) {
              finishSwitch("unavailable", "SYSTEM_REQUIRED")
            }
          }
          else -> finishSwitch("unavailable", "SYSTEM_REQUIRED")
        }
      }
    }
    try {
      // From API 33 the receiver must declare export status; it is kept private to the app.
      if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(switchReceiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED) else context.registerReceiver(switchReceiver, IntentFilter(action))
      switchTimeout = Runnable { finishSwitch("unknown", "CHECK_SIM_STATE") }
      // If no result arrives within two minutes, resolves "unknown" with CHECK_SIM_STATE.
      handler.postDelayed(switchTimeout!!, 120000)
      manager.switchToSubscription(id, pending)
    } catch (_: Exception) {
      // Cleans up whatever was set if registration or the switch call throws.
      finishSwitch("unavailable", "SYSTEM_REQUIRED")
    }
  }

  /**
   * Cancels the timeout, unregisters the receiver, resolves and clears the promise; a repeat call
   * finds null fields and does nothing. It uses the nullable reactContext so teardown does not
   * throw.
   */
  private fun finishSwitch(status: String, code: String? = null) {
    switchTimeout?.let(handler::removeCallbacks)
    switchTimeout = null
    switchReceiver?.let { try { appContext.reactContext?.unregisterReceiver(it) } catch (_: Exception) {} }
    switchReceiver = null
    switching?.resolve(action(status, code))
    switching = null
  }

  /**
   * Every hotspot and switch result has this shape; code is null when there is none.
   */
  private fun action(status: String, code: String? = null) = mapOf("status" to status, "code" to code)
}
