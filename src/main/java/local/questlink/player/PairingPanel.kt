/*
 * Builds a pairing screen that links to a computer either through a discovery panel or by manual
 * entry of a private IPv4 address and a six-digit code. The manual path checks input on the UI
 * thread, then posts the code as JSON to port 8788 on the worker executor. On a 200 reply with
 * well-formed tokens it returns to the UI thread and passes host, socket token and game token to
 * onConnected. Manual widgets are first added to this panel and later moved into their own
 * container, so the order of steps in init matters.
 */
package local.questlink.player

import android.app.Activity
import android.text.InputFilter
import android.text.InputType
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executor
import local.questlink.nativeclient.Language
import org.json.JSONObject

/**
 * onConnected receives (host, socketToken, gameToken) in that order, and the same callback is
 * handed to the discovery panel.
 */
class PairingPanel(
    private val activity: Activity,
    worker: Executor,
    onConnected: (String, String, String) -> Unit,
) : LinearLayout(activity) {
    init {
        orientation = VERTICAL
        val guide = TextView(activity).apply {
            text = Language.guide()
            textSize = 24f
            visibility = GONE
            setPadding(8, 12, 8, 20)
        }
        val guideButton = Button(activity).apply { text = "Инструкция подключения" }
        // The guide starts hidden, and each click flips it between GONE and VISIBLE.
        guideButton.setOnClickListener { guide.visibility = if (guide.visibility == VISIBLE) GONE else VISIBLE }
        addView(guideButton, LayoutParams(MATCH_PARENT, 76))
        addView(guide)
        val ip = EditText(activity).apply {
            hint = "IP компьютера, например 192.168.1.10"
            inputType = InputType.TYPE_CLASS_PHONE
            isSingleLine = true
        }
        val code = EditText(activity).apply {
            hint = "Код с экрана ПК · 6 цифр"
            inputType = InputType.TYPE_CLASS_NUMBER
            isSingleLine = true
            // The length filter only caps input at six characters; the regex check on click still
            // rejects shorter codes.
            filters = arrayOf(InputFilter.LengthFilter(6))
        }
        val state = TextView(activity).apply { text = "Инструкция подключения"; setTextColor(0xFFCCCCCC.toInt()); textSize = 24f }
        val connect = Button(activity).apply { text = "Подключить" }
        addView(ip, LayoutParams(MATCH_PARENT, 56))
        addView(code, LayoutParams(MATCH_PARENT, 56))
        addView(state)
        addView(connect, LayoutParams(MATCH_PARENT, 56))
        connect.setOnClickListener {
            val host = ip.text.toString().trim()
            val codeValue = code.text.toString().trim()
            // Parts that are not numbers map to -1, so "192.168.1.x" fails the range check, while
            // "192.168.1" fails on size 3.
            val octets = host.split('.').map { it.toIntOrNull() ?: -1 }
            // Only private IPv4 addresses (10/8, 172.16/12, 192.168/16) are accepted
            if (octets.size != 4 || octets.any { it !in 0..255 } ||
                octets[0] != 10 && !(octets[0] == 192 && octets[1] == 168) &&
                !(octets[0] == 172 && octets[1] in 16..31) ||
                !Regex("[0-9]{6}").matches(codeValue)
            ) {
                state.text = "Введите локальный IP компьютера и шестизначный код"; return@setOnClickListener
            }
            // The button stays disabled until the success or failure path re-enables it, so only
            // one pairing request runs at a time.
            connect.isEnabled = false; state.text = "Подключение…"; worker.execute {
                var connection: HttpURLConnection? = null
                try {
                    connection = URL("http://$host:8788/pair").openConnection() as HttpURLConnection
                    // With redirects off, a 3xx reply falls through to the non-200 branch below.
                    connection.connectTimeout = 3000; connection.readTimeout = 4000; connection.instanceFollowRedirects = false
                    connection.requestMethod = "POST"; connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    val body = JSONObject().put("code", codeValue).toString()
                    connection.outputStream.use { it.write(body.toByteArray()) }
                    // error() throws IllegalStateException, whose message the catch shows as is;
                    // timeouts, JSON errors and require failures get the generic unreachable
                    // message instead.
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) error("Код неверен или истёк. Получите новый код на ПК")
                    val payload = connection.inputStream.bufferedReader().use { it.readText() }
                    val response = JSONObject(payload)
                    val gameToken = response.getString("gameToken"); val socketToken = response.getString("token")
                    // The game token must be exactly 32 lowercase hex characters, and the socket
                    // token 32 to 128.
                    require(gameToken.matches(Regex("[a-f0-9]{32}"))); require(socketToken.matches(Regex("[a-f0-9]{32,128}")))
                    activity.runOnUiThread {
                        // The request can finish after the activity is gone, so the UI update is
                        // skipped in that case.
                        if (activity.isDestroyed) return@runOnUiThread
                        onConnected(host, socketToken, gameToken); code.text.clear()
                        state.text = "ПК подключён. Можно открывать игры и видео"; connect.isEnabled = true
                    }
                } catch (caught: Exception) {
                    activity.runOnUiThread {
                        if (activity.isDestroyed) return@runOnUiThread
                        state.text = if (caught is IllegalStateException) caught.message else "ПК недоступен. Проверьте IP, Wi-Fi и разрешение брандмауэра"
                        connect.isEnabled = true
                    }
                } finally { connection?.disconnect() }
            }
        }
        addView(LanguagePanel(activity), LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = 22 })
        val manual = LinearLayout(activity).apply { orientation = VERTICAL }
        // Always taking index 0 drains the panel in its original order, because the remaining
        // children shift down after each removal.
        while (childCount > 0) { val view = getChildAt(0); removeViewAt(0); manual.addView(view) }
        val discovery = ComputerDiscoveryPanel(activity, onConnected)
        val switcher = LinearLayout(activity)
        val autoSwitch = Button(activity).apply { text = "Компьютеры" }
        autoSwitch.setOnClickListener { discovery.visibility = VISIBLE; manual.visibility = GONE }
        switcher.addView(autoSwitch, LayoutParams(0, 76, 1f))
        val manualSwitch = Button(activity).apply { text = "Ручное подключение" }
        manualSwitch.setOnClickListener { discovery.visibility = GONE; manual.visibility = VISIBLE }
        switcher.addView(manualSwitch, LayoutParams(0, 76, 1f))
        addView(switcher)
        addView(discovery)
        addView(manual)
        // The manual container starts hidden, so the discovery panel is what the user sees first.
        manual.visibility = GONE
        QuestTheme.apply(this); QuestTheme.readable(this)
    }
}
