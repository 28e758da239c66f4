/*
 * Exercises the MarsDevice module's registration flow under Robolectric by calling it by name
 * through Host.call on a freshly started MainActivity. It covers preparing a device key and
 * record, storing the registration id, and signing enrollment codes and challenges. Helpers turn
 * each call into either its result map or its error message. They also rebuild the prepared public
 * key, so the tests can check signatures with the platform's SHA256withECDSA verifier. The order
 * matters: prepareRegistration must come before storeRegistration, signEnrollment or
 * signChallenge, and a stored registration then blocks enrollment signing.
 */
package com.lanvinia.device

import android.util.Base64
import com.lanvinia.mifi.MainActivity
import java.io.File
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Host

@RunWith(RobolectricTestRunner::class)
class MarsDeviceRegistrationTest {
  /**
   * Replaced before every test by start, so each test works on its own activity and module
   * instance.
   */
  private lateinit var activity: MainActivity

  @Before
  fun start() {
    activity = Host.start().get()
  }

  /**
   * Routes to the module registered as MarsDevice; the returned call carries either a value or an
   * error message.
   */
  private fun call(function: String, vararg arguments: Any?) = Host.call(activity, "MarsDevice", function, *arguments)

  /**
   * Asserts that the message is null before the cast, so a refused call fails with its error code
   * rather than a ClassCastException.
   */
  @Suppress("UNCHECKED_CAST")
  private fun value(function: String, vararg arguments: Any?): Map<String, Any?> {
    val call = call(function, *arguments)
    assertEquals(null, call.message)
    return call.value as Map<String, Any?>
  }

  private fun error(function: String, vararg arguments: Any?) = call(function, *arguments).message

  /**
   * Lowercase SHA-256 hex, two digits per byte; it hashes both the APK file and the encoded public
   * key.
   */
  private fun hex(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  /**
   * Decodes publicKey.value from base64 as X.509 EC key bytes and pairs the key with its hex
   * SHA-256, which is the fingerprint that storeRegistration and the enrollment message expect.
   */
  @Suppress("UNCHECKED_CAST")
  private fun prepare(): Pair<PublicKey, String> {
    val key = Base64.decode((value("prepareRegistration")["publicKey"] as Map<String, Any?>)["value"] as String, Base64.NO_WRAP)
    return KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(key)) to hex(key)
  }

  /**
   * Decodes the signature's value field as standard base64 and checks it over the exact message
   * bytes.
   */
  private fun verifies(key: PublicKey, message: ByteArray, signature: Map<String, Any?>) =
    Signature.getInstance("SHA256withECDSA").run {
      initVerify(key)
      update(message)
      verify(Base64.decode(signature["value"] as String, Base64.NO_WRAP))
    }

  @Test
  @Suppress("UNCHECKED_CAST")
  fun prepareRegistrationMakesOneKeyAndRecord() {
    val first = value("prepareRegistration")
    assertEquals("prepared", first["status"])
    val app = first["app"] as Map<String, Any?>
    assertEquals("com.lanvinia.mifi", app["packageName"])
    assertEquals(1L, app["versionCode"])
    // apkSha256 must equal the hash of the installed file at applicationInfo.sourceDir, read here
    // byte for byte.
    assertEquals(hex(File(activity.applicationInfo.sourceDir).readBytes()), app["apkSha256"])
    assertEquals(35, (first["device"] as Map<String, Any?>)["androidSdkInt"])
    // A second prepare while the record exists is idempotent: it returns the same request id and
    // the same key, not a new one.
    val again = value("prepareRegistration")
    assertEquals(first["clientRequestId"], again["clientRequestId"])
    assertEquals(first["publicKey"], again["publicKey"])
    assertEquals("prepared", value("getRegistrationState")["status"])
  }

