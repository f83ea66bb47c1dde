/*
 * Shows the PC's game library as a two-column grid of cards and asks the PC to launch a chosen
 * game over HTTP on port 8788, sending a bearer key. Both refresh and a card click go through
 * request, which runs the network call on the worker executor and hands the result back to the UI
 * thread. There, showGames rebuilds the grid, or enterGame is called after a launch. The busy flag
 * allows one request at a time, and generation lets cover downloads started for an older grid
 * discard their bitmaps.
 */
package local.questlink.player

import android.app.Activity
import android.graphics.BitmapFactory
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import local.questlink.nativeclient.GameControlError
import local.questlink.nativeclient.Language
import org.json.JSONArray
import org.json.JSONObject

/**
 * host and token are read again on every request and card click, so changing them takes effect
 * without rebuilding the panel; enterGame receives the launched game's id, or null to join a game
 * that is already running.
 */
class GameLibraryPanel(
    private val activity: Activity,
    private val worker: Executor,
    private val host: () -> String,
    private val token: () -> String,
    private val enterGame: (String?) -> Unit
) : LinearLayout(activity) {
    private val gallery = LinearLayout(activity).apply { orientation = VERTICAL }
    private val status = TextView(activity)
    private val refreshButton = Button(activity)
    /**
     * Set at the start of request and cleared only by ready on the UI thread; refresh and request
     * both return early while it is set.
     */
    private var busy = false
    /**
     * Bumped each time the grid is rebuilt; each cover download remembers the value from its own
     * build.
     */
    private var generation = 0
    /**
     * Decoded from the app's assets once, on first use, and shared as the placeholder bitmap by
     * every card in this panel.
     */
    private val fallback by lazy {
        activity.assets.open("dragon-pie.png").use(BitmapFactory::decodeStream)
    }

    init {
        orientation = VERTICAL
        addView(gallery, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        status.setTextColor(0xffcccccc.toInt())
        status.textSize = 16f
        addView(status)
        LinearLayout(activity).also {
            addView(it)
            refreshButton.text = "Обновить игры"
            refreshButton.setOnClickListener { refresh() }
            it.addView(refreshButton, LayoutParams(MATCH_PARENT, 56))
        }
        addView(Button(activity).apply {
            text = "Перейти к уже запущенной игре"
            setOnClickListener { enterGame(null) }
        }, LayoutParams(MATCH_PARENT, 52))
        QuestTheme.apply(this)
        QuestTheme.readable(this)
    }

    fun refresh() {
        if (!busy) request(null)
    }

    private fun request(id: String?) {
        val apiKey = token(); val address = host()
        // The key must be exactly 32 lowercase hex characters; anything else stops here before
        // busy is set, so the button stays usable.
        if (!Regex("[a-f0-9]{32}").matches(apiKey)) {
            status.text = "Сначала подключите игровой режим к ПК"; return
        }
        if (busy) return
        busy = true; refreshButton.isEnabled = false
        status.text = if (id == null) "Читаю библиотеку ПК…" else "ПК проверяет и запускает игру…"
        worker.execute {
            var connection: HttpURLConnection? = null
            try {
                // Without an id this is GET /games; with an id the path becomes /games/<id>/launch
                // and the method is switched to POST below.
                connection = (URL("http://$address:8788${id?.let { "/games/$it/launch" } ?: "/games"}")
                    .openConnection() as HttpURLConnection).apply {
                    connectTimeout = 3000
                    readTimeout = 20_000
                    // Redirects are not followed, so a 3xx reply fails the status check below.
                    instanceFollowRedirects = false
                    setRequestProperty("Authorization", "Bearer $apiKey")
                    if (id != null) requestMethod = "POST"
                }
                // The list must answer 200 and a launch 202; any other code becomes a
                // GameControlError, whose label is later shown as the status.
                val expected = if (id == null) HttpURLConnection.HTTP_OK
                    else HttpURLConnection.HTTP_ACCEPTED
                if (connection.responseCode != expected) {
                    throw GameControlError.from(connection, id != null)
                }
                // Reading and JSON parsing stay on the worker thread; malformed JSON or a missing
                // games array lands in the generic catch below.
                val text = connection.inputStream.bufferedReader().use { it.readText() }
                val value = JSONObject(text); val games = id == null
                    val entries = if (games) value.getJSONArray("games") else null
                activity.runOnUiThread {
                    // If the activity is gone, nothing is touched and ready is not called.
                    if (activity.isDestroyed) return@runOnUiThread
                    if (games) {
                        showGames(entries!!, address, apiKey)
                        val last = value.optJSONObject("lastExit")
                        // The exit report appears only when lastExit's id matches a listed game;
                        // with no lastExit, optString returns a string that never equals null, so
                        // crashed stays null.
                        val crashed = (0 until entries.length())
                            .map(entries::getJSONObject).firstOrNull { it.optString("id") == last?.optString("id") }
                        status.text = if (crashed != null && last != null) Language.format(
                            "Предыдущий сеанс: {0}. Игра завершилась с кодом {1}. Подробности доступны на ПК.",
                            crashed.getString("name"), last.getInt("exitCode")
                        ) else if (entries.length() == 0) "Добавьте игры в Dragon Pie на ПК" else ""
                    } else {
                        status.text = "Запрос принят. Ожидаем изображение игры…"
                        enterGame(id)
                    }
                    ready()
                }
            } catch (error: Exception) {
                activity.runOnUiThread {
                    if (activity.isDestroyed) return@runOnUiThread
                    // A GameControlError shows its own label, while timeouts, connection failures
                    // and parse errors share one message that points to the join button.
                    status.text = Language.text(
                        if (error is GameControlError) error.label
                        else "Нет ответа от ПК. Проверьте игровую службу. Если запуск уже начался, перейдите к игре кнопкой ниже"
                    )
                    ready()
                }
            } finally {
                // Runs whether the call succeeded or threw, after the UI update has been posted.
                connection?.disconnect()
            }
        }
    }

    private fun ready() {
        busy = false
        refreshButton.isEnabled = true
    }

    companion object {
        /**
         * Shared by all panels, so at most two cover downloads run at once, separately from the
         * list and launch worker.
         */
        private val artworkWorker = Executors.newFixedThreadPool(2)
    }

    private fun showGames(entries: JSONArray, address: String, key: String) {
        // Captured per build so that covers from an earlier grid are dropped when they arrive
        // after a refresh.
        val currentGeneration = ++generation
        gallery.removeAllViews()
        var row: LinearLayout? = null
        for (index in 0 until entries.length()) {
            // Even indices open a new row, so games pair as 0 and 1, 2 and 3, and so on.
            if (index % 2 == 0) LinearLayout(activity).also {
                row = it
                gallery.addView(it, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            }
            val game = entries.getJSONObject(index)
            val gameId = game.getString("id")
            val title = game.getString("name")
            val card = LinearLayout(activity).apply {
                orientation = VERTICAL
                background = QuestTheme.shape(0xff1f2d3c.toInt(), 12f)
                clipToOutline = true
                contentDescription = title
                isFocusable = true
                setOnClickListener {
                    // The click launches only if host and key still match those the list was
                    // fetched with; otherwise it reloads the list instead.
                    if (address == host() && key == token()) request(gameId) else refresh()
                }
            }
            // Width 0 with weight 1 splits each row evenly between its two cards.
            row!!.addView(card, LayoutParams(0, WRAP_CONTENT, 1f).apply {
                setMargins(5, 5, 5, 9)
            })
            val cover = CoverImageView(activity).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                setBackgroundColor(0xff0f1925.toInt())
                setImageBitmap(fallback)
            }
            card.addView(cover, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            card.addView(TextView(activity).apply { text = title; textSize = 24f; setTextColor(QuestTheme.ink); setSingleLine(); ellipsize = TextUtils.TruncateAt.END; setPadding(14, 8, 14, 12) })
            val compatibility = when (game.optString("compatibility")) {
                "alyx_quest3" -> "Quest 3 · OpenComposite · звук и перчатки проверены. X/A требуют проверки."
                "calibration" -> "Сравните детализацию и плавность на своём подключении"
                else -> "Совместимость пока не проверена"
            }
            card.addView(TextView(activity).apply { text = Language.text(compatibility); textSize = 16f; setTextColor(0xffcccccc.toInt()); setPadding(14, 0, 14, 12) })
            // With an odd count, the last row holds a single card, so an empty weighted spacer
            // keeps it at half width; five games leave row three as a card plus a spacer.
            if (index == entries.length() - 1 && index % 2 == 0) row!!.addView(View(activity), LayoutParams(0, 1, 1f).apply { setMargins(5, 0, 5, 0) })

            artworkWorker.execute {
                var artworkConnection: HttpURLConnection? = null
                try { artworkConnection = (URL("http://$address:8788/games/$gameId/cover")
                    .openConnection() as HttpURLConnection).apply {
                    instanceFollowRedirects = false; connectTimeout = 2000; readTimeout = 3000
                    setRequestProperty("Authorization", "Bearer $key")
                }
                if (artworkConnection.responseCode != HttpURLConnection.HTTP_OK) {
                    return@execute
                }
                val size = artworkConnection.contentLength
                // contentLength is -1 when the server sends no length, so such covers are skipped,
                // along with empty ones and those over 4 MiB.
                if (size !in 1..(4 * 1024 * 1024)) { return@execute }
                val data = artworkConnection.inputStream.use { it.readBytes() }
                // This first decode reads only the dimensions; a width or height of 0 or less
                // means BitmapFactory could not read the bytes as an image.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                    return@execute
                }
                // inSampleSize starts at 0, hence the coerceAtLeast(1) calls; a 2000x1000 cover
                // steps through 1, 2 and 4 and decodes at 500x250.
                bounds.inJustDecodeBounds = false
                // Halve the decoded size until the cover fits within 900x600.
                while (
                    bounds.outWidth / bounds.inSampleSize.coerceAtLeast(1) > 900 ||
                    bounds.outHeight / bounds.inSampleSize.coerceAtLeast(1) > 600
                ) bounds.inSampleSize = bounds.inSampleSize.coerceAtLeast(1) * 2
                // A failed full decode returns null and leaves the placeholder in place.
                val image = BitmapFactory.decodeByteArray(data, 0, data.size, bounds) ?: return@execute
                activity.runOnUiThread {
                    // A bitmap that arrives after the activity ends, or after the grid was
                    // rebuilt, is recycled instead of shown.
                    if (activity.isDestroyed || generation != currentGeneration) image.recycle()
                    else {
                        // CENTER_CROP fills the 16:9 frame with the real cover, while the
                        // placeholder stays whole under FIT_CENTER.
                        cover.scaleType = ImageView.ScaleType.CENTER_CROP
                        cover.setImageBitmap(image)
                    }
                }
                } catch (error: IOException) {
                    // The card keeps its fallback cover.
                } finally { artworkConnection?.disconnect() }
            }
        }
    }
}
