/*
 * Loads one language's strings from the languages.json asset in init, then uses them to translate
 * texts and fill {n} placeholders. A text is translated whole, or by its label before the last ":
 * ". The chosen code lives in the "language" shared preferences. init must run first: preference
 * and save do nothing useful without the stored application context, and until strings is loaded
 * every lookup returns its input. watch walks a view tree, translating hints once and keeping
 * watched TextViews translated as their text changes.
 */
package local.questlink.nativeclient

import android.content.Context
import android.content.res.Resources
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import java.util.WeakHashMap

object Language {
    /**
     * codes and names are parallel lists: each entry of names is the display label for the code at
     * the same index.
     */
    private val codes = listOf("auto", "ru", "uk", "kk", "hi", "en", "be", "tr", "ja", "zh")
    private val names = listOf("Как в системе", "Русский", "Українська", "Қазақша",
        "हिन्दी", "English", "Беларуская", "Türkçe", "日本語", "简体中文")
    private var context: Context? = null
    private var strings = JSONObject()
    /**
     * Weak keys let watched views be garbage collected; the map only stops a view from getting a
     * second listener.
     */
    private val watched = WeakHashMap<TextView, Boolean>()

    fun getCodes() = codes

    fun getNames() = names

    fun init(value: Context) {
        context = value.applicationContext
        // A stored "auto" becomes the system locale's language, and any result not in codes falls
        // back to "en"; for example, a system language of "de" yields "en".
        val language = when (val selected = preference()) {
            "auto" -> Resources.getSystem().configuration.locales[0].language
            else -> selected
        }.takeIf { it in codes && it != "auto" } ?: "en"
        strings = try {
            value.assets.open("languages.json").bufferedReader().use { it.readText() }
                .let { JSONObject(it).getJSONObject(language) }
        } catch (_: Exception) {
            // A missing asset, bad JSON or a language absent from the file leaves strings empty,
            // so text returns its inputs unchanged.
            JSONObject()
        }
    }

    fun preference(): String =
        context?.getSharedPreferences("language", Context.MODE_PRIVATE)
            ?.getString("code", "auto") ?: "auto"

    /**
     * Only stores the code; the strings already loaded stay until init runs again. An unknown code
     * throws IllegalArgumentException from require.
     */
    fun save(code: String) {
        require(code in codes)
        context?.getSharedPreferences("language", Context.MODE_PRIVATE)
            ?.edit()
            ?.putString("code", code)
            ?.apply()
    }

    /**
     * Keeps keys that start with a digit from 1 to 4 followed by ". ", plus the one fixed prefix.
     * Sorting puts the numbered steps in order, with the prefixed entry after them, and their
     * translations are joined with blank lines.
     */
    fun guide(): String =
        strings.keys().asSequence()
            .filter { it.matches(Regex("^[1-4]\\. .*")) || it.startsWith("Если связи нет:") }
            .sorted()
            .joinToString("\n\n", transform = strings::getString)

    fun text(source: String): String {
        if (strings.has(source)) {
            return strings.getString(source)
        }
        // Translate only the label part of "label: value" texts.
        val separator = source.lastIndexOf(": ").takeIf { it > 0 } ?: return source
        // For example, "Bitrate: 40" splits at index 7, looks up "Bitrate" and returns its
        // translation followed by ": 40"; with no separator, or one at index 0, the source comes
        // back as is.
        val key = source.substring(0, separator)
        if (!strings.has(key)) return source
        return strings.getString(key) + source.substring(separator)
    }

    fun format(source: String, vararg values: Any): String {
        val template = text(source)
        // Each {n} is replaced by values[n], and an index with no value keeps its placeholder:
        // "{0} of {1}" with the single value 3 gives "3 of {1}".
        return Regex("\\{(\\d+)\\}").replace(template) { matched ->
            values.getOrNull(matched.groupValues[1].toInt())?.toString() ?: matched.value
        }
    }

    fun watch(view: View) {
        // EditText is a TextView, so it is checked first: only its hint is translated, once, and
        // its children are not visited.
        if (view is EditText) {
            view.hint = view.hint?.toString()?.let(::text)
            return
        }
        if (view is TextView) {
            if (!watched.containsKey(view)) {
                watched[view] = true
                view.text = text(view.text.toString())
                view.addTextChangedListener(object : TextWatcher {
                    var changing = false

                    override fun beforeTextChanged(
                        value: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int,
                    ) {
                    }

                    override fun onTextChanged(
                        value: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int,
                    ) {
                    }

                    override fun afterTextChanged(value: Editable?) {
                        // Setting view.text below fires this callback again; the flag stops that
                        // nested call from translating a second time.
                        if (changing) return
                        val translated = text(value.toString())
                        if (translated != value.toString()) {
                            changing = true
                            view.text = translated
                            changing = false
                        }
                    }
                })
            }
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                watch(view.getChildAt(index))
            }
        }
    }
}
