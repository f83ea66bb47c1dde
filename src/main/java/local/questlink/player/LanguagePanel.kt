/*
 * Shows a vertical panel with a heading, a spinner of language names and a restart hint, and saves
 * the chosen language code through `Language.save`. The spinner's positions are matched to
 * `Language.getCodes()` by index, so names and codes must be in the same order.
 */
package local.questlink.player

import android.app.Activity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import local.questlink.nativeclient.Language

class LanguagePanel(activity: Activity) : LinearLayout(activity) {
    init {
        orientation = VERTICAL
        addView(TextView(activity).apply { text = "Язык"; textSize = 30f })
        addView(Spinner(activity).apply {
            adapter = QuestTheme.options(activity, Language.getNames())
            // Preselects the saved preference. If it is not among the codes, `indexOf` gives -1,
            // which is raised to 0, the first entry.
            setSelection(Language.getCodes().indexOf(Language.preference()).coerceAtLeast(0))
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The position from the names adapter is used as an index into the codes list.
                    Language.save(Language.getCodes()[position])
                }
                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        }, LayoutParams(MATCH_PARENT, 76))
        addView(TextView(activity).apply {
            text = "После смены языка перезапустите приложение."
            textSize = 24f
        })
        // Styling runs after all three children have been added.
        QuestTheme.apply(this)
        QuestTheme.readable(this)
    }
}
