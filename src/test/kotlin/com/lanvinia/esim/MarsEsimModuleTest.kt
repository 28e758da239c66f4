/*
 * Tests the MarsEsim module through Host.call, with the platform eUICC enabled through its shadow
 * before each test. An activation code is first cached per profile id. Later calls, such as
 * copying, links, QR save and share, install and confirm, look that code up by id. installEsim
 * stays unsettled until DeviceEuiccManager.answer delivers a result and the main looper runs, or
 * until the looper clock passes its wait. The per-profile outcome that getInstallInfo reports
 * moves from ready to installing and then installed, or back to ready after resetAttempt.
 */
package com.lanvinia.esim

import android.Manifest
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.euicc.EuiccManager
import com.lanvinia.mifi.MainActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.DeviceEuiccManager
import standin.Host

@RunWith(RobolectricTestRunner::class)
class MarsEsimModuleTest {
  /**
   * A three-field code: a version marker, an address and a matching id, separated by dollar signs
   * that are escaped from Kotlin templates.
   */
  private val code = "LPA:1\$smdp.example.com\$MATCH-1"
  private val context = RuntimeEnvironment.getApplication()
  private lateinit var activity: MainActivity

  @Before
  fun start() {
    activity = Host.start().get()
    shadowOf(context.getSystemService(EuiccManager::class.java)).setIsEnabled(true)
  }

  private fun call(function: String, vararg arguments: Any?) = Host.call(activity, "MarsEsim", function, *arguments)

  /**
   * Asserts that there is no error message before returning the value, so unexpected refusals fail
   * here.
   */
  private fun value(function: String, vararg arguments: Any?): Any? = call(function, *arguments).also { assertEquals(null, it.message) }.value

  private fun outcome(id: String = "profile-1") = (value("getInstallInfo", id) as Map<*, *>)["outcome"]

  /**
   * Caches the code, then starts an install that must still be pending, and returns the pending
   * call for the test to settle.
   */
  private fun installing(id: String = "profile-1"): Host.Call {
    value("cacheActivation", id, code)
    return call("installEsim", id, code).also { assertFalse(it.settled) }
  }

  /**
   * Delivers a result code and detail, then idles the main looper so the module's callback settles
   * the pending call.
   */
  private fun answer(resultCode: Int, detail: Int = 0) {
    DeviceEuiccManager.answer(context, resultCode, detail)
    ShadowLooper.idleMainLooper()
  }

  private fun result(success: Boolean, error: String?, outcome: String) = mapOf("success" to success, "error" to error, "outcome" to outcome)

  @Test
  fun isSupportedFollowsTheEuicc() {
    assertEquals(true, value("isSupported"))
    shadowOf(context.getSystemService(EuiccManager::class.java)).setIsEnabled(false)
    assertEquals(false, value("isSupported"))
  }

  @Test
  fun cacheActivationKeepsOneCodePerProfile() {
    assertEquals(null, value("getInstallInfo", "profile-1"))
    // Caching returns true, and the first read shows outcome ready with no link pending.
    assertEquals(true, value("cacheActivation", "profile-1", code))
    assertEquals(mapOf("activationCode" to code, "outcome" to "ready", "linkPending" to false), value("getInstallInfo", "profile-1"))
    // Encrypted at rest.
    assertFalse(context.getSharedPreferences("mars_esim_install", 0).getString("profile-1", null)!!.contains("smdp"))
    // Caching the same code again is accepted, but a different code for that id is refused with a
    // message and the first code stays.
    assertEquals(true, value("cacheActivation", "profile-1", code))
    assertEquals("安装信息发生变化，请联系店铺", call("cacheActivation", "profile-1", "$code-2").message)
    // An id containing a slash is refused, and a code with only two fields fails with an error
    // code.
    assertEquals("安装标识无效", call("cacheActivation", "profile/1", code).message)
    assertTrue(call("cacheActivation", "profile-2", "LPA:1\$only-two").code != null)
  }

  @Test
  fun copyInstallInfoFillsClipboard() {
    value("cacheActivation", "profile-1", code)
    val clipboard = context.getSystemService(ClipboardManager::class.java)
    // address and matchingId are the second and third dollar-separated fields of the cached code.
    for ((type, expected) in listOf("activationCode" to code, "address" to "smdp.example.com", "matchingId" to "MATCH-1")) {
      assertEquals(true, value("copyInstallInfo", "profile-1", type))
      assertEquals(expected, clipboard.primaryClip!!.getItemAt(0).text)
    }
    // Only the three listed types are accepted.
    assertEquals("信息类型无效", call("copyInstallInfo", "profile-1", "iccid").message)
  }

