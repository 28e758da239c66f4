/*
 * Downloads a newer APK of this same app, verifies it and hands it to the system installer.
 * download checks the request through AppUpdatePolicy, then a background thread streams the file
 * into release.part. The thread checks size, hash, build, package, signers and minSdk, then
 * renames the file to release.apk. state, progress, error and prepared are shared with that thread
 * under lock and read through status. install must follow a download that reached "ready".
 */
package com.lanvinia.device

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

class AppUpdater(private val context: Context) {
    /**
     * Holds the expected values from the request together with the file they describe. The file is
     * release.part while it is checked and release.apk once it is prepared.
     */
    private data class Candidate(val file: File, val hash: String, val size: Long, val build: Long)

    private val lock = Any()
    /**
     * Takes the values idle, downloading, ready or error. Only downloading blocks a new download.
     */
    private var state = "idle"
    private var progress = 0
    private var error = ""
    /**
     * Set only after a download passes verify and is renamed. install reads it, and each new
     * download clears it.
     */
    private var prepared: Candidate? = null
    /**
     * The directory sits under the cache directory and is recomputed on every access.
     */
    private val directory: File get() = File(context.cacheDir, "app-updates")

    /**
     * Reads the installed package with its signer data, using the newer flag from API 28 and the
     * deprecated one below it.
     */
    private fun installed(): PackageInfo = context.packageManager.getPackageInfo(
        context.packageName,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
    )

    private fun build(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }

