/*
 * Checks an update offer before anything is downloaded. The URL must be a plain HTTPS link to one
 * fixed host, with a path of the form /downloads/mars-device-mifi-X.Y.Z.apk. The hash must be 64
 * lowercase hex characters, the size must lie between 1 and 100 MiB, and the build must be
 * positive.
 */
package com.lanvinia.device

import java.net.URI
import java.net.URISyntaxException

object AppUpdatePolicy {
    const val MAX_BYTES = 100L * 1024L * 1024L

    fun validate(url: String, hash: String, size: Long, build: Long) {
        // A URL that does not parse is refused like any other off-policy URL.
        val parsed = try { URI(url) } catch (_: URISyntaxException) { throw IllegalArgumentException("UPDATE_URL") }
        val path = parsed.rawPath.orEmpty()
        val safe = parsed.scheme == "https" &&
            parsed.host == "updates.vendor.example" &&
            parsed.port == -1 &&
            parsed.rawUserInfo == null &&
            parsed.rawQuery == null &&
            parsed.rawFragment == null &&
            Regex("""/downloads/mars-device-mifi-[0-9]+\.[0-9]+\.[0-9]+\.apk""").matches(path)
        if (!safe) throw IllegalArgumentException("UPDATE_URL")
        if (!Regex("[a-f0-9]{64}").matches(hash)) throw IllegalArgumentException("UPDATE_HASH")
        if (size !in 1..MAX_BYTES) throw IllegalArgumentException("UPDATE_SIZE")
        if (build <= 0) throw IllegalArgumentException("UPDATE_VERSION")
    }

    /**
     * An empty current set never matches, so if the installed app's signers cannot be read, every
     * candidate is refused.
     */
    fun matchesSignatures(
        current: Set<String>,
        candidate: Set<String>
    ): Boolean = current.isNotEmpty() && current == candidate
}
