/*
 * Keeps per-id install records as JSON in private shared preferences, encrypting each with an
 * AES-GCM key held in the Android keystore. write serializes and encrypts a record under its id,
 * and read reverses that. mark reads a record, sets its outcome and writes it back, so a record
 * must be written before it can be marked.
 */
package com.lanvinia.esim

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class InstallVault(private val context: Context) {
  private val preferences =
    context.getSharedPreferences("mars_esim_install", Context.MODE_PRIVATE)

  // Reuses the AES key kept in the Android keystore, creating it on first use.
  private fun key(): SecretKey {
    // load(null) must run before the AndroidKeyStore can be queried.
    val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
    val generator =
      KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    generator.init(
      KeyGenParameterSpec.Builder(
        alias,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build(),
    )
    return generator.generateKey()
  }

  // Entries are stored as "<base64 iv>:<base64 ciphertext>".
  @Synchronized
  fun read(id: String): JSONObject? {
    // An id that was never written yields null rather than an error.
    val encoded = preferences.getString(id, null) ?: return null
    val parts = encoded.split(":")
    val cipher = Cipher.getInstance(transform)
    cipher.init(
      Cipher.DECRYPT_MODE,
      key(),
      GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)),
    )
    // doFinal fails if the tag does not verify, so an altered entry throws instead of returning
    // data.
    return JSONObject(String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), Charsets.UTF_8))
  }

  @Synchronized
  fun write(id: String, data: JSONObject) {
    val cipher = Cipher.getInstance(transform)
    // No IV is supplied, so the cipher generates a fresh one for each write, which is read back
    // through cipher.iv.
    cipher.init(Cipher.ENCRYPT_MODE, key())
    val nonce = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
    val encrypted = Base64.encodeToString(
      cipher.doFinal(data.toString().toByteArray(Charsets.UTF_8)),
      Base64.NO_WRAP,
    )
    // commit writes synchronously and returns false on failure, and that failure is turned into an
    // exception.
    if (!preferences.edit().putString(id, "$nonce:$encrypted").commit()) {
      throw IllegalStateException("无法保存安装信息")
    }
  }

  fun mark(id: String, status: String) {
    val data = read(id) ?: throw IllegalStateException("安装信息尚未保存")
    data.put("outcome", status)
    // Terminal statuses clear the linkPending flag, while any other status keeps it.
    if (status in listOf("ready", "installed", "failed")) {
      data.remove("linkPending")
    }
    write(id, data)
  }

  private companion object {
    const val alias = "mars_esim_install"
    const val transform = "AES/GCM/NoPadding"
  }
}
