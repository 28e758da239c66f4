/*
 * Tests the MarsWifi module through Host.call on an activity controller, so tests can also destroy
 * the activity. getState combines subscriptions, connectivity, the home role, permissions and app
 * version. Hotspot requests pass through tethering, which DeviceTethering can leave unanswered.
 * Profile switches are settled through DeviceEuiccManager.answer, a timeout or activity
 * destruction, much like eSIM installs. Other tests cover saved matches, hotspot credentials read
 * from SoftApConfiguration, settings pages, a pinned shortcut and home-screen actions.
 */
package com.lanvinia.wifi

import android.Manifest
import android.app.AppOpsManager
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.provider.Settings
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.UiccAccessRule
import android.telephony.euicc.EuiccManager
import com.lanvinia.mifi.MainActivity
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSubscriptionManager
import standin.DeviceEuiccManager
import standin.DeviceTethering
import standin.Host

@RunWith(RobolectricTestRunner::class)
class MarsWifiModuleTest {
  private val context = RuntimeEnvironment.getApplication()
  private lateinit var controller: ActivityController<MainActivity>
  /**
   * Fetched again on each use, so it always reaches the current shadowed SubscriptionManager.
   */
  private val subscriptions get() = context.getSystemService(SubscriptionManager::class.java)

  @Before
  fun start() {
    controller = Host.start()
    shadowOf(context.getSystemService(EuiccManager::class.java)).setIsEnabled(true)
  }

  private fun call(function: String, vararg arguments: Any?) = Host.call(controller.get(), "MarsWifi", function, *arguments)

  /**
   * Asserts that the message is null, so a refusal fails here instead of comparing a null value.
   */
  private fun value(function: String, vararg arguments: Any?): Any? = call(function, *arguments).also { assertEquals(null, it.message) }.value

  /**
   * The status-and-code map that action-style calls return; code is null on plain success.
   */
  private fun action(status: String, code: String? = null) = mapOf("status" to status, "code" to code)

  /** An eSIM profile this app may manage: its access rule names the app's signer. */
  private fun profile(id: Int, iccid: String, rules: Boolean = true): SubscriptionInfo {
    // The SHA-256 of the app's first signing certificate, bound to this package; with rules set to
    // false the profile has no access rules.
    val signer = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
      .signingInfo!!.apkContentsSigners[0].toByteArray()
    val rule = UiccAccessRule(MessageDigest.getInstance("SHA-256").digest(signer), context.packageName, 0)
    return SubscriptionInfo.Builder().setId(id).setIccId(iccid).setEmbedded(true).setDisplayName("eSIM $id").setCarrierName("Carrier")
      .setNativeAccessRules(if (rules) arrayOf(rule) else null).build()
  }