  @Test
  fun storeThenSignChallenge() {
    val (key, fingerprint) = prepare()
    // Storing succeeds only when the fingerprint matches the prepared key, and the call echoes the
    // resulting state.
    val state = value("storeRegistration", "device-1", fingerprint)
    assertEquals(mapOf("status" to "provisioned", "registrationId" to "device-1", "publicKeyFingerprint" to fingerprint), state)
    assertEquals(state, value("getRegistrationState"))
    val payload = "challenge-payload-bytes".toByteArray()
    // The challenge travels as URL-safe base64 without padding, and the module signs the decoded
    // bytes, so verification uses payload rather than encoded.
    val encoded = Base64.encodeToString(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    assertTrue(verifies(key, payload, value("signChallenge", "device-1", "challenge-1", encoded)))
  }

  @Test
  fun signEnrollmentBindsCodeToKey() {
    val (key, fingerprint) = prepare()
    val signature = value("signEnrollment", "123456")
    // The enrollment message joins a fixed prefix, the six-digit code and the key fingerprint with
    // colons, so the signature ties the code to this key.
    assertTrue(verifies(key, "mars-mifi-enroll:v1:123456:$fingerprint".toByteArray(), signature))
  }

  @Test
  fun registrationStates() {
    assertEquals("unregistered", value("getRegistrationState")["status"])
    val (_, fingerprint) = prepare()
    value("storeRegistration", "device-1", fingerprint)
    // Removes only the key alias and leaves the stored record, which produces recovery_required;
    // preparing is then refused rather than making a new key.
    KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("mars_device_identity_v1")
    assertEquals("recovery_required", value("getRegistrationState")["status"])
    assertEquals("DEVICE_RECOVERY_REQUIRED", error("prepareRegistration"))
  }

  @Test
  fun corruptRecordReadsAsAbsent() {
    val (_, fingerprint) = prepare()
    // Overwrites the record in noBackupFilesDir with invalid JSON; the key survives, so the state
    // reads as prepared with both ids null.
    File(activity.noBackupFilesDir, "mars-device-registration-v1.json").writeText("{not json")
    assertEquals(mapOf("status" to "prepared", "registrationId" to null, "publicKeyFingerprint" to null), value("getRegistrationState"))
    // Enrollment needs the record, not just the key, so the unreadable file counts as missing
    // preparation.
    assertEquals("DEVICE_PREPARATION_MISSING", error("signEnrollment", "123456"))
    // Preparing again replaces the orphaned key.
    assertNotEquals(fingerprint, prepare().second)
  }

  @Test
  fun refusedInputs() {
    // The code format is checked before any key or record, which is why 12ab fails first.
    assertEquals("INVALID_INSTALLATION_CODE", error("signEnrollment", "12ab"))
    assertEquals("DEVICE_PREPARATION_MISSING", error("signEnrollment", "123456"))
    // Before any preparation, a well-formed 64-character fingerprint is still refused because no
    // key exists.
    assertEquals("DEVICE_KEY_MISSING", error("storeRegistration", "device-1", "0".repeat(64)))
    val (_, fingerprint) = prepare()
    // After preparing, the registration id and fingerprint formats are checked, and then the
    // fingerprint must match the key.
    assertEquals("INVALID_REGISTRATION_ID", error("storeRegistration", "device 1", fingerprint))
    assertEquals("INVALID_PUBLIC_KEY_FINGERPRINT", error("storeRegistration", "device-1", "short"))
    assertEquals("DEVICE_KEY_MISMATCH", error("storeRegistration", "device-1", "0".repeat(64)))
    value("storeRegistration", "device-1", fingerprint)
    // Once stored, the device counts as bound: enrollment is refused, and any other registration
    // id is refused by both storeRegistration and signChallenge.
    assertEquals("DEVICE_ALREADY_BOUND", error("signEnrollment", "123456"))
    assertEquals("REGISTRATION_ID_MISMATCH", error("storeRegistration", "device-2", fingerprint))
    assertEquals("REGISTRATION_ID_MISMATCH", error("signChallenge", "device-2", "challenge-1", "A".repeat(16)))
    assertEquals("INVALID_CHALLENGE_ID", error("signChallenge", "device-1", "challenge 1", "A".repeat(16)))
    // Payloads of 15 or 5464 characters are refused, as is one made of +, / and =, which lie
    // outside the URL-safe alphabet.
    assertEquals("INVALID_CHALLENGE_PAYLOAD", error("signChallenge", "device-1", "challenge-1", "A".repeat(15)))
    assertEquals("INVALID_CHALLENGE_PAYLOAD", error("signChallenge", "device-1", "challenge-1", "A+/=".repeat(4)))
    assertEquals("INVALID_CHALLENGE_PAYLOAD", error("signChallenge", "device-1", "challenge-1", "A".repeat(5464)))
  }
}
