/*
 * Exposes an Expo module named MarsDevice that forwards app update calls to AppUpdater and manages
 * a device identity made of an EC P-256 signing key in Android Keystore and a JSON registration
 * record in no-backup storage. Registration runs in this order: prepareRegistration creates the
 * key and a record holding a clientRequestId, storeRegistration checks the key fingerprint and
 * saves the registrationId, and signChallenge then signs payloads for that id. signEnrollment
 * signs an installation code only while no registrationId is stored. All registration calls share
 * one lock, so key and record are read and changed together.
 */
package com.lanvinia.device

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import android.util.Base64
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileInputStream
import java.security.Key
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import org.json.JSONObject

class MarsDeviceModule : Module() {
  /**
   * Created lazily on the first update call, from the application context.
   */
  private val updater by lazy { AppUpdater(context.applicationContext) }
  /**
   * Guards only the registration functions. The update functions and newRequestId run without it.
   */
  private val lock = Any()

  /**
   * Throws if the React context is gone, so every keystore, file or package call below fails at
   * that point.
   */
  private val context: Context
    get() = requireNotNull(appContext.reactContext)

  /**
   * Builds a new AtomicFile on every access. The no-backup directory keeps the record out of
   * backups, so a restored install starts without it.
   */
  private val recordFile: AtomicFile
    get() = AtomicFile(File(context.noBackupFilesDir, RECORD_FILE))

  override fun definition() = ModuleDefinition {
    Name("MarsDevice")

    AsyncFunction("getUpdateInfo") {
      updater.info()
    }

    AsyncFunction("getUpdateStatus") {
      updater.status()
    }

    AsyncFunction("downloadUpdate") { url: String, sha256: String, size: Double, versionCode: Double ->
      updater.download(url, sha256, size, versionCode)
    }

    AsyncFunction("openUpdatePermission") {
      updater.openPermission()
    }

    AsyncFunction("installUpdate") {
      updater.install()
    }

    AsyncFunction("newRequestId") {
      UUID.randomUUID().toString()
    }

    AsyncFunction("getRegistrationState") {
      // Serialized because each registration function checks key presence and the record before it
      // may write one of them.
      synchronized(lock) { registrationState() }
    }

    AsyncFunction("prepareRegistration") {
      synchronized(lock) { prepareRegistration() }
    }

    AsyncFunction("storeRegistration") { registrationId: String, fingerprint: String ->
      synchronized(lock) { storeRegistration(registrationId, fingerprint) }
    }

    AsyncFunction("signEnrollment") { code: String ->
      synchronized(lock) { enrollmentCheck(code) }
    }

    AsyncFunction("signChallenge") { registrationId: String, challengeId: String, payload: String ->
      synchronized(lock) { signChallenge(registrationId, challengeId, payload) }
    }
  }

  private fun enrollmentCheck(code: String): Map<String, String> {
    // Accepts exactly six ASCII digits, for example 042917.
    if (!Regex("^[0-9]{6}$").matches(code)) throw IllegalArgumentException("INVALID_INSTALLATION_CODE")
    val record = readRecord() ?: throw IllegalStateException("DEVICE_PREPARATION_MISSING")
    // Enrollment is signed only before binding; after storeRegistration saves an id, this always
    // fails.
    if (record.optString("registrationId").isNotBlank()) throw IllegalArgumentException("DEVICE_ALREADY_BOUND")
    val certificate = requireNotNull(keyStore().getCertificate(KEY_ALIAS))
    // Lowercase hex of SHA-256 over the SPKI DER public key, 64 characters, computed the same way
    // as in storeRegistration.
    val fingerprint = MessageDigest.getInstance("SHA-256")
      .digest(certificate.publicKey.encoded)
      .joinToString("") { "%02x".format(it) }
    // The signed message binds the installation code to the device key fingerprint.
    val signature = Signature.getInstance("SHA256withECDSA").apply {
      initSign(keyStore().getKey(KEY_ALIAS, null) as PrivateKey)
      update("mars-mifi-enroll:v1:$code:$fingerprint".toByteArray(Charsets.UTF_8))
    }.sign()
    return mapOf("value" to Base64.encodeToString(signature, Base64.NO_WRAP))
  }

