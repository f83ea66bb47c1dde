/*
 * Lets the user find a PC on the local network or over USB, pair with it and pass its tokens to
 * the caller. scan runs on a worker thread: it sends a UDP probe to port 8789 for three seconds
 * and turns each valid reply into a button. connect also runs on a worker thread: it tries stored
 * tokens through request and otherwise falls back to a pairing that must be confirmed on the PC.
 * Both share the busy flag, and both hand results back through ui so that views are changed only
 * on the main thread.
 */
package local.questlink.player

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.net.URL
import local.questlink.nativeclient.Language
import org.json.JSONException
import org.json.JSONObject

/**
 * The connected callback receives the IP, the media token and the game token, in that order, on
 * the main thread.
 */
internal class ComputerDiscoveryPanel(
    private val activity: Activity,
    private val connected: (String, String, String) -> Unit
) : LinearLayout(activity) {
    private val status = TextView(activity).apply { textSize = 24f }
    private val list = LinearLayout(activity).apply { orientation = VERTICAL }
    private val refresh = Button(activity).apply { text = "Найти компьютеры" }
    /**
     * Set when a scan or a pairing starts and cleared only in that job's final ui callback, so
     * taps in between are ignored.
     */
    @Volatile private var busy = false
    /**
     * Holds game_<ip> and media_<ip> token pairs, written after each successful pairing.
     */
    private val saved = activity.getSharedPreferences("known_computers", Context.MODE_PRIVATE)

    init {
        orientation = VERTICAL
        addView(TextView(activity).apply { text = "Откройте Dragon Pie на ПК. Выберите компьютер и подтвердите подключение на его экране."; textSize = 24f })
        addView(Button(activity).apply { text = "USB"; setOnClickListener { connect("127.0.0.1") } }, LayoutParams(LayoutParams.MATCH_PARENT, 76))
        addView(refresh, LayoutParams(LayoutParams.MATCH_PARENT, 76))
        addView(status)
        addView(list)
        refresh.setOnClickListener { scan() }
        QuestTheme.apply(this)
        QuestTheme.readable(this)
    }

    /**
     * Scans the first time the panel is attached, and on reattachment only when list is empty.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); if (list.childCount == 0) scan() }
    /**
     * Drops the action if the activity was destroyed before the main thread ran it.
     */
    private fun ui(action: () -> Unit) = activity.runOnUiThread { if (!activity.isDestroyed) action() }

    // Broadcasts a UDP probe for 3 seconds and collects the PCs that answer.
    private fun scan() {
        if (busy) return
        busy = true
        refresh.isEnabled = false
        list.removeAllViews()
        status.text = "Поиск компьютеров…"
        Thread({
            // Keeps the order of first replies, and a repeat reply from the same IP only
            // overwrites its name.
            val found = linkedMapOf<String, String>()
            try {
                DatagramSocket().use { socket ->
                    socket.broadcast = true
                    socket.soTimeout = 300
                    val targets = mutableSetOf("255.255.255.255")
                    // Adds each up, non-loopback interface's directed broadcast address, and a
                    // failure here still leaves the global broadcast target.
                    runCatching {
                        NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
                            .forEach { nic -> nic.interfaceAddresses.forEach { addr -> addr.broadcast?.hostAddress?.let(targets::add) } }
                    }
                    // The last manually entered host is probed directly if it is a local IPv4 address.
                    val savedHost = activity.getSharedPreferences("questlink", Context.MODE_PRIVATE).getString("host", "").orEmpty()
                    Regex("\\d{1,3}(\\.\\d{1,3}){3}").matches(savedHost).let { if (it && runCatching { InetAddress.getByName(savedHost).isSiteLocalAddress }.getOrNull() == true) targets.add(savedHost) }
                    val message = "DRAGON_PIE_DISCOVER_V1".toByteArray()
                    // Probes go out every 1000 ms inside a 3000 ms window, so each target gets
                    // about three probes. The 300 ms receive timeout keeps the loop cycling even
                    // when nobody answers.
                    val end = SystemClock.uptimeMillis() + 3_000
                    var nextProbe = 0L
                    while (SystemClock.uptimeMillis() < end) {
                        val now = SystemClock.uptimeMillis()
                        if (now >= nextProbe) {
                            nextProbe = now + 1_000
                            targets.forEach { ip -> runCatching { socket.send(DatagramPacket(message, message.size, InetAddress.getByName(ip), 8789)) } }
                        }
                        try {
                            val packet = DatagramPacket(ByteArray(1024), 1024); socket.receive(packet)
                            // Replies longer than 1024 bytes are cut off and then usually fail to
                            // parse, and that failure is swallowed.
                            val data = JSONObject(String(packet.data, 0, packet.length))
                            if (data.optString("app") == "DragonPie") {
                                val ip = packet.address.hostAddress ?: continue
                                // Only site-local senders that advertise port 8788, the HTTP port
                                // request uses, are listed. Names default to PC and are cut to 64
                                // characters.
                                if (packet.address.isSiteLocalAddress && data.optInt("port") == 8788) found[ip] = data.optString("name", "PC").take(64)
                            }
                        } catch (_: SocketTimeoutException) {
                        } catch (_: JSONException) {
                        }
                    }
                }
            } catch (_: Exception) {
            }
            // This still runs when the socket throws, because the outer catch swallows the error,
            // so busy is released and any PCs found before the failure are shown.
            ui {
                busy = false; refresh.isEnabled = true
                status.text = if (found.isEmpty()) "Компьютеры не найдены. Проверьте Wi-Fi или откройте ручное подключение." else "Выберите компьютер"
                found.forEach { (ip, name) ->
                    list.addView(Button(activity).apply { text = "$name\n$ip"; textSize = 26f; setOnClickListener { connect(ip) } }, LayoutParams(LayoutParams.MATCH_PARENT, 100))
                }
                QuestTheme.apply(list)
            }
        }, "Dragon Pie discovery").start()
    }

    /**
     * Returns the HTTP status and the parsed JSON body. It reads the error stream for codes of 400
     * and up and uses an empty object when there is no body. A body turns the call into a JSON
     * POST, and a token adds a bearer header. A non-JSON reply throws to the caller.
     */
    private fun request(ip: String, path: String, body: JSONObject? = null, token: String? = null): Pair<Int, JSONObject> {
        return (URL("http://$ip:8788$path").openConnection() as HttpURLConnection).run {
            try {
                // Redirects are not followed, so a 3xx status fails the callers' exact status
                // checks.
                connectTimeout = 3_000; readTimeout = 4_000; instanceFollowRedirects = false
                token?.let { setRequestProperty("Authorization", "Bearer $it") }
                body?.let {
                    requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "application/json")
                    outputStream.use { output -> output.write(it.toString().toByteArray()) }
                }
                val code = responseCode
                (if (code >= 400) errorStream else inputStream)?.bufferedReader()?.use { it.readText() }.let { code to JSONObject(it ?: "{}") }
            } finally {
                disconnect()
            }
        }
    }

    // Reuses saved tokens when the PC accepts them, otherwise asks the PC to confirm a new pairing.
    private fun connect(ip: String) {
        if (busy) return
        busy = true; refresh.isEnabled = false; status.text = "Подтвердите подключение на экране ПК"
        Thread({
            try {
                val oldGame = saved.getString("game_$ip", "")!!
                val oldMedia = saved.getString("media_$ip", "")!!
                val migrated = activity.getSharedPreferences("questlink", Context.MODE_PRIVATE)
                // When nothing is stored for this IP, tokens are taken from the questlink
                // preferences if their saved host equals this IP.
                val migratedGame = if (oldGame.isEmpty() && migrated.getString("host", "") == ip) migrated.getString("gameToken", "")!! else oldGame
                val migratedMedia = if (oldGame.isEmpty() && migrated.getString("host", "") == ip) migrated.getString("token", "")!! else oldMedia
                // The fast path needs a 32-hex game token, a media token of at least 32
                // characters, and a 200 from /reconnect. Any other status leads to the
                // confirmation flow, and a network error throws to the catch.
                val fast = if (migratedGame.matches(Regex("[a-f0-9]{32}")) && migratedMedia.length >= 32 &&
                    request(ip, "/reconnect", JSONObject(), migratedGame).first == HttpURLConnection.HTTP_OK
                ) JSONObject().put("gameToken", migratedGame).put("token", migratedMedia) else null
                val response = fast ?: run {
                    val start = request(ip, "/connect/request", JSONObject().put("name", Build.MODEL))
                    // The PC must answer 202 with a 48-hex ticket, and otherwise this throws,
                    // which shows the failure message.
                    check(start.first == HttpURLConnection.HTTP_ACCEPTED); val ticket = start.second.getString("ticket"); require(ticket.matches(Regex("[a-f0-9]{48}")))
                    val end = SystemClock.uptimeMillis() + 120_000; var result: JSONObject? = null
                    // Polls once a second for up to 120 s and stops early when the activity is
                    // destroyed or the panel is detached. 202 means the PC is still waiting, 200
                    // carries the tokens, and any other status throws.
                    while (result == null && SystemClock.uptimeMillis() < end && !activity.isDestroyed && isAttachedToWindow) {
                        Thread.sleep(1_000)
                        val reply = request(ip, "/connect/status/$ticket")
                        if (reply.first == HttpURLConnection.HTTP_OK) result = reply.second else check(reply.first == HttpURLConnection.HTTP_ACCEPTED) { "Check failed." }
                    }
                    result ?: error("Connection timed out")
                }
                val game = response.getString("gameToken"); val media = response.getString("token")
                // Example: a 40-hex media token fits the 32–128 range, while an uppercase or
                // 31-character game token is rejected.
                require(game.matches(Regex("[a-f0-9]{32}")) && media.matches(Regex("[a-f0-9]{32,128}")))
                saved.edit().putString("game_$ip", game).putString("media_$ip", media).apply()
                ui { connected(ip, media, game); status.text = "ПК подключён. Можно открывать игры и видео" }
            } catch (_: Exception) {
                ui { status.text = if (ip == "127.0.0.1") Language.text("На ПК откройте настройки Dragon Pie, нажмите USB и подтвердите подключение.") else "Подключение не завершено. Подтвердите запрос на ПК или используйте ручное подключение." }
            } finally {
                // This is queued after the success or failure message, so both ui blocks run in
                // that order.
                ui { busy = false; refresh.isEnabled = true }
            }
        }, "Dragon Pie pairing").start()
    }
}
