// Stand-in for the update origin (assets/online.json: https://localhost): HTTPS serving /releases/
// from a folder, with a self-signed localhost certificate that only the run's JVM trusts.
package stubs.origin

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/** Port 443 needs the tests' network namespace (root there). Its key also signs release APKs. */
class Origin(private val folder: File, port: Int = 443) : AutoCloseable {
  private val work = File.createTempFile("origin", "").apply { delete(); mkdirs() }
  private val store = File(work, "key.p12")
  private val keys: KeyStore
  private val server: HttpsServer

  init {
    folder.mkdirs()
    tool("keytool", "-genkeypair", "-keystore", "$store", "-storepass", "origin", "-alias", "origin",
      "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1")
    keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASS) } }
    val managers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, PASS) }.keyManagers
    server = HttpsServer.create(InetSocketAddress(port), 0).apply {
      httpsConfigurator = HttpsConfigurator(tls().apply { init(managers, null, null) })
      createContext("/releases/") { exchange ->
        val file = File(folder, exchange.requestURI.path.substringAfterLast('/'))
        exchange.use {
          if (!file.isFile) return@use it.sendResponseHeaders(404, -1)
          it.sendResponseHeaders(200, file.length())
          file.inputStream().use { input -> input.copyTo(it.responseBody) }
        }
      }
      start()
    }
  }

  /** Makes HttpsURLConnection in this JVM trust the origin's certificate (a setting of the run). */
  fun trust() {
    val managers = TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers
    HttpsURLConnection.setDefaultSSLSocketFactory(tls().apply { init(null, managers, null) }.socketFactory)
  }

  /** A release APK of the app built by aapt from a bare manifest, signed (v2/v3) with the origin's key. */
  fun apk(code: Long, name: String): ByteArray {
    val manifest = File(work, "AndroidManifest.xml")
    manifest.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android"
      package="local.questlink.player" android:versionCode="$code" android:versionName="$name"/>""")
    val apk = File(work, "$code.apk").apply { delete() }
    tool("aapt", "package", "-M", "$manifest", "-I", "/usr/share/android-framework-res/framework-res.apk",
      "-F", "$apk")
    tool("apksigner", "sign", "--ks", "$store", "--ks-pass", "pass:origin", "--min-sdk-version", "29", "$apk")
    return apk.readBytes()
  }

  /** Serves [apk] as release [code]: quest-<code>.apk and quest.json (sha256, size may be given wrong). */
  fun publish(code: Long, name: String, apk: ByteArray, sha256: String = digest(apk), size: Int = apk.size) {
    File(folder, "quest-$code.apk").writeBytes(apk)
    File(folder, "quest.json").writeText(
      """{"versionCode":$code,"versionName":"$name","sha256":"$sha256","size":$size}""")
  }

  override fun close() {
    server.stop(0)
    work.deleteRecursively()
  }

  /** The default provider: under Robolectric that is Conscrypt, whose EC parameters break SunJSSE. */
  private fun tls() = SSLContext.getInstance("TLS")

  private fun tool(vararg command: String) {
    val home = File(System.getProperty("java.home"), "bin/${command[0]}")
    val process = ProcessBuilder(if (home.canExecute()) "$home" else command[0], *command.drop(1).toTypedArray())
      .redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    check(process.waitFor() == 0) { output }
  }

  private companion object {
    val PASS = "origin".toCharArray()

    fun digest(data: ByteArray) =
      MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
  }
}