  /**
   * Grants the WRITE_SETTINGS app op for this uid and package, which canWriteSettings and hotspot
   * control depend on.
   */
  private fun allowWriteSettings() =
    shadowOf(context.getSystemService(AppOpsManager::class.java))
      .setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)

  @Test
  @Suppress("UNCHECKED_CAST")
  fun getStateReportsProfilesNetworkAndPhone() {
    // Profiles 1 and 2 are active; profiles 1 and 3 are accessible. The result merges them by
    // subscription id into 1, 2, 3, and profile 2 has no access rule.
    shadowOf(subscriptions).setActiveSubscriptionInfos(profile(1, "8986001234567890123"), profile(2, "1234", rules = false))
    shadowOf(subscriptions).setAccessibleSubscriptionInfos(profile(1, "8986001234567890123"), profile(3, "89860012345678901234"))
    // Profile 2 is the default data subscription.
    ShadowSubscriptionManager.setDefaultDataSubscriptionId(2)
    val networks = context.getSystemService(ConnectivityManager::class.java)
    // The network has both Wi-Fi and cellular transports and is validated; the module reports it
    // as cellular.
    shadowOf(networks).setNetworkCapabilities(networks.activeNetwork, ShadowNetworkCapabilities.newInstance().apply {
      shadowOf(this).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
      shadowOf(this).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
      shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    })
    shadowOf(context.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_HOME)
    val state = value("getState") as Map<String, Any?>
    val profiles = (state["profiles"] as List<Map<String, Any?>>).associateBy { it["subscriptionId"] }
    assertEquals(listOf(1, 2, 3), profiles.keys.toList())
    // The unmanageable profile 2 is reported without its ICCID.
    assertEquals(listOf("8986001234567890123", null, "89860012345678901234"), profiles.values.map { it["iccid"] })
    assertEquals(listOf(true, true, false), profiles.values.map { it["active"] })
    assertEquals(listOf(false, true, false), profiles.values.map { it["defaultData"] })
    assertEquals(listOf(true, false, true), profiles.values.map { it["manageable"] })
    assertEquals("cellular", state["network"])
    assertEquals(true, state["validated"])
    assertEquals(true, state["cellularConnected"])
    assertEquals(false, state["hotspotEnabled"])
    // Holding the home role is what makes isDefaultHome true.
    assertEquals(true, state["isDefaultHome"])
    // phonePermission and canWriteSettings stay false because neither has been granted here.
    assertEquals(false, state["phonePermission"])
    assertEquals(true, state["euiccSupported"])
    assertEquals(false, state["canWriteSettings"])
    assertEquals("1.0.0", state["appVersion"])
    assertEquals("1", state["appBuild"])
  }

  @Test
  fun savedMatchesRoundTrip() {
    assertEquals(null, value("getSavedMatches"))
    // The JSON text is stored and returned as given; null means nothing is saved.
    assertEquals(true, value("setSavedMatches", "[{\"ssid\":\"Shop\"}]"))
    assertEquals("[{\"ssid\":\"Shop\"}]", value("getSavedMatches"))
    // A value of 32001 characters is refused with an error code.
    assertTrue(call("setSavedMatches", "x".repeat(32001)).code != null)
  }

  @Test
  fun setHotspotStartsAndStopsTethering() {
    // Without the write-settings op, a hotspot request is unavailable; once allowed it is
    // requested, and hotspotEnabled follows each change.
    assertEquals(action("unavailable", "WRITE_SETTINGS_REQUIRED"), value("setHotspot", true))
    allowWriteSettings()
    assertEquals(action("requested"), value("setHotspot", true))
    assertEquals(true, (value("getState") as Map<*, *>)["hotspotEnabled"])
    assertEquals(action("requested"), value("setHotspot", false))
    assertEquals(false, (value("getState") as Map<*, *>)["hotspotEnabled"])
    // With tether_supported set to 0 in global settings, the module reports that the system is
    // required.
    Settings.Global.putInt(context.contentResolver, "tether_supported", 0)
    assertEquals(action("unavailable", "SYSTEM_REQUIRED"), value("setHotspot", true))
    // With the tethering service disconnected, the request gets no answer: a second request
    // meanwhile is busy, and after 15 seconds of looper time the first settles as unknown.
    DeviceTethering.serviceConnected = false
    val silent = call("setHotspot", true)
    assertEquals(action("busy"), value("setHotspot", true))
    ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
    assertEquals(action("unknown", "CHECK_HOTSPOT_STATE"), silent.value)
  }

  @Test
  fun getCredentialsFromSoftApConfiguration() {
    fun credentials() = value("getCredentials") as Map<*, *>
    // Credentials need the hotspot on, then OVERRIDE_WIFI_CONFIG, then a configuration, and each
    // missing step has its own code.
    assertEquals("HOTSPOT_OFF", credentials()["code"])
    allowWriteSettings()
    value("setHotspot", true)
    assertEquals("SYSTEM_PERMISSION_REQUIRED", credentials()["code"])
    shadowOf(context).grantPermissions("android.permission.OVERRIDE_WIFI_CONFIG")
    assertEquals("INCOMPLETE_CONFIG", credentials()["code"])
    val wifi = context.getSystemService(WifiManager::class.java)
    @Suppress("DEPRECATION")
    fun configure(security: Int, passphrase: String?) = wifi.setSoftApConfiguration(
      SoftApConfiguration.Builder().setSsid("Shop").setPassphrase(passphrase, security).build(),
    )
    configure(SoftApConfiguration.SECURITY_TYPE_WPA2_PSK, "secret-pass")
    // WPA2-PSK is reported as WPA with its passphrase, and the source is system.
    assertEquals(mapOf("ssid" to "Shop", "password" to "secret-pass", "security" to "WPA", "source" to "system", "hidden" to false), credentials()["credentials"])
    // An open network is reported with the security nopass.
    configure(SoftApConfiguration.SECURITY_TYPE_OPEN, null)
    assertEquals("nopass", (credentials()["credentials"] as Map<*, *>)["security"])
    // WPA3-SAE is unsupported, so the SSID and hidden flag come back without a password.
    configure(SoftApConfiguration.SECURITY_TYPE_WPA3_SAE, "secret-pass")
    assertEquals(mapOf("status" to "unavailable", "code" to "UNSUPPORTED_SECURITY", "ssid" to "Shop", "hidden" to false), credentials())
  }

  @Test
  fun switchProfileSettledByEuicc() {
    // Profile 1 carries the app's access rule, and profile 2 does not.
    shadowOf(subscriptions).setActiveSubscriptionInfos(profile(1, "8986001234567890123"), profile(2, "8986001234567890124", rules = false))
    // An id with no active subscription, and a profile without the app's rule, both need the
    // system.
    assertEquals(action("unavailable", "SYSTEM_REQUIRED"), value("switchProfile", 9))
    assertEquals(action("unavailable", "SYSTEM_REQUIRED"), value("switchProfile", 2))
    // A switch to profile 1 sends one request, and a second switch meanwhile returns busy until
    // the answer settles it as enabled.
    val switch = call("switchProfile", 1)
    assertEquals(listOf("switch 1"), DeviceEuiccManager.requests)
    assertEquals(action("busy"), value("switchProfile", 1))
    DeviceEuiccManager.answer(context, EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_OK, 0)
    ShadowLooper.idleMainLooper()
    assertEquals(action("enabled"), switch.value)

    val resolved = call("switchProfile", 1)
    // A resolvable error leads to a resolve request; a second resolvable error ends as cancelled,
    // where installEsim reported failed.
    DeviceEuiccManager.answer(context, EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_RESOLVABLE_ERROR, 0)
    ShadowLooper.idleMainLooper()
    assertEquals("resolve", DeviceEuiccManager.requests.last())
    DeviceEuiccManager.answer(context, EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_RESOLVABLE_ERROR, 0)
    ShadowLooper.idleMainLooper()
    assertEquals(action("cancelled"), resolved.value)

    val silent = call("switchProfile", 1)
    // With no answer, 120 seconds of looper time settles the switch as unknown with
    // CHECK_SIM_STATE.
    ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS)
    assertEquals(action("unknown", "CHECK_SIM_STATE"), silent.value)

    val interrupted = call("switchProfile", 1)
    // Destroying the activity settles a pending switch as interrupted.
    controller.pause().stop().destroy()
    ShadowLooper.idleMainLooper()
    assertEquals(action("unknown", "INTERRUPTED"), interrupted.value)
  }

  @Test
  fun openSettingsPages() {
    // Each page key opens one settings action; any key not listed returns false.
    val pages = mapOf(
      "wifi" to Settings.ACTION_WIFI_SETTINGS,
      "sim" to Settings.ACTION_WIRELESS_SETTINGS,
      "hotspot" to "com.android.settings.WIFI_TETHER_SETTINGS",
      "write" to Settings.ACTION_MANAGE_WRITE_SETTINGS,
      "permissions" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
    )
    for ((page, expected) in pages) {
      assertEquals(true, value("openSettings", page))
      assertEquals(expected, shadowOf(context).nextStartedActivity.action)
    }
    assertEquals(false, value("openSettings", "nowhere"))
  }

  @Test
  fun requestShortcutPinsWifiLink() {
    // Pinning needs launcher support, which the shadow turns on.
    shadowOf(context.getSystemService(ShortcutManager::class.java)).setIsRequestPinShortcutSupported(true)
    assertEquals(true, value("requestShortcut"))
    val shortcut = context.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single()
    // The pinned shortcut carries the label and the wifi deep link that WifiHomeActivity also
    // opens.
    assertEquals("Pocket WiFi", shortcut.shortLabel)
    assertEquals("marsmifi://wifi", shortcut.intent!!.dataString)
  }

  @Test
  fun homeScreenJobs() {
    // openHome starts a HOME-category intent.
    assertEquals(true, value("openHome"))
    assertTrue(shadowOf(context).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
    // chooseHome opens home settings from the activity, and after the activity finishes it returns
    // false.
    assertEquals(true, value("chooseHome", true))
    assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(controller.get()).nextStartedActivity.action)
    controller.get().finish()
    assertEquals(false, value("chooseHome", true))
    // The manifest offers the app as home screen.
    val homes = context.packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)
    assertTrue(homes.any { it.activityInfo.name == WifiHomeActivity::class.java.name })
  }
}