  @Test
  fun openInstallLinkOpensFirstInstalledBrowserOnce() {
    value("cacheActivation", "profile-1", code)
    // With no app that can browse https, the result is unavailable rather than an error.
    assertEquals(mapOf("status" to "unavailable"), value("openInstallLink", "profile-1"))
    val browser = ComponentName("com.android.chrome", "com.android.chrome.Main")
    // Registers an activity that handles VIEW https with BROWSABLE and DEFAULT, so it resolves as
    // a browser.
    shadowOf(context.packageManager).addActivityIfNotPresent(browser)
    shadowOf(context.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
      addCategory(Intent.CATEGORY_BROWSABLE)
      addCategory(Intent.CATEGORY_DEFAULT)
      addDataScheme("https")
    })
    assertEquals(mapOf("status" to "opened", "target" to "browser"), value("openInstallLink", "profile-1"))
    val opened = shadowOf(activity).nextStartedActivity
    // The intent is sent to the found package explicitly and carries systemInstallLink of the
    // cached code.
    assertEquals("com.android.chrome", opened.`package`)
    assertEquals(systemInstallLink(code), opened.dataString)
    // The open marks a link as pending, and a second open while it is pending returns busy.
    assertEquals(true, (value("getInstallInfo", "profile-1") as Map<*, *>)["linkPending"])
    assertEquals(mapOf("status" to "busy"), value("openInstallLink", "profile-1"))
    // An id with no cached code fails with an error code instead of a status.
    assertEquals("ESIM_LINK_OPEN", call("openInstallLink", "unknown").code)
  }

  @Test
  fun saveQrWritesToPictures() {
    value("cacheActivation", "profile-1", code)
    // 441 bits, which is 21 times 21: 220 pairs of 01 plus a final 1.
    val bits = "01".repeat(220) + "1"
    assertEquals(true, value("saveQr", "profile-1", 21, bits))
    // Exactly one MediaStore insert, into external images under Pictures/Mars.
    val saved = shadowOf(context.contentResolver).insertStatements.single()
    assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.uri)
    assertEquals("Pictures/Mars", saved.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
    // Size 20 is refused even with 400 bits, which would fill a 20 by 20 grid; any character other
    // than 0 or 1 is also refused.
    assertTrue(call("saveQr", "profile-1", 20, bits.take(400)).code != null)
    assertTrue(call("saveQr", "profile-1", 21, bits.replace('1', '2')).code != null)
  }

  @Test
  fun shareQrOpensChooserOnProviderUri() {
    value("cacheActivation", "profile-1", code)
    assertEquals(true, value("shareQr", "profile-1", 21, "1".repeat(441)))
    val chooser = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    // The chooser wraps the share intent, whose EXTRA_STREAM is a provider URI for a file written
    // to cacheDir/esim-share.
    @Suppress("DEPRECATION")
    val uri = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))!!
    assertEquals("com.lanvinia.mifi.mars.esim.qr", uri.authority)
    assertEquals(1, File(context.cacheDir, "esim-share").list()!!.size)
    // An unknown profile id fails with an error code.
    assertEquals("ESIM_QR_SHARE", call("shareQr", "unknown", 21, "1".repeat(441)).code)
  }

  @Test
  fun openSystemInstallerFallsBackToWirelessSettings() {
    // Robolectric does not check activities by default, so the first start succeeds with the
    // manage-subscriptions action.
    assertEquals(true, value("openSystemInstaller"))
    assertEquals("android.telephony.euicc.action.MANAGE_EMBEDDED_SUBSCRIPTIONS", shadowOf(activity).nextStartedActivity.action)
    // From here an intent that cannot be resolved fails to start, so the module falls back to
    // wireless settings, which is registered below.
    shadowOf(context).checkActivities(true)
    shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName("com.android.settings", "Wireless"))
    shadowOf(context.packageManager).addIntentFilterForActivity(
      ComponentName("com.android.settings", "Wireless"),
      IntentFilter(Settings.ACTION_WIRELESS_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) },
    )
    assertEquals(true, value("openSystemInstaller"))
    assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
  }

  @Test
  fun installEsimSettledByEuiccResult() {
    val install = installing()
    // Starting the install issues exactly one download request carrying the cached code.
    assertEquals(listOf("download $code"), DeviceEuiccManager.requests)
    assertEquals("installing", outcome())
    // A second install for the profile while one is pending returns a busy result, not an error.
    assertEquals(result(false, "已有系统安装进行中，请等待完成", "busy"), value("installEsim", "profile-1", code))
    answer(EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_OK)
    assertEquals(result(true, null, "installed"), install.value)
    // resetAttempt returns false after a successful install.
    assertEquals(false, value("resetAttempt", "profile-1"))
    // Asking again after success returns the installed result at once.
    assertEquals(result(true, null, "installed"), value("installEsim", "profile-1", code))
    // A code other than the cached one is refused.
    assertEquals(result(false, "", "unknown"), value("installEsim", "profile-1", "LPA:1\$other.example.com\$X"))
  }

  @Test
  fun installEsimFailures() {
    val resolvable = installing()
    // A first resolvable error makes the module issue a resolve request; a second settles the
    // install as failed.
    answer(EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_RESOLVABLE_ERROR)
    assertEquals("resolve", DeviceEuiccManager.requests.last())
    answer(EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_RESOLVABLE_ERROR)
    assertEquals(result(false, "系统确认尚未完成，可从系统添加入口继续", "failed"), resolvable.value)
    // After the failure, resetAttempt returns true and the outcome goes back to ready, so the next
    // install can start.
    assertEquals(true, value("resetAttempt", "profile-1"))
    assertEquals("ready", outcome())

    // Called directly because the code is still cached.
    val failed = call("installEsim", "profile-1", code)
    // A plain error puts the result code 2 and the detail 7 into the message.
    answer(EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_ERROR, 7)
    assertEquals(result(false, "系统未完成安装（结果 2，详情 7）。请使用系统添加，或联系店铺核对。", "failed"), failed.value)

    val silent = installing("profile-2")
    // With no answer, moving the looper clock 180 seconds settles the install as unknown with an
    // empty error.
    ShadowLooper.idleMainLooper(180, java.util.concurrent.TimeUnit.SECONDS)
    assertEquals(result(false, "", "unknown"), silent.value)
  }

  @Test
  fun confirmInstalledNeedsPermissionAndActiveEmbeddedProfile() {
    value("cacheActivation", "profile-1", code)
    val iccid = "8986001234567890123"
    // The only active subscription is embedded and has the same ICCID that is passed to
    // confirmInstalled.
    shadowOf(context.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
      SubscriptionInfo.Builder().setId(1).setIccId(iccid).setEmbedded(true).build(),
    )
    // Without READ_PHONE_STATE the confirmation is false even though the profile is active.
    assertEquals(false, value("confirmInstalled", "profile-1", iccid))
    shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE)
    // With the permission, only an exact ICCID match confirms, and it sets the outcome to
    // installed.
    assertEquals(false, value("confirmInstalled", "profile-1", "8986000000000000000"))
    assertEquals(true, value("confirmInstalled", "profile-1", iccid))
    assertEquals("installed", outcome())
  }

  @Test
  fun systemInstallLinkRules() {
    // The whole code, port included, is percent-encoded into the carddata query parameter.
    assertEquals(
      "https://esimsetup.android.com/esim_qrcode_provisioning?carddata=LPA%3A1%24smdp.example.com%3A443%24MATCH-1",
      systemInstallLink("LPA:1\$smdp.example.com:443\$MATCH-1"),
    )
    // Accepted: an empty matching id followed by a dotted fourth field and a final 1.
    systemInstallLink("LPA:1\$smdp.example.com\$\$1.2.3\$1")
    // Refused: version 2, a missing matching id, an underscore in the address, empty trailing
    // fields, a non-dotted fourth field, a fifth field of 2, and a space in the matching id.
    for (refused in listOf("LPA:2\$a.com\$X", "LPA:1\$a.com", "LPA:1\$a_b.com\$X", "LPA:1\$a.com\$\$", "LPA:1\$a.com\$X\$abc", "LPA:1\$a.com\$X\$\$2", "LPA:1\$a.com\$X Y")) {
      assertThrows(refused, IllegalArgumentException::class.java) { systemInstallLink(refused) }
    }
  }
}
