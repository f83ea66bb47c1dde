/*
 * Builds a vertical form where the user picks a controller compatibility profile and, for each
 * hand, six button remappings, a stick dead zone and two axis inversions. It loads and stores
 * these settings on a PC service over HTTP. collect turns the widgets into a JSON body, and
 * request sends it on the worker executor, then writes the service's reply back into the same
 * widgets on the UI thread. A shared busy flag and the save button's enabled state track whether a
 * request is running and whether the last one succeeded.
 */
package local.questlink.player

import android.app.Activity
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executor
import local.questlink.nativeclient.Language
import org.json.JSONArray
import org.json.JSONObject

/**
 * host and token are read again on each request, so changes to the connection take effect without
 * rebuilding the panel.
 */
class ControllerSettingsPanel(private val activity: Activity, private val worker: Executor,
    private val host: () -> String, private val token: () -> String) : LinearLayout(activity) {
    /**
     * These keys are sent to the service, and positions index them in both directions, so their
     * order must match the six names given to the profile spinner.
     */
    private val profiles = listOf("Touch", "Index", "Vive", "WMR", "Pico4", "PicoNeo3")
    /**
     * mappings is indexed [hand][row], with hand 0 left and 1 right, and its six rows follow the
     * action list built in init.
     */
    private val profile = Spinner(activity); private val mappings = Array(2) { Array(6) { Spinner(activity) } }
    private val zones = Array(2) { SeekBar(activity) }; private val zoneLabels = Array(2) { TextView(activity) }
    /**
     * inverse is indexed [hand][axis], with axis 0 horizontal and 1 vertical; busy stays true from
     * the start of a request until its result reaches the UI thread.
     */
    private val inverse = Array(2) { Array(2) { CheckBox(activity) } }; private val status = TextView(activity); private val save = Button(activity); private var busy = false
    /**
     * Children appear in the order they are added, so the order of calls in init is the order on
     * screen.
     */
    init { orientation = VERTICAL; setPadding(12, 8, 12, 12); label("Контроллеры", 34f)
        label("Изменения сохраняются на ПК и применяются при следующем запуске игры.")
        profile.adapter = QuestTheme.options(activity, listOf("Meta / Oculus Touch", "Valve Index", "HTC Vive", "Windows Mixed Reality", "Pico 4", "Pico Neo 3")); addView(profile, LayoutParams(LayoutParams.MATCH_PARENT, 76))
        label("Профиль совместимости для игры. Он не подключает чужие контроллеры к Quest. Физически проверены только Quest.")
        for (hand in 0..1) { label(if (hand == 0) "Левая рука" else "Правая рука", 32f); val actions = listOf("Курок", "Захват", "Нажатие стика", if (hand == 0) "X / основная" else "A / основная", if (hand == 0) "Y / дополнительная" else "B / дополнительная", "Меню")
            // Spinner position 0 is the disabled entry and position k picks action k-1, so
            // selecting row+1 gives each action its own button by default.
            for (row in 0 until 6) { label(Language.format("В игре: {0} ← физическая кнопка", Language.text(actions[row]))); mappings[hand][row].adapter = QuestTheme.options(activity, listOf("Отключено") + actions); mappings[hand][row].setSelection(row + 1); addView(mappings[hand][row], LayoutParams(LayoutParams.MATCH_PARENT, 76)) }
            zoneLabels[hand].setTextColor(QuestTheme.ink); zoneLabels[hand].textSize = 26f; addView(zoneLabels[hand]); zones[hand].max = 40
            // With max set to 40, the dead zone runs from 0 to 40 percent.
            zones[hand].setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener { override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) { zoneLabels[hand].text = "Мёртвая зона стика: $progress%" }; override fun onStartTrackingTouch(seekBar: SeekBar) {}; override fun onStopTrackingTouch(seekBar: SeekBar) {} }); zones[hand].progress = 0
            // Setting progress to its current value of 0 does not call the listener, so the
            // caption is filled in directly.
            zoneLabels[hand].text = "Мёртвая зона стика: 0%"
            addView(zones[hand], LayoutParams(LayoutParams.MATCH_PARENT, 72)); for (axis in 0..1) { inverse[hand][axis].text = if (axis == 0) "Инвертировать горизонталь" else "Инвертировать вертикаль"; addView(inverse[hand][axis], LayoutParams(LayoutParams.MATCH_PARENT, 72)) } }
        // Save stays disabled until a read or write succeeds, so an unloaded form cannot overwrite
        // the PC's settings.
        status.textSize = 26f; status.setTextColor(QuestTheme.muted); addView(status); save.text = "Сохранить управление на ПК"; save.isEnabled = false; save.setOnClickListener { request(collect()) }; addView(save, LayoutParams(LayoutParams.MATCH_PARENT, 80))
        // This resets only the widgets; nothing is sent until the user saves.
        Button(activity).apply { text = "Вернуть исходную схему"; setOnClickListener { profile.setSelection(0); for (hand in 0..1) { for (row in 0 until 6) mappings[hand][row].setSelection(row + 1); zones[hand].progress = 0; inverse[hand].forEach { it.isChecked = false } }; status.text = "Нажмите «Сохранить», чтобы применить сброс" } }.also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, 80)) }
        QuestTheme.apply(this); QuestTheme.readable(this) }

    private fun label(text: String, size: Float = 26f) { addView(TextView(activity).apply { this.text = text; textSize = size; setTextColor(QuestTheme.ink); setPadding(0, 14, 0, 10) }) }
    /**
     * Each map entry is the spinner position minus one: -1 means disabled, and 0 to 5 pick an
     * action. For example, choosing "Нажатие стика" (position 3) for the left grip puts 2 at index
     * 1.
     */
    private fun collect(): JSONObject { val root = JSONObject().put("version", 1).put("profile", profiles[profile.selectedItemPosition]); for (hand in 0..1) root.put(if (hand == 0) "left" else "right", JSONObject().put("map", JSONArray((0..5).map { mappings[hand][it].selectedItemPosition - 1 })).put("deadzone", zones[hand].progress).put("invertX", inverse[hand][0].isChecked).put("invertY", inverse[hand][1].isChecked)); return root }
    /**
     * Skipped while a request is in flight, so repeated calls do not start overlapping reads.
     */
    fun refresh() { if (!busy) request(null) }
    /**
     * The token must be exactly 32 lowercase hex characters; otherwise no connection is made and
     * busy stays false.
     */
    private fun request(body: JSONObject?) { val session = token(); val address = host(); if (!Regex("[a-f0-9]{32}").matches(session)) { status.text = "Подключите ПК на вкладке «Подключение»"; return }; busy = true; save.isEnabled = false; status.text = if (body == null) "Читаю настройки…" else "Сохраняю…"
        // Reads the settings from the PC service, or writes them first with PUT when a body is given
        worker.execute { var link: HttpURLConnection? = null; try { val connection = URL("http://$address:8788/controllers").openConnection() as HttpURLConnection; link = connection
            // Without a body, the connection uses the default GET; with one, it sends a PUT.
            // Redirects are not followed, so a redirect response counts as a failure.
            connection.apply { connectTimeout = 3000; readTimeout = 4000; instanceFollowRedirects = false; setRequestProperty("Authorization", "Bearer $session"); if (body != null) { requestMethod = "PUT"; doOutput = true; setRequestProperty("Content-Type", "application/json"); outputStream.use { it.write(body.toString().toByteArray()) } } }
            // Both methods expect a 200 reply carrying the full settings object; any other status
            // or an unknown profile name throws into the catch block.
            check(connection.responseCode == HttpURLConnection.HTTP_OK); val value = JSONObject(connection.inputStream.bufferedReader().use { it.readText() }); val index = profiles.indexOf(value.getString("profile")); require(index >= 0)
            activity.runOnUiThread { if (activity.isDestroyed) return@runOnUiThread
                // Stored map values are shifted back up by one, reversing collect, so -1 selects
                // the disabled entry.
                profile.setSelection(index); for (hand in 0..1) { val side = value.getJSONObject(if (hand == 0) "left" else "right"); for (row in 0..5) mappings[hand][row].setSelection(side.getJSONArray("map").getInt(row) + 1); zones[hand].progress = side.getInt("deadzone"); inverse[hand][0].isChecked = side.getBoolean("invertX"); inverse[hand][1].isChecked = side.getBoolean("invertY") }
                // Save is enabled only here, after a successful reply.
                busy = false; save.isEnabled = true; status.text = if (body == null) "Настройки загружены" else "Сохранено для следующего запуска игры" }
        } catch (_: Exception) { activity.runOnUiThread { if (!activity.isDestroyed) { busy = false; save.isEnabled = false; status.text = "Нет связи с настройками. Проверьте и обновите службу на ПК" } } } finally { link?.disconnect() } } }
}