  private fun registrationState(): Map<String, Any?> {
    val record = readRecord()
    val hasKey = keyStore().containsAlias(KEY_ALIAS)
    val registrationId = record?.optString("registrationId")?.takeIf { it.isNotBlank() }
    // Record id with key gives provisioned; id without key means the key was lost, so
    // recovery_required; key alone gives prepared; a record with no id and no key is still
    // unregistered.
    val status = when {
      registrationId != null && hasKey -> "provisioned"
      registrationId != null -> "recovery_required"
      hasKey -> "prepared"
      else -> "unregistered"
    }
    return mapOf(
      "status" to status,
      "registrationId" to registrationId,
      "publicKeyFingerprint" to record?.optString("publicKeyFingerprint")?.takeIf { it.isNotBlank() },
    )
  }

  private fun prepareRegistration(): Map<String, Any?> {
    val record = readRecord()
    val registrationId = record?.optString("registrationId")?.takeIf { it.isNotBlank() }
    // A lambda, so each check queries the keystore again after the deletion or generation below.
    val keyExists = { keyStore().containsAlias(KEY_ALIAS) }

    // A bound id whose key is gone cannot be re-prepared, because a new key would not match the
    // stored registration.
    if (registrationId != null && !keyExists()) {
      throw IllegalStateException("DEVICE_RECOVERY_REQUIRED")
    }
    // A key without a readable record is dropped, so the fresh clientRequestId is paired with a
    // fresh key. readRecord also returns null for corrupt JSON.
    if (record == null && keyExists()) {
      keyStore().deleteEntry(KEY_ALIAS)
    }
    if (!keyExists()) generateKey()

    val key = requireNotNull(keyStore().getKey(KEY_ALIAS, null))
    val certificate = requireNotNull(keyStore().getCertificate(KEY_ALIAS))
    val subjectPublicKeyInfo = certificate.publicKey.encoded
    // Reused across calls, so repeated preparation reports the same request id. A UUID is made
    // only when the record lacks one.
    val clientRequestId = record?.optString("clientRequestId")?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()

    // Writes only when there is no record or its clientRequestId was blank. The new object carries
    // just clientRequestId and registrationId.
    if (record == null || record.optString("clientRequestId") != clientRequestId) {
      writeRecord(
        JSONObject().apply {
          put("clientRequestId", clientRequestId)
          if (registrationId != null) put("registrationId", registrationId)
        },
      )
    }

    // API 33 added the PackageInfoFlags overload; older versions use the int flags form.
    val packageInfo = if (Build.VERSION.SDK_INT >= 33) {
      context.packageManager.getPackageInfo(
        context.packageName,
        PackageManager.PackageInfoFlags.of(0L),
      )
    } else {
      @Suppress("DEPRECATION")
      context.packageManager.getPackageInfo(context.packageName, 0)
    }
    // longVersionCode exists from API 28; earlier builds only have the int versionCode.
    val versionCode = if (Build.VERSION.SDK_INT >= 28) {
      packageInfo.longVersionCode
    } else {
      @Suppress("DEPRECATION")
      packageInfo.versionCode.toLong()
    }

    // The key is guaranteed to exist at this point, so status is only prepared or provisioned.
    return mapOf(
      "status" to if (registrationId == null) "prepared" else "provisioned",
      "registrationId" to registrationId,
      "clientRequestId" to clientRequestId,
      "publicKey" to mapOf(
        "format" to "SPKI_DER_BASE64",
        "algorithm" to "EC_P256",
        "value" to Base64.encodeToString(subjectPublicKeyInfo, Base64.NO_WRAP),
        "securityLevel" to securityLevel(key),
      ),
      "app" to mapOf(
        "packageName" to context.packageName,
        "versionName" to (packageInfo.versionName ?: ""),
        "versionCode" to versionCode,
        "apkSha256" to sha256File(context.applicationInfo.sourceDir),
      ),
      "device" to mapOf(
        "manufacturer" to Build.MANUFACTURER,
        "model" to Build.MODEL,
        "androidSdkInt" to Build.VERSION.SDK_INT,
      ),
    )
  }

