/*
 * Wires an update button and status label to a background check that runs prepare, which fetches a
 * small JSON manifest from an origin named in a bundled asset, compares versionCode with the
 * installed app, downloads and verifies the APK in the cache, and returns it as a Release. The
 * result lives in the local ready variable inside attach; a click either starts another check when
 * nothing is ready or hands the verified file to the system installer. Any failed require or
 * thrown exception inside prepare shows up as a failed check.
 */
package local.questlink.player

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.widget.Button
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import local.questlink.nativeclient.Language
import org.json.JSONObject

// Downloads a newer APK from the configured origin, verifies its digest, package and
// signers against the installed app, and offers to install it.
object QuestUpdate {
    private const val Tag = "DragonPieUpdate"
    private const val Manifest = "quest.json"

    /**
     * Pairs the verified APK with the manifest's versionName, which is only used for the status
     * text.
     */
    private data class Release(val file: File, val version: String)

    /**
     * Synchronized on the object, so checks started from separate attach calls take turns in the
     * shared updates directory. Returns null only when the remote versionCode is not newer.
     */
    @Synchronized
    private fun prepare(
        activity: Activity,
        progress: (Int) -> Unit,
    ): Release? {
        val origin =
            activity.assets.open("online.json").bufferedReader()
                .use { JSONObject(it.readText()).getString("origin") }
        require(origin.matches(Regex("https://[a-zA-Z0-9.-]+")))

        val manifest = connect(origin, "/releases/$Manifest")
        val body = try {
            require(manifest.responseCode == HttpURLConnection.HTTP_OK)
            // Reading one byte past the limit lets the check below reject bodies over 8192 bytes
            // without buffering them.
            manifest.inputStream.use { it.readNBytes(8193) }
        } finally {
            manifest.disconnect()
        }
        require(body.size <= 8192)
        val release = JSONObject(String(body))
        val remoteCode = release.getLong("versionCode")
        val package_ = activity.packageManager.getPackageInfo(
            activity.packageName, PackageManager.GET_SIGNING_CERTIFICATES,
        )
        val installedCode = package_.longVersionCode
        if (remoteCode <= installedCode) return null

        val sha256 = release.getString("sha256")
        val size = release.getLong("size")
        /**
         * The size limit 268,435,456 is 256 MiB.
         */
        require(sha256.matches(Regex("[0-9a-f]{64}")) && size in 1..268_435_456)
        val updateDir = File(activity.cacheDir, "updates").apply { mkdirs() }
        val destination = File(updateDir, "quest-$remoteCode.apk")
        val digest = MessageDigest.getInstance("SHA-256")
        /**
         * A file already saved for this versionCode is reused, with no network use, only if its
         * length and full SHA-256 both match.
         */
        val cached = destination.isFile && destination.length() == size &&
            digestOf(digest, destination) == sha256
        if (!cached) {
            // The download goes to a temp file, and the destination name is reached only through
            // the rename after the size and digest checks.
            val partial = File.createTempFile("download-", ".part", updateDir)
            val stream = connect(origin, "/releases/quest-$remoteCode.apk")
            try {
                require(stream.responseCode == HttpURLConnection.HTTP_OK)
                stream.inputStream.use { input ->
                    partial.outputStream().use { output ->
                        val buffer = ByteArray(65536)
                        var completed = 0L
                        var lastPercent = -1
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            completed += count
                            // Stops as soon as the server sends more than the declared size.
                            require(completed <= size)
                            output.write(buffer, 0, count)
                            // The Long arithmetic avoids overflow. With size 200,000,000 and
                            // 65,536 bytes done, this gives 0, and progress fires only when the
                            // whole percent changes, so at most 101 times.
                            val percent = (completed * 100 / size).toInt()
                            if (percent != lastPercent) {
                                lastPercent = percent
                                progress(percent)
                            }
                        }
                        require(completed == size)
                    }
                }
                require(digestOf(digest, partial) == sha256)
                require(partial.renameTo(destination))
            } finally {
                // After a successful rename the temp file no longer exists; on failure this
                // removes the partial data.
                partial.delete()
                stream.disconnect()
            }
        }

