/*
 * Builds a vertical settings panel with a button per video projection and per frame layout, plus a
 * room switch and a note under it. Button clicks only report a choice through `choose`. `current`,
 * the highlighted buttons and the note change only when the owner later calls show. Until the
 * first show call, no button is marked, the note is empty, and clicks build on the format that
 * VideoFormat.read returns for two nulls.
 */
package local.questlink.player

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import local.questlink.nativeclient.Language

class VideoFormatPanel(
    context: Context,
    private val choose: (VideoFormat) -> Unit,
    roomEnabled: Boolean,
    toggleRoom: (Boolean) -> Unit,
) : LinearLayout(context) {

    /**
     * Each click copies this value with one field replaced. Choosing a layout therefore keeps the
     * projection from the last show call.
     */
    private var current = VideoFormat.read(null, null)
    /**
     * Filled by buttons() in entry order and walked by show() to set the highlights.
     */
    private val projections = linkedMapOf<VideoProjection, Button>()
    private val layouts = linkedMapOf<VideoLayout, Button>()
    private val roomNote = TextView(context)
    private val room = Switch(context)

    init {
        orientation = VERTICAL
        heading(context, "Форма экрана")
        buttons(VideoProjection.entries, projections, { it.label }) { choose(current.copy(projection = it)) }
        heading(context, "Расположение кадров в файле")
        buttons(VideoLayout.entries, layouts, { it.label }) { choose(current.copy(layout = it)) }
        room.text = Language.text("Видеть комнату вокруг видео")
        room.textSize = 25f
        room.setTextColor(QuestTheme.ink)
        room.minHeight = 72
        // Set before the listener is attached, so construction never calls toggleRoom.
        room.isChecked = roomEnabled
        room.setOnCheckedChangeListener { _, checked -> toggleRoom(checked) }
        addView(room)
        roomNote.textSize = 21f
        roomNote.setTextColor(QuestTheme.muted)
        addView(roomNote)
    }

    private fun heading(context: Context, text: String) {
        addView(TextView(context).apply {
            this.text = Language.text(text)
            textSize = 26f
            setTextColor(QuestTheme.ink)
            setPadding(6, 12, 6, 4)
        })
    }

    private fun <T> buttons(
        values: List<T>,
        registry: MutableMap<T, Button>,
        label: (T) -> String,
        click: (T) -> Unit,
    ) {
        // chunked(2) splits the five layouts into rows of 2, 2 and 1, and the four projections
        // into two full rows.
        values.chunked(2).forEach { row ->
            addView(LinearLayout(context).also { line ->
                row.forEach { value ->
                    val button = Button(context).apply {
                        text = Language.text(label(value))
                        textSize = 23f
                        minHeight = 68
                        setOnClickListener { click(value) }
                    }
                    // Zero width with weight 1 gives each cell an equal share of the row.
                    line.addView(button, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                    registry[value] = button
                }
                // A spacer fills the empty half, so a lone last button stays half width instead of
                // stretching.
                if (row.size == 1) line.addView(View(context), LayoutParams(0, 1, 1f))
            })
        }
    }

    fun show(format: VideoFormat) {
        current = format
        projections.forEach { (value, button) -> button.mark(value == format.projection) }
        layouts.forEach { (value, button) -> button.mark(value == format.layout) }
        // The note depends only on the projection: one text for FULL, another for the other three.
        roomNote.text = Language.text(
            if (format.projection == VideoProjection.FULL) "Видео 360° закрывает всю комнату."
            else "Фон виден за краями экрана или панорамы."
        )
    }

    private fun Button.mark(active: Boolean) {
        QuestTheme.button(this, active)
        isSelected = active
    }

    fun roomUnavailable() {
        // If the switch was on, unchecking it fires the listener, so toggleRoom(false) is called
        // too.
        room.isChecked = false
        roomNote.text = Language.text("Шлем не смог включить вид комнаты.")
    }
}
