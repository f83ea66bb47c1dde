/*
 * Builds a vertical panel of image-processing controls whose values persist in the "game_display"
 * SharedPreferences. Each slider stores its value in hundredths, so 100 means 1.00. A SeekBar
 * cannot start below zero, so each bar's progress is offset by that slider's minimum. The stats
 * checkbox writes its flag on every toggle. The reset button walks every registered bar and uses
 * the key and minimum kept in the bar's tag to write defaults and move the bars.
 */
package local.questlink.player

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import java.util.Locale
import local.questlink.nativeclient.Language

class DisplaySettingsPanel(activity: Activity) : LinearLayout(activity) {
    val prefs: SharedPreferences =
        activity.getSharedPreferences("game_display", Context.MODE_PRIVATE)
    /**
     * Sliders are added here in creation order so the reset button can find every bar without
     * keeping separate references.
     */
    private val bars = mutableListOf<SeekBar>()

    init {
        orientation = LinearLayout.VERTICAL
        addView(TextView(activity).apply {
            text = "Цвет изображения"
            textSize = 34f
        })
        addView(TextView(activity).apply {
            text = "Обработка в шлеме, без изменения видеопотока. Применяется " +
                    "при следующем переходе в игровой режим. На видеоплеер не влияет."
            textSize = 24f
        })
        addSlider(activity, "gamma", "Гамма · выше — светлее", 70, 150)
        addSlider(activity, "contrast", "Контраст", 75, 125)
        addSlider(activity, "saturation", "Насыщенность", 0, 150)
        addSlider(
            activity, "sharpness", "Резкость · 0 — выключена", 0, 100, default = 0,
        )
        addView(CheckBox(activity).apply {
            text = Language.text("Статистика потока в игре")
            textSize = 26f
            isChecked = prefs.getBoolean("streamStats", false)
            setOnCheckedChangeListener { _, checked ->
                prefs.edit().putBoolean("streamStats", checked).apply()
            }
        })
        addView(Button(activity).apply {
            text = "Сбросить обработку изображения"
            setOnClickListener {
                prefs.edit().apply {
                    for (bar in bars) {
                        @Suppress("UNCHECKED_CAST")
                        val spec = bar.tag as Pair<String, Int>
                        // Sharpness resets to 0 (off) and every other slider to 100; progress is
                        // then offset by the minimum, e.g. gamma 100 − 70 = 30.
                        val def = if (spec.first == "sharpness") 0 else 100
                        bar.progress = def - spec.second
                        putInt(spec.first, def)
                    }
                }.apply()
            }
        }, LayoutParams(LayoutParams.MATCH_PARENT, 76))
        QuestTheme.apply(this)
        QuestTheme.readable(this)
    }

    private fun addSlider(
        activity: Activity,
        key: String,
        name: String,
        min: Int,
        max: Int,
        default: Int = 100,
    ) {
        val label = TextView(activity).apply { textSize = 26f }
        addView(label)
        val seekBar = SeekBar(activity)
        bars.add(seekBar)
        seekBar.max = max - min
        // Stored values are clamped into range before offsetting, e.g. gamma stored as 200 becomes
        // 150, which gives progress 80.
        seekBar.progress = prefs.getInt(key, default).coerceIn(min, max) - min
        fun update(value: Int) {
            // The label shows hundredths as a decimal, e.g. 120 becomes "1.20"; Locale.US keeps
            // the dot separator.
            label.text = "$name: ${"%.2f".format(Locale.US, value / 100f)}"
        }
        update(seekBar.progress + min)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                update(progress + min)
            }
            override fun onStartTrackingTouch(bar: SeekBar) = Unit
            override fun onStopTrackingTouch(bar: SeekBar) {
                // The value is saved only when the drag ends, not on every intermediate step.
                prefs.edit().putInt(key, bar.progress + min).apply()
            }
        })
        // Tag keeps the preference key and the slider's minimum for the reset button
        seekBar.tag = key to min
        addView(seekBar, LayoutParams(LayoutParams.MATCH_PARENT, 76))
    }
}