  private fun storeRegistration(registrationId: String, publicKeyFingerprint: String): Map<String, Any?> {
    // 1 to 128 characters of letters, digits, underscore or hyphen.
    if (!Regex("^[A-Za-z0-9_-]{1,128}$").matches(registrationId)) throw IllegalArgumentException("INVALID_REGISTRATION_ID")
    // Only a shape check; the real test is the equality with the computed fingerprint below.
    if (!Regex("^[A-Za-z0-9+/_:=.\\-]{8,256}$").matches(publicKeyFingerprint)) throw IllegalArgumentException("INVALID_PUBLIC_KEY_FINGERPRINT")
    if (!keyStore().containsAlias(KEY_ALIAS)) throw IllegalArgumentException("DEVICE_KEY_MISSING")

    val currentFingerprint = MessageDigest.getInstance("SHA-256")
      .digest(requireNotNull(keyStore().getCertificate(KEY_ALIAS)).publicKey.encoded)
      .joinToString("") { "%02x".format(it) }
    // Must be the exact lowercase hex form, so an uppercase copy of the same digest is rejected.
    if (publicKeyFingerprint != currentFingerprint) throw IllegalArgumentException("DEVICE_KEY_MISMATCH")

    val record = readRecord() ?: throw IllegalStateException("DEVICE_PREPARATION_MISSING")
    val existingId = record.optString("registrationId").takeIf { it.isNotBlank() }
    // Storing the same id again succeeds, which lets a retry repeat the call; a different id is
    // refused.
    if (existingId != null && existingId != registrationId) throw IllegalArgumentException("REGISTRATION_ID_MISMATCH")
    record.put("registrationId", registrationId)
    record.put("publicKeyFingerprint", publicKeyFingerprint)
    writeRecord(record)
    return registrationState()
  }