    /**
     * Fingerprints each signer certificate as lowercase hex SHA-256. A missing signer list gives
     * an empty set, which matchesSignatures rejects.
     */
    private fun signatures(info: PackageInfo): Set<String> {
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            info.signatures
        }
        return signers?.map { sha(it.toByteArray()) }?.toSet().orEmpty()
    }

    private fun sha(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
        .digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Hashes the file in 64 KiB chunks, so the APK is never held in memory all at once.
     */
    private fun fileHash(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(1 shl 16)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * canRequestPackageInstalls exists only from API 26, so older versions report canInstall as
     * true.
     */
    fun info(): Map<String, Any> {
        val current = installed()
        return mapOf(
            "packageName" to context.packageName,
            "version" to (current.versionName ?: ""),
            "versionCode" to build(current),
            "sdk" to Build.VERSION.SDK_INT,
            "canInstall" to (
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                    context.packageManager.canRequestPackageInstalls()
                )
        )
    }

    fun status(): Map<String, Any> = synchronized(lock) {
        mapOf("state" to state, "progress" to progress, "error" to error)
    }

    /**
     * Throws on the first failed check, in this order: length, hash, newer than installed, archive
     * parse, package name, version code equal to the request, same signers, minSdk. A missing file
     * has length 0, and since size is at least 1 it fails the first check.
     */
    private fun verify(candidate: Candidate) {
        if (candidate.file.length() != candidate.size) throw IllegalArgumentException("UPDATE_SIZE")
        if (fileHash(candidate.file) != candidate.hash) throw IllegalArgumentException("UPDATE_HASH")
        val current = installed()
        if (candidate.build <= build(current)) throw IllegalArgumentException("UPDATE_STALE")

        val archive = candidate.file.path
        val parsed = context.packageManager.getPackageArchiveInfo(
            archive,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION")
                PackageManager.GET_SIGNATURES
            }
        ) ?: throw IllegalStateException("UPDATE_PACKAGE")
        if (parsed.packageName != context.packageName) throw IllegalArgumentException("UPDATE_PACKAGE")
        if (build(parsed) != candidate.build) throw IllegalArgumentException("UPDATE_VERSION")
        if (!AppUpdatePolicy.matchesSignatures(signatures(current), signatures(parsed))) {
            throw IllegalArgumentException("UPDATE_SIGNATURE")
        }
        // Missing applicationInfo counts as Int.MAX_VALUE, so such an archive always fails the SDK
        // check.
        val minimum = parsed.applicationInfo?.minSdkVersion ?: Int.MAX_VALUE
        if (minimum > Build.VERSION.SDK_INT) throw IllegalArgumentException("UPDATE_VERSION")
    }

    fun download(
        url: String,
        hash: String,
        size: Double,
        versionCode: Double
    ): Map<String, Any> {
        // Rejects values that are not whole numbers. For example, 1.5 fails because 1.5 != 1.0,
        // and NaN or infinity fail isFinite.
        if (
            !size.isFinite() || size != size.toLong().toDouble() ||
            !versionCode.isFinite() || versionCode != versionCode.toLong().toDouble()
        ) throw IllegalArgumentException("UPDATE_SIZE")
        val wantedSize = size.toLong()
        val wantedBuild = versionCode.toLong()
        AppUpdatePolicy.validate(url, hash, wantedSize, wantedBuild)
        // This early stale check avoids a pointless download. verify repeats the check against the
        // archive's own version code.
        if (wantedBuild <= build(installed())) throw IllegalArgumentException("UPDATE_STALE")
        // Check and set happen under one lock, so two concurrent calls cannot both start a thread.
        // A ready, error or idle state is simply replaced.
        synchronized(lock) {
            if (state == "downloading") throw IllegalArgumentException("UPDATE_BUSY")
            state = "downloading"
            progress = 0
            error = ""
            prepared = null
        }
        Thread({
            val partial = File(directory, "release.part")
            val release = File(directory, "release.apk")
            var connection: HttpURLConnection? = null
            try {
                if (!directory.exists() && !directory.mkdirs()) {
                    throw IllegalArgumentException("UPDATE_STORAGE")
                }
                // Keep 16 MiB free beyond the package itself.
                if (directory.usableSpace <= wantedSize + (16L shl 20)) {
                    throw IllegalArgumentException("UPDATE_STORAGE")
                }
                // Removes leftovers from an earlier run, so stale bytes are never appended to or
                // installed.
                partial.delete()
                release.delete()
                connection = URL(url).openConnection() as HttpURLConnection
                // Redirects are not followed, so a 3xx response ends as UPDATE_NETWORK instead of
                // loading from a host the policy never checked.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                // Asks for an uncompressed body, so Content-Length and the byte count both measure
                // the raw APK.
                connection.setRequestProperty("Accept-Encoding", "identity")
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IllegalArgumentException("UPDATE_NETWORK")
                }
                // A missing or unparseable header is skipped; the byte count below still limits
                // the body.
                connection.getHeaderField("Content-Length")?.toLongOrNull()?.let {
                    if (it != wantedSize) throw IllegalArgumentException("UPDATE_SIZE")
                }
                connection.inputStream.use { input ->
                    partial.outputStream().use { output ->
                        val buffer = ByteArray(1 shl 16)
                        var total = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            // Stops as soon as the body grows too large. A body that is too short
                            // is caught by the length check in verify.
                            if (total > wantedSize) throw IllegalArgumentException("UPDATE_SIZE")
                            output.write(buffer, 0, read)
                            synchronized(lock) {
                                // For example, 50 MiB received of 100 MiB gives 50. The value is
                                // capped at 99, so 100 appears only once the file is ready.
                                progress = ((total * 100) / wantedSize).toInt().coerceAtMost(99)
                            }
                        }
                    }
                }
                val candidate = Candidate(partial, hash, wantedSize, wantedBuild)
                verify(candidate)
                // The rename comes after verify, so release.apk only exists for a checked
                // candidate.
                if (!partial.renameTo(release)) throw IllegalArgumentException("UPDATE_STORAGE")
                synchronized(lock) {
                    prepared = candidate.copy(file = release)
                    state = "ready"
                    progress = 100
                }
            } catch (exception: Exception) {
                // Deletes both files, so a failed run leaves nothing that install could use.
                partial.delete()
                release.delete()
                synchronized(lock) {
                    state = "error"
                    // An exception without an UPDATE_ message, such as an IOException, is reported
                    // as UPDATE_NETWORK.
                    error = exception.message?.takeIf { it.startsWith("UPDATE_") } ?: "UPDATE_NETWORK"
                }
            } finally {
                connection?.disconnect()
            }
        }, "mars-app-update").start()
        // Returns a snapshot taken right after the thread starts, usually downloading at 0.
        return status()
    }

    /**
     * Opens this app's unknown-sources settings page. The true result does not mean the user
     * granted anything.
     */
    fun openPermission(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        context.startActivity(
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        return true
    }

    fun install(): Boolean {
        val candidate = synchronized(lock) { prepared } ?: throw IllegalStateException("UPDATE_PACKAGE")
        // Checks the file again, because it sits in the cache and can change or disappear between
        // download and install.
        verify(candidate)
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()
        ) throw IllegalArgumentException("UPDATE_PERMISSION")
        // getUriForFile needs a provider declared under this authority whose paths cover the
        // app-updates directory.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.mars.update",
            candidate.file
        )
        // Failures to start the installer, such as no matching activity, are reported as
        // UPDATE_INSTALLER.
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Exception) {
            throw IllegalStateException("UPDATE_INSTALLER")
        }
        // True only means the installer screen was opened; the install itself finishes outside
        // this class.
        return true
    }
}