        val archive =
            activity.packageManager.getPackageArchiveInfo(
                destination.path, PackageManager.GET_SIGNING_CERTIFICATES,
            )
        /**
         * The downloaded archive itself must name this package and the manifest's versionCode.
         */
        require(
            archive != null &&
                archive.packageName == package_.packageName &&
                archive.longVersionCode == remoteCode,
        )
        /**
         * Signers are compared as sets, so their order does not matter; a missing signingInfo
         * throws and counts as a failure.
         */
        require(
            archive.signingInfo!!.apkContentsSigners.toSet() ==
                package_.signingInfo!!.apkContentsSigners.toSet(),
        )
        /**
         * Older APKs and stray temp files are deleted only once the new file has passed every
         * check.
         */
        updateDir.listFiles()?.filter { it != destination }?.forEach { it.delete() }
        return Release(destination, release.getString("versionName"))
    }

    private fun connect(origin: String, path: String): HttpsURLConnection =
        (URL(origin + path).openConnection() as HttpsURLConnection).apply {
            // With redirects off, a 3xx response fails the HTTP_OK checks rather than being
            // followed elsewhere.
            instanceFollowRedirects = false
            connectTimeout = 5000
            readTimeout = 15000
            useCaches = false
            setRequestProperty("User-Agent", "DragonPie-Quest/1.0")
        }

    private fun digestOf(digest: MessageDigest, file: File): String {
        // The digest instance is shared between calls, so its earlier state must be cleared. The
        // result is lowercase hex, the form the manifest hash is required to have.
        digest.reset()
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun attach(activity: Activity, button: Button, status: TextView, version: String) {
        // The worker thread can outlive the activity, so every UI update first checks this.
        fun alive(): Boolean = !activity.isDestroyed && !activity.isFinishing

        // Written and read only on the UI thread, through runOnUiThread and the click listener.
        var ready: Release? = null
        fun check() {
            // A disabled button marks a check as running, which keeps this attach from starting
            // overlapping checks.
            if (!button.isEnabled) return
            button.isEnabled = false
            status.text = Language.text("Проверяем обновление…")
            Thread({
                val result = runCatching {
                    prepare(activity) { percent ->
                        activity.runOnUiThread {
                            if (alive()) {
                                status.text = Language.format("Загрузка обновления · {0}%", percent)
                            }
                        }
                    }
                }
                activity.runOnUiThread {
                    if (!alive()) return@runOnUiThread
                    val release = result.getOrNull()
                    // A failed check clears ready, so the next click checks again.
                    ready = release
                    status.text =
                        if (result.isFailure) {
                            Log.w(Tag, "Update check failed", result.exceptionOrNull())
                            Language.text("Не удалось получить обновление. Проверьте интернет и повторите.")
                        } else if (release == null) {
                            Language.format("Установлена актуальная версия · {0}", version)
                        } else {
                            Language.format("Готово к установке · {0}", release.version)
                        }
                    button.text =
                        Language.text(
                            if (ready == null) "Проверить обновление" else "Установить обновление",
                        )
                    button.isEnabled = true
                }
            }, "dragon-update").start()
        }

        button.text = Language.text("Проверить обновление")
        button.setOnClickListener {
            // With nothing ready, a click starts a new check instead of installing.
            val release = ready ?: return@setOnClickListener check()
            try {
                // If installs from this app are not allowed, the settings page opens and the user
                // has to click again after granting it.
                if (!activity.packageManager.canRequestPackageInstalls()) {
                    activity.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${activity.packageName}"),
                        ),
                    )
                    return@setOnClickListener
                }
                val uri =
                    FileProvider.getUriForFile(
                        activity, "${activity.packageName}.updates", release.file,
                    )
                // The read-permission flag lets the installer open the content URI for a file in
                // this app's cache.
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                )
            } catch (error: ActivityNotFoundException) {
                // Reached when no activity can handle the settings or install intent.
                status.text = Language.text("Откройте сайт Dragon Pie для обновления")
            }
        }
        check()
    }
}