  private fun signChallenge(registrationId: String, challengeId: String, signaturePayload: String): Map<String, String> {
    if (!Regex("^[A-Za-z0-9_-]{1,128}$").matches(registrationId)) throw IllegalArgumentException("INVALID_REGISTRATION_ID")
    if (!Regex("^[A-Za-z0-9_-]{1,128}$").matches(challengeId)) throw IllegalArgumentException("INVALID_CHALLENGE_ID")
    // Base64url text without padding, 16 to 8192 characters; 16 characters decode to 12 bytes.
    if (signaturePayload.length !in 16..8192 || !Regex("^[A-Za-z0-9_-]+$").matches(signaturePayload)) {
      throw IllegalArgumentException("INVALID_CHALLENGE_PAYLOAD")
    }
    val record = readRecord() ?: throw IllegalStateException("DEVICE_NOT_REGISTERED")
    if (record.optString("registrationId") != registrationId) throw IllegalArgumentException("REGISTRATION_ID_MISMATCH")

    val payload = try {
      // Android Base64.decode throws IllegalArgumentException on bad input; that error is mapped
      // to the same code.
      Base64.decode(signaturePayload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    } catch (_: IllegalArgumentException) {
      throw IllegalArgumentException("INVALID_CHALLENGE_PAYLOAD")
    }
    // The byte limit is tighter than the text limit: 5462 characters decode to 4096 bytes, 5463 to
    // 4097.
    if (payload.isEmpty() || payload.size > MAX_CHALLENGE_BYTES) throw IllegalArgumentException("INVALID_CHALLENGE_PAYLOAD")

    // A bound record whose key has vanished reports recovery instead of a cast failure.
    val privateKey = keyStore().getKey(KEY_ALIAS, null) as PrivateKey? ?: throw IllegalStateException("DEVICE_RECOVERY_REQUIRED")
    // Hashes the decoded bytes with SHA-256 and returns a DER-encoded ECDSA signature.
    val signature = Signature.getInstance("SHA256withECDSA").apply {
      initSign(privateKey)
      update(payload)
    }.sign()
    return mapOf(
      "format" to "ASN1_DER_BASE64",
      "algorithm" to "ECDSA_P256_SHA256",
      "value" to Base64.encodeToString(signature, Base64.NO_WRAP),
    )
  }

  private fun generateKey() {
    val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
    // Signing needs no user authentication. SHA-256 is the only allowed digest, which matches the
    // SHA256withECDSA calls.
    generator.initialize(
      KeyGenParameterSpec.Builder(
        KEY_ALIAS,
        KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
      ).setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
        .setDigests(KeyProperties.DIGEST_SHA256)
        .setUserAuthenticationRequired(false)
        .build(),
    )
    generator.generateKeyPair()
  }

  /**
   * Each call loads a fresh keystore view; load(null) is required before any entry can be read.
   */
  private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

  /**
   * Reports where the key lives. On API 31 and later it reads the exact level. Earlier versions
   * only say hardware or not, so StrongBox shows as tee. Any lookup error gives unknown.
   */
  private fun securityLevel(key: Key): String {
    return try {
      val info = KeyFactory.getInstance(key.algorithm, "AndroidKeyStore")
        .getKeySpec(key, KeyInfo::class.java)
      if (Build.VERSION.SDK_INT >= 31) {
        when (info.securityLevel) {
          KeyProperties.SECURITY_LEVEL_STRONGBOX -> "strongbox"
          KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> "tee"
          KeyProperties.SECURITY_LEVEL_SOFTWARE -> "software"
          else -> "unknown"
        }
      } else {
        @Suppress("DEPRECATION")
        if (info.isInsideSecureHardware) "tee" else "software"
      }
    } catch (_: Exception) {
      "unknown"
    }
  }

  private fun sha256File(path: String) =
    MessageDigest.getInstance("SHA-256").run {
      // Streams the installed APK in 128 KiB chunks so the file is never held whole in memory. A
      // negative read ends the loop, and zero-length reads are skipped.
      FileInputStream(path).use { stream ->
        val buffer = ByteArray(128 * 1024)
        while (true) {
          val read = stream.read(buffer)
          if (read < 0) break
          if (read > 0) update(buffer, 0, read)
        }
      }
      digest().joinToString("") { "%02x".format(it) }
    }

  private fun readRecord(): JSONObject? {
    val file = recordFile
    // A missing file and unparsable content both return null, and callers treat both as not
    // prepared.
    if (!file.baseFile.exists()) return null
    return try {
      JSONObject(String(file.readFully(), Charsets.UTF_8))
    } catch (_: Exception) {
      null
    }
  }

  private fun writeRecord(record: JSONObject) {
    val file = recordFile
    // AtomicFile writes to a temporary file that finishWrite moves over the old one. failWrite
    // discards the partial data, so the previous record survives, and the error is rethrown.
    val stream = file.startWrite()
    try {
      stream.write(record.toString().toByteArray(Charsets.UTF_8))
      file.finishWrite(stream)
    } catch (error: Exception) {
      file.failWrite(stream)
      throw error
    }
  }

  companion object {
    /**
     * Renaming this alias or the file name would leave existing keys and records unreachable, and
     * devices would show as unregistered.
     */
    private const val KEY_ALIAS = "mars_device_identity_v1"
    private const val RECORD_FILE = "mars-device-registration-v1.json"
    private const val MAX_CHALLENGE_BYTES = 4096
  }
}
