/*
 * Styles Android views with a dark palette and larger text and touch targets. apply walks a view
 * tree recursively, colouring buttons, seek bars and text views. readable separately walks a tree
 * to raise small text sizes and control heights. button, card and panel give views rounded
 * backgrounds built from shape. options supplies spinner rows drawn in the same colours.
 */
package local.questlink.player

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import local.questlink.nativeclient.Language

internal object QuestTheme {
    val ink = 0xffedf3fa.toInt()
    val muted = 0xff96aac1.toInt()
    val accent = 0xff62d6bd.toInt()
    private val panel = 0xff101520.toInt()
    private val surface = 0xff1a2534.toInt()

    fun options(context: Context, labels: List<String>): ArrayAdapter<String> = object : ArrayAdapter<String>(
        context,
        android.R.layout.simple_spinner_dropdown_item,
        labels,
    ) {
        // Both the closed spinner and its dropdown use the same row builder, which ignores
        // convertView and creates a fresh TextView on every call.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = row(position)
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View = row(position)
        private fun row(position: Int): TextView = TextView(context).apply {
            // A null item becomes an empty string before Language.text sees it.
            text = Language.text(getItem(position).orEmpty())
            textSize = 26f
            setTextColor(ink)
            setBackgroundColor(surface)
            setPadding(18, 16, 18, 16)
            minHeight = 72
            gravity = Gravity.CENTER_VERTICAL
        }
    }

    fun readable(root: View) {
        // textSize is in pixels, so dividing by scaledDensity gives sp; for example, 36px at
        // scaledDensity 2 is 18sp, which is raised to 24sp.
        if (root is TextView && root.textSize / root.resources.displayMetrics.scaledDensity < 24f) {
            root.textSize = 24f
        }
        // Buttons are TextViews too, so they pass the check above first and then get 26sp here.
        if (root is Button) {
            root.textSize = 26f
        }
        if (root is Button || root is Spinner || root is EditText || root is SeekBar) {
            root.minimumHeight = 72
            root.layoutParams?.let {
                // Only explicit pixel heights of 1 to 71 are raised; 0 and the negative
                // WRAP_CONTENT and MATCH_PARENT values are left alone.
                if (it.height in 1..71) {
                    it.height = 72
                    root.layoutParams = it
                }
            }
        }
        if (root is ViewGroup) for (index in 0 until root.childCount) readable(root.getChildAt(index))
    }

    fun shape(color: Int, radius: Float = 18f): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius
        }

    fun panel(view: View) {
        view.background = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(0xff172431.toInt(), panel),
        ).apply {
            cornerRadius = 24f
            setStroke(1, 0xff34465b.toInt())
        }
    }

    fun button(view: Button, primary: Boolean = false) {
        Language.watch(view)
        view.isAllCaps = false
        view.setTextColor(if (primary) panel else ink)
        view.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        // Tint is cleared so it cannot recolour the ripple's content shape.
        view.backgroundTintList = null
        // The white shape acts as the ripple mask, keeping the press effect inside the 12px
        // rounded corners.
        view.background = RippleDrawable(
            ColorStateList.valueOf(0x4662d6bd),
            shape(if (primary) accent else 0xff27384c.toInt(), 12f),
            shape(Color.WHITE, 12f),
        )
        view.setPadding(10, 6, 10, 6)
        (view.layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(3, 3, 3, 3)
    }

    fun card(view: View) {
        view.background = RippleDrawable(
            ColorStateList.valueOf(0x4162d6bd),
            shape(surface),
            shape(Color.WHITE),
        )
    }

    fun apply(root: View) {
        Language.watch(root)
        when (root) {
            is Button -> button(root, root.text.toString() == "Игры · ПК")
            is SeekBar -> {
                root.progressTintList = ColorStateList.valueOf(accent)
                root.thumbTintList = ColorStateList.valueOf(accent)
                root.secondaryProgressTintList = ColorStateList.valueOf(0xff345762.toInt())
            }
            is TextView -> {
                // Text of 20sp or larger gets the ink colour and smaller text gets muted.
                root.setTextColor(if (root.textSize / root.resources.displayMetrics.scaledDensity >= 20f) ink else muted)
                root.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            }
        }
        if (root is ViewGroup) {
            for (index in 0 until root.childCount) apply(root.getChildAt(index))
        }
    }
}
