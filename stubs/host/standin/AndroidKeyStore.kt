/*
 * Stand-in for the phone's AndroidKeyStore, which Robolectric lacks: a JCA provider of that name.
 * Its EC KeyPairGenerator and AES KeyGenerator take a KeyGenParameterSpec and keep the new key
 * under the spec's alias for the life of the process, as the phone keeps it; its KeyStore loads,
 * finds, returns and deletes them. The host installs it; the app's code never does.
 */
package standin

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.CertificateEncodingException
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "Stand-in for the phone's AndroidKeyStore") {
  /** A KeyPair or a SecretKey per alias. */
  private val stored = ConcurrentHashMap<String, Any>()

  init {
    putService(service("KeyStore", "AndroidKeyStore") { Store() })
    putService(service("KeyPairGenerator", "EC") { PairGenerator() })
    putService(service("KeyGenerator", "AES") { SecretGenerator() })
  }

  /** Installs the provider with an empty store, as on a phone where the app was just installed. */
  fun install() {
    stored.clear()
    // A provider left by another Robolectric sandbox holds that sandbox's classes.
    Security.removeProvider(name)
    Security.addProvider(this)
  }

  private fun service(type: String, algorithm: String, create: () -> Any) =
    object : Service(this, type, algorithm, AndroidKeyStore::class.java.name, null, null) {
      override fun newInstance(constructorParameter: Any?) = create()
    }

  private class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}

    override fun engineContainsAlias(alias: String) = stored.containsKey(alias)

    override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val entry = stored[alias]) {
      is KeyPair -> entry.private
      else -> entry as Key?
    }

    override fun engineGetCertificate(alias: String): Certificate? =
      (stored[alias] as? KeyPair)?.let { PublicKeyCertificate(it.public) }

    override fun engineDeleteEntry(alias: String) {
      stored.remove(alias)
    }

    override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }

    override fun engineGetCreationDate(alias: String): Date? = null

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException("keys are made by the generators")

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException("keys are made by the generators")

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
      throw UnsupportedOperationException("keys are made by the generators")

    override fun engineAliases() = Collections.enumeration(stored.keys)

    override fun engineSize() = stored.size

    override fun engineIsKeyEntry(alias: String) = stored.containsKey(alias)

    override fun engineIsCertificateEntry(alias: String) = false

    override fun engineGetCertificateAlias(cert: Certificate): String? = null

    override fun engineStore(stream: OutputStream?, password: CharArray?) =
      throw UnsupportedOperationException("the store lives in the process")
  }

  /** Carries the public key of a pair; the phone wraps it in a self-signed certificate. */
  private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
    override fun getPublicKey() = key

    override fun getEncoded() = throw CertificateEncodingException("no encoding in the stand-in")

    override fun verify(key: PublicKey) = throw UnsupportedOperationException()

    override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()

    override fun toString() = "certificate for $key"
  }

  private class PairGenerator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
    }

    override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("takes a KeyGenParameterSpec")

    override fun generateKeyPair(): KeyPair {
      val spec = requireNotNull(spec) { "takes a KeyGenParameterSpec" }
      val pair = KeyPairGenerator.getInstance("EC")
        .apply { initialize(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1")) }
        .generateKeyPair()
      stored[spec.keystoreAlias] = pair
      return pair
    }
  }

  private class SecretGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
    }

    override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("takes a KeyGenParameterSpec")

    override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("takes a KeyGenParameterSpec")

    override fun engineGenerateKey(): SecretKey {
      val spec = requireNotNull(spec) { "takes a KeyGenParameterSpec" }
      // The phone's default AES key is 128 bits.
      val key = KeyGenerator.getInstance("AES").apply { init(spec.keySize.takeIf { it > 0 } ?: 128) }.generateKey()
      stored[spec.keystoreAlias] = key
      return key
    }
  }
}
