/*
 * Builds a settings panel for graphics options that a PC service stores: preset radio buttons
 * loaded from a bundled JSON asset, plus advanced spinners and a bitrate bar for per-eye profile,
 * codec, frame rate, stream bitrate and render scale. Picking a preset copies its values into the
 * controls, and an edit that no longer matches the selected preset moves the selection to the
 * trailing custom choice. refresh() sends a GET and the save button sends a PUT to the PC's
 * /settings endpoint on the worker executor. Both lock the controls, then validate the reply and
 * write it back on the UI thread.
 */
package local.questlink.player

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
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
 * host and token are lambdas called at the start of each request, so every request uses their
 * current values.
 */
internal class GameSettingsPanel(
    private val activity: Activity,
    private val worker: Executor,
    private val host: () -> String,
    private val token: () -> String
) : LinearLayout(activity) {
    /**
     * Each list runs in parallel with its spinner's labels: the spinner position indexes the list
     * to get the value sent or compared, so reordering one without the other changes what is
     * saved.
     */
    private val profiles = listOf("Balanced", "Sharp", "Ultra")
    private val profile = Spinner(activity)
    private val bitrate = SeekBar(activity)
    private val renderScales = listOf(100, 125, 150)
    private val renderScale = Spinner(activity)
    private val frameRates = listOf(72, 80, 90, 120)
    private val frameRate = Spinner(activity)
    private val codecs = listOf("Auto", "H264", "HEVC", "AV1_10")
    private val codec = Spinner(activity)
    private val rateLabel = TextView(activity)
    private val status = TextView(activity)
    private val save = Button(activity)
    /**
     * Presets are read synchronously from the asset when the panel is constructed. Each object
     * must have id, name, eye, quality, frameRate, bitrateMbps, codec and renderScalePercent,
     * because getString and getInt throw when a key is absent.
     */
    private val presets = activity.assets.open("graphics.json").bufferedReader().use { reader ->
        val array = JSONArray(reader.readText())
        List(array.length()) { array.getJSONObject(it) }
    }
    // The choice after the last preset stands for user-defined settings
    private val custom = presets.size
    /**
     * Holds one radio per preset plus the custom one, so a radio's index equals its mode number.
     */
    private val choices = mutableListOf<RadioButton>()
    private val advanced = LinearLayout(activity)
    /**
     * Stays null until a request succeeds; until then the save click sends nothing.
     */
    private var headsetIP: String? = null
    /**
     * True while a request is in flight; edited() ignores control changes during that time.
     */
    private var busy = false
    /**
     * Set while selectPreset writes values into the controls, so edited() ignores the listener
     * calls those writes trigger in that window.
     */
    private var updating = false
    /**
     * Indexes presets; the value custom means no preset is selected.
     */
    private var selectedMode = 0

    init {
        orientation = VERTICAL
        setPadding(6, 8, 6, 8)
        addView(TextView(activity).apply {
            text = "Качество изображения"; textSize = 34f; setTextColor(QuestTheme.ink); setPadding(0, 8, 0, 18)
        })

        val helpLayout = LinearLayout(activity).apply { gravity = Gravity.END }
        val help = TextView(activity).apply {
            textSize = 24f
            visibility = GONE
            text = (listOf(
                Language.text("На глаз · кадры/с · Мбит/с · кодек · масштаб отрисовки"),
            ) + presets.map {
                // eye is shown on both axes, so a preset with eye 1536 displays as 1536×1536.
                val eye = it.getInt("eye")
                "${Language.text(it.getString("name"))}   ${eye}×$eye · ${it.getInt("frameRate")} · ${it.getInt("bitrateMbps")} · ${it.getString("codec")} · ${it.getInt("renderScalePercent")}%"
            }).joinToString("\n")
        }
        helpLayout.addView(Button(activity).apply {
            text = "?"; contentDescription = Language.text("Параметры профилей"); setOnClickListener {
                help.visibility = if (help.visibility == VISIBLE) GONE else VISIBLE
            }
        })
        addView(helpLayout)

        val modeRow = LinearLayout(activity)
        // The range is inclusive, so it yields presets.size + 1 options. For the last index
        // getOrNull returns null, and the label falls back to the custom text.
        for (i in 0..custom) {
            val label = Language.text(presets.getOrNull(i)?.getString("name") ?: "Пользовательская")
            val option = LinearLayout(activity).apply {
                orientation = VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
                val text = TextView(activity).apply { text = label; gravity = Gravity.CENTER; textSize = 24f }
                val radio = RadioButton(activity).apply {
                    contentDescription = label
                    // Radios start disabled and are only enabled after a successful reply.
                    isEnabled = false
                    setOnClickListener { selectPreset(i) }
                }
                choices += radio
                addView(text, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                addView(radio)
                // Taps on the whole column are forwarded to the radio only while it is enabled.
                setOnClickListener { if (radio.isEnabled) radio.performClick() }
            }
            modeRow.addView(option, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        addView(modeRow, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        addView(help)
        addView(Button(activity).apply {
            text = Language.text("Расширенные настройки графики")
            setOnClickListener { advanced.visibility = if (advanced.visibility == VISIBLE) GONE else VISIBLE }
        })
        advanced.orientation = VERTICAL
        advanced.visibility = GONE
        addView(advanced)

        advanced.addView(TextView(activity).apply { text = "Разрешение на один глаз"; textSize = 26f; setTextColor(QuestTheme.ink) })
        // Labels follow the order of profiles: Balanced, Sharp, Ultra.
        profile.adapter = QuestTheme.options(activity, listOf("Экономный · 1024 на глаз", "Чёткий · 1536 на глаз", "Максимальный · 2048 на глаз"))
        advanced.addView(profile, LayoutParams(LayoutParams.MATCH_PARENT, 54))

        advanced.addView(TextView(activity).apply { text = "Видеокодек"; textSize = 26f })
        // Labels line up with codecs: Auto, H264, HEVC, AV1_10.
        codec.adapter = QuestTheme.options(activity, listOf("Автовыбор кодека", "H.264", "HEVC / H.265", "AV1 10-bit"))
        advanced.addView(codec, LayoutParams(LayoutParams.MATCH_PARENT, 76))
        advanced.addView(TextView(activity).apply {
            text = "${Language.text("Автовыбор кодека")} · AV1 10-bit → HEVC → H.264"; textSize = 24f
        })

        advanced.addView(TextView(activity).apply { text = "Частота потока · кадров/с"; textSize = 26f })
        frameRate.adapter = QuestTheme.options(activity, frameRates.map(Int::toString))
        advanced.addView(frameRate, LayoutParams(LayoutParams.MATCH_PARENT, 76))
        advanced.addView(TextView(activity).apply {
            text = "Высокая частота увеличивает нагрузку. Частота экрана запрашивается отдельно и зависит от разрешения системы шлема."
            textSize = 24f
        })

        advanced.addView(rateLabel.apply { setTextColor(0xffffffff.toInt()); textSize = 18f })
        // Progress is offset by 20 Mbit/s, so the bar covers 20..200
        bitrate.max = 180
        // Progress 80 displays as, and is sent as, 100 Mbit/s.
        bitrate.progress = 80
        bitrate.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Only drags made by the user call edited(). Programmatic progress changes only
            // refresh the label.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) { updateRate(); if (fromUser) edited() }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        updateRate()
        advanced.addView(bitrate, LayoutParams(LayoutParams.MATCH_PARENT, 48))

        advanced.addView(TextView(activity).apply {
            text = "Детализация отрисовки игры"; setTextColor(0xffffffff.toInt()); textSize = 18f
        })
        // Labels line up with renderScales 100, 125 and 150.
        renderScale.adapter = QuestTheme.options(activity, listOf(
            "100% · обычная нагрузка",
            "125% · больше деталей, выше нагрузка",
            "150% · максимальная нагрузка"
        ))
        advanced.addView(renderScale, LayoutParams(LayoutParams.MATCH_PARENT, 54))
        advanced.addView(TextView(activity).apply {
            text = "Игра рисует крупнее, затем кадр уменьшается до разрешения потока. Если появятся рывки, верните 100%."
            setTextColor(0xffcccccc.toInt()); textSize = 15f
        })

        // Every spinner selection calls edited(), including programmatic ones. The busy and
        // updating flags filter out the programmatic ones.
        listOf<Spinner>(profile, renderScale, frameRate, codec).forEach {
            it.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = edited()
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
        // Custom starts checked, so edited() does nothing until a preset or a reply selects a
        // preset, because getOrNull(custom) is null.
        showMode(custom)

        status.setTextColor(0xffcccccc.toInt()); status.textSize = 17f; addView(status)
        save.text = "Сохранить для следующего запуска"; save.isEnabled = false
        save.setOnClickListener {
            headsetIP?.let {
                request(JSONObject()
                .put("quality", profiles[profile.selectedItemPosition])
                    .put("graphicsPreset", presets.getOrNull(selectedMode)?.getString("id") ?: "custom")
                .put("bitrateMbps", bitrate.progress + 20)
                .put("headsetIP", it)
                    .put("renderScalePercent", renderScales[renderScale.selectedItemPosition])
                    .put("frameRate", frameRates[frameRate.selectedItemPosition])
                    .put("codec", codecs[codec.selectedItemPosition]))
            }
        }
        addView(save, LayoutParams(LayoutParams.MATCH_PARENT, 56))
        addView(TextView(activity).apply {
            text = "Изменения применятся при следующем запуске игры."; textSize = 24f
            setTextColor(QuestTheme.muted); setPadding(0, 22, 0, 12)
        })
        QuestTheme.apply(this); QuestTheme.readable(this)
    }

    /**
     * Checks exactly the radio at index mode and unchecks all the others.
     */
    private fun showMode(mode: Int) {
        selectedMode = mode
        choices.forEachIndexed { i, radio -> radio.isChecked = i == mode }
    }

    /**
     * getOrNull on the spinner positions means an out-of-range position yields null and fails the
     * comparison instead of throwing.
     */
    private fun matches(preset: JSONObject) =
        profiles.getOrNull(profile.selectedItemPosition) == preset.getString("quality") &&
        bitrate.progress + 20 == preset.getInt("bitrateMbps") &&
        renderScales.getOrNull(renderScale.selectedItemPosition) == preset.getInt("renderScalePercent") &&
        frameRates.getOrNull(frameRate.selectedItemPosition) == preset.getInt("frameRate") &&
        codecs.getOrNull(codec.selectedItemPosition) == preset.getString("codec")

    /**
     * Acts only while a real preset is selected. Once custom is selected it stays selected until a
     * preset is picked or a reply matches one.
     */
    private fun edited() {
        presets.getOrNull(selectedMode)?.let {
            if (!busy && !updating && !matches(it)) showMode(custom)
        }
    }

    /**
     * For the custom index no preset exists, so the controls keep their values and the advanced
     * section is shown for editing.
     */
    private fun selectPreset(mode: Int) {
        updating = true
        presets.getOrNull(mode)?.let {
            profile.setSelection(profiles.indexOf(it.getString("quality")))
            // This is the reverse of the +20 offset; for example, 60 Mbit/s sets progress 40.
            bitrate.progress = it.getInt("bitrateMbps") - 20
            renderScale.setSelection(renderScales.indexOf(it.getInt("renderScalePercent")))
            frameRate.setSelection(frameRates.indexOf(it.getInt("frameRate")))
            codec.setSelection(codecs.indexOf(it.getString("codec")))
        } ?: run { advanced.visibility = VISIBLE }
        showMode(mode)
        updating = false
    }

    private fun updateRate() { rateLabel.text = Language.format("Поток: {0} Мбит/с", bitrate.progress + 20) }

    /**
     * A null value loads the settings with a GET. A non-null value is sent as the JSON body of a
     * PUT, and the reply is handled the same way in both cases.
     */
    private fun request(value: JSONObject?) {
        val token = token(); val host = host()
        // The token must be exactly 32 lowercase hex characters. Otherwise the method shows a
        // status, disables save and makes no network call.
        if (!Regex("[a-f0-9]{32}").matches(token)) {
            status.text = "Игровое сопряжение с ПК ещё не настроено"; save.isEnabled = false; return
        }
        // Locks every input until the UI-thread callback unlocks it.
        busy = true; choices.forEach { it.isEnabled = false }; save.isEnabled = false
        profile.isEnabled = false; bitrate.isEnabled = false; renderScale.isEnabled = false
        frameRate.isEnabled = false; codec.isEnabled = false
        status.text = if (value == null) "Читаю настройки ПК…" else "Сохраняю на ПК…"
        worker.execute {
            var connection: HttpURLConnection? = null
            try {
                connection = URL("http://$host:8788/settings").openConnection() as HttpURLConnection
                connection.connectTimeout = 3_000; connection.readTimeout = 4_000
                // Redirects are not followed, so any 3xx reply fails the 200 check below.
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Authorization", "Bearer $token")
                if (value != null) {
                    // Without this branch the connection uses HttpURLConnection's default GET.
                    connection.requestMethod = "PUT"; connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(value.toString().toByteArray()) }
                }
                // Any status other than 200 throws into the catch, which shows the connection
                // message.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("HTTP ${connection.responseCode}")
                val reply = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                val savedProfile = profiles.indexOf(reply.getString("quality"))
                val savedRate = reply.getInt("bitrateMbps")
                // Missing fields default to a render scale of 100, a frame rate of 72 and the H264
                // codec. indexOf gives -1 for values the lists do not contain, and the checks
                // below reject those.
                val savedRender = renderScales.indexOf(reply.optInt("renderScalePercent", 100))
                val savedFrameRate = frameRates.indexOf(reply.optInt("frameRate", 72))
                val savedCodec = codecs.indexOf(reply.optString("codec", "H264")).also { require(it >= 0) }
                // After a PUT, the echoed codec and frame rate must equal what was sent. A
                // mismatch throws into the catch, which shows the generic message, not the check
                // text.
                check(value == null || value.getString("codec") == codecs[savedCodec]) { "Обновите библиотеку и игровую службу на ПК" }
                require(savedFrameRate >= 0)
                check(value == null || value.getInt("frameRate") == frameRates[savedFrameRate]) { "Обновите библиотеку и игровую службу на ПК" }
                // The rate must fit the bar's 20..200 range, or setting the progress later would
                // not round-trip.
                require(savedProfile >= 0 && savedRate in 20..200 && savedRender >= 0)
                // A distinct exception type lets the catch show a separate render-detail message.
                if (value != null && value.getInt("renderScalePercent") != renderScales[savedRender]) {
                    throw UnsupportedOperationException("PC did not apply render detail")
                }
                // headsetIP is required; getString throws if the reply lacks it.
                val savedHeadset = reply.getString("headsetIP")
                // UI updates are posted to the main thread and skipped once the activity is
                // destroyed.
                activity.runOnUiThread {
                    if (activity.isDestroyed) return@runOnUiThread
                    // busy is still true during these writes, so edited() ignores the changes they
                    // cause.
                    headsetIP = savedHeadset; profile.setSelection(savedProfile); bitrate.progress = savedRate - 20
                    renderScale.setSelection(savedRender)
                    frameRate.setSelection(savedFrameRate); frameRate.isEnabled = true
                    codec.setSelection(savedCodec); codec.isEnabled = true
                    status.text = if (value == null) "Применяются при следующем запуске игры"
                        else "Сохранено. Вступит в силу при следующем запуске игры"
                    // Finds the first preset whose values match the controls. If the reply names a
                    // graphicsPreset, that preset's id must match too; without the key, a match on
                    // values alone is enough.
                    val mode = presets.indexOfFirst {
                        matches(it) && (!reply.has("graphicsPreset") || it.getString("id") == reply.optString("graphicsPreset"))
                    }
                    showMode(if (mode < 0) custom else mode)
                    choices.forEach { it.isEnabled = true }
                    busy = false; save.isEnabled = true; profile.isEnabled = true; bitrate.isEnabled = true
                    renderScale.isEnabled = true
                }
            } catch (e: Exception) {
                // After a failure, busy is cleared and save stays disabled. The inputs locked at
                // the start are not re-enabled here.
                activity.runOnUiThread {
                    if (activity.isDestroyed) return@runOnUiThread
                    status.text = if (e is UnsupportedOperationException)
                        "ПК не подтвердил детализацию. Обновите и перезапустите игровую службу Dragon Pie на компьютере."
                    else
                        "Нет связи с настройками ПК. Откройте игровую службу Dragon Pie на компьютере и повторно откройте эту панель."
                    busy = false; save.isEnabled = false
                }
            } finally { connection?.disconnect() }
        }
    }

    fun refresh() {
        // Skips while a request is in flight, so two requests never run at once.
        if (!busy) request(null)
    }
}
