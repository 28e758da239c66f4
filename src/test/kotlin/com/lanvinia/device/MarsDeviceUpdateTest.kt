/*
 * Drives the MarsDevice update functions against an HTTPS UpdateServer that serves the files in
 * src/test/resources/updates; a server is started before each test and stopped after it.
 * downloadUpdate checks the offered URL, hash, size and versionCode at once and returns in the
 * downloading state. The transfer then continues in the background, and getUpdateStatus is polled
 * until the state leaves downloading, ending as ready or with an error code. installUpdate opens
 * the package installer only after a verified download has reached ready and the app is allowed to
 * request package installs.
 */
package com.lanvinia.device

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.lanvinia.mifi.MainActivity
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.Host
import standin.UpdateServer

@RunWith(RobolectricTestRunner::class)
class MarsDeviceUpdateTest {
  /**
   * Resolved against the working directory so that the server and sha read the same files.
   */
  private val folder = File("src/test/resources/updates").absoluteFile
  private val context = RuntimeEnvironment.getApplication()
  private lateinit var activity: MainActivity
  private lateinit var server: HttpsServer

  @Before
  fun start() {
    activity = Host.start().get()
    server = UpdateServer.start(folder, File("stubs/host/keys"))
  }

  @After
  fun stop() = server.stop(0)

  private fun call(function: String, vararg arguments: Any?) = Host.call(activity, "MarsDevice", function, *arguments)

  /**
   * Every offer points at one downloads path; the policy test changes the scheme, host, port,
   * query and file name of this form.
   */
  private fun url(name: String) = "https://updates.vendor.example/downloads/$name"

  /**
   * Lowercase hex, the only form downloadUpdate accepts, as the uppercase refusal shows.
   */
  private fun sha(name: String) = MessageDigest.getInstance("SHA-256").digest(File(folder, name).readBytes()).joinToString("") { "%02x".format(it) }

  /** Downloads a served file as versionCode 2 and waits for the download to end. */
  private fun download(file: String, hash: String = sha(file), size: Double = File(folder, file).length().toDouble()): Map<*, *> {
    // Size and versionCode are passed as Double, and versionCode 2 is one above the installed 1.
    val started = call("downloadUpdate", url(file), hash, size, 2.0)
    // The started call's message serves as the assertion text, so a refusal shows its code.
    assertEquals(started.message, mapOf("state" to "downloading", "progress" to 0, "error" to ""), started.value)
    // Polls up to 500 times at 20 ms, about ten seconds, before giving up.
    repeat(500) {
      val status = call("getUpdateStatus").value as Map<*, *>
      if (status["state"] != "downloading") return status
      Thread.sleep(20)
    }
    throw AssertionError("download did not end")
  }

  @Test
  fun getUpdateInfoReportsInstalledApp() {
    assertEquals(
      mapOf("packageName" to "com.lanvinia.mifi", "version" to "1.0.0", "versionCode" to 1L, "sdk" to 35, "canInstall" to false),
      call("getUpdateInfo").value,
    )
  }

  @Test
  fun downloadVerifiesThenInstallOpensInstaller() {
    // A matching hash, size, package and signer end as ready with progress 100 and an empty error.
    assertEquals(mapOf("state" to "ready", "progress" to 100, "error" to ""), download("mars-device-mifi-1.0.1.apk"))
    // Without permission to request package installs the call is refused; once the shadow allows
    // it, the installer starts.
    assertEquals("UPDATE_PERMISSION", call("installUpdate").message)
    shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
    assertEquals(true, call("installUpdate").value)
    val installer = shadowOf(context).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, installer.action)
    // The APK is exposed through a content provider URI, and the read-grant flag lets the
    // installer open it.
    assertEquals(Uri.parse("content://com.lanvinia.mifi.mars.update/app_updates/release.apk"), installer.data)
    assertEquals("application/vnd.android.package-archive", installer.type)
    assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
  }

  @Test
  fun openUpdatePermissionOpensUnknownSources() {
    assertEquals(true, call("openUpdatePermission").value)
    val page = shadowOf(context).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, page.action)
    assertEquals("package:com.lanvinia.mifi", page.dataString)
  }

  @Test
  fun offersOffThePolicyAreRefused() {
    val hash = sha("mars-device-mifi-1.0.1.apk")
    val url = url("mars-device-mifi-1.0.1.apk")
    // Refused variants: plain http, another host, an explicit port, a query string, a file name
    // outside the expected pattern, and a space in the name.
    for (bad in listOf(url.replace("https", "http"), url.replace("vendor", "other"), url.replace(".example", ".example:443"), "$url?x=1", url("app.apk"), url.replace("mifi-", "mifi "))) {
      assertEquals(bad, "UPDATE_URL", call("downloadUpdate", bad, hash, 8468.0, 2.0).message)
    }
    // The hash is compared as given, so uppercase hex is refused instead of being normalised.
    assertEquals("UPDATE_HASH", call("downloadUpdate", url, hash.uppercase(), 8468.0, 2.0).message)
    // Zero, one byte over 100 MiB, and a fractional size are all refused.
    for (size in listOf(0.0, 100.0 * 1024 * 1024 + 1, 1.5)) {
      assertEquals("UPDATE_SIZE", call("downloadUpdate", url, hash, size, 2.0).message)
    }
    // versionCode 1 is not above the installed versionCode, so the offer is stale.
    assertEquals("UPDATE_STALE", call("downloadUpdate", url, hash, 8468.0, 1.0).message)
    // Nothing has been downloaded, so there is no package to install.
    assertEquals("UPDATE_PACKAGE", call("installUpdate").message)
  }

  @Test
  fun downloadsThatFailVerification() {
    // Runs a full download and returns only the error field of the final status.
    fun error(file: String, hash: String = sha(file), size: Double = File(folder, file).length().toDouble()) = download(file, hash, size)["error"]
    // 2.0.1 holds another package, 2.0.2 this one signed by another key; both at versionCode 2.
    assertEquals("UPDATE_HASH", error("mars-device-mifi-1.0.1.apk", hash = sha("mars-device-mifi-2.0.2.apk")))
    // A declared size the served file does not have ends with a size error.
    assertEquals("UPDATE_SIZE", error("mars-device-mifi-1.0.1.apk", size = 8469.0))
    // A file the server does not hold ends as a network error.
    assertEquals("UPDATE_NETWORK", error("mars-device-mifi-9.9.9.apk", hash = "0".repeat(64), size = 10.0))
    assertEquals("UPDATE_PACKAGE", error("mars-device-mifi-2.0.1.apk"))
    assertEquals("UPDATE_SIGNATURE", error("mars-device-mifi-2.0.2.apk"))
    // Failed downloads leave nothing installable.
    assertEquals("UPDATE_PACKAGE", call("installUpdate").message)
  }

  @Test
  fun secondDownloadWhileOneRunsIsBusy() {
    // The handler waits on this latch, which keeps the first download in flight while the second
    // offer arrives.
    val release = CountDownLatch(1)
    server.createContext("/downloads/mars-device-mifi-2.0.0.apk") { exchange ->
      release.await()
      // Once released, it answers 404 so the first download can end before the server stops.
      exchange.sendResponseHeaders(404, -1)
      exchange.close()
    }
    val url = url("mars-device-mifi-2.0.0.apk")
    call("downloadUpdate", url, "0".repeat(64), 10.0, 2.0)
    assertEquals("UPDATE_BUSY", call("downloadUpdate", url, "0".repeat(64), 10.0, 2.0).message)
    // Releasing the latch after the check lets the blocked handler finish.
    release.countDown()
  }
}
