/*
 * Runs an in-game controller menu that talks to a PC over HTTP and paints itself into a bitmap,
 * which is uploaded to the currently bound GL texture. Network jobs run on one worker thread, and
 * their results come back as closures in answers, so their state changes happen on whichever
 * thread calls tick. A generation counter drops the results of jobs that were started before the
 * menu was hidden or cancelled. revision goes up on every visible change and is exposed through
 * visibleRevision. While no video is live, tick polls the PC session to decide whether the game is
 * still running, and frame, tick and finishSample time an A/B comparison of two preview modes.
 */
package local.questlink.nativeclient

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.opengl.GLES20
import android.opengl.GLUtils
import android.os.SystemClock
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors

/** Controller-driven menu drawn into an overlay texture. */
class GameOverlay(
    private val host: () -> String,
    private val token: () -> String,
    private val home: () -> Unit,
) {
    /**
     * A menu row: the label drawn by draw and the action run when the row is confirmed.
     */
    private data class Item(val name: String, val action: () -> Unit)
    /**
     * The result of one comparison window: frames per second, mean decoder delay in milliseconds,
     * and the count of long frame intervals.
     */
    private data class Sample(val fps: Int, val decoderMs: Int, val gaps: Int)
    private val controls = OverlayControls()
    /**
     * A single thread, so queued requests run one at a time in the order they were submitted.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Closures posted by worker jobs; only tick drains them.
     */
    private val answers = ConcurrentLinkedQueue<() -> Unit>()
    /**
     * draw's coordinates assume this 1024x640 size.
     */
    private val bitmap by lazy { Bitmap.createBitmap(1024, 640, Bitmap.Config.ARGB_8888) }
    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Accepts any 36 characters drawn from hex digits and hyphens; matches() requires the whole
     * string to fit.
     */
    private val uuid = Regex("""[a-fA-F0-9-]{36}""")
    /**
     * The format required of the bearer token and of session ids.
     */
    private val nonce = Regex("""[a-f0-9]{32}""")
    /**
     * True while a load job is in flight; new loads, selection moves and confirms are ignored
     * while it is set.
     */
    private var busy = false
    private var generation = 0
    private var opened = false
    /**
     * Set while a launch or a switch is pending; input ignores the menu button then, and tick
     * clears it once nothing is busy.
     */
    private var switching = false
    /**
     * 0 means no video gap is being timed.
     */
    private var disconnectedSince = 0L
    private var nextPoll = 0L
    private var polling = false
    private var hadVideo = false
    var reconnectMessage: String = ""
        private set
    /**
     * A game counts as ended only after two idle polls in a row.
     */
    private var idleConfirmedOnce = false
    private var revision = 1
    private var rows = emptyList<Item>()
    private var selected = 0
    private var title = ""
    private var subtitle = ""
    private var watchingGame = false
    /**
     * Bumped to invalidate session polls that are already on the worker.
     */
    private var watchGeneration = 0
    private var latestLive = false
    private var comparing = false
    private var comparisonSession = ""
    private var sampleMode = ""
    /**
     * Frames count only after this time, which is set 900 ms after a preview mode is confirmed.
     */
    private var sampleStart = 0L
    private var firstSample: Sample? = null
    private var matchFrames = 0
    private var gaps = 0
    private var previousFrame = 0L
    private var delayTotalMs = 0.0
    private fun tr(value: String) = Language.text(value)

    /**
     * Resets the selection to the first row but leaves opened unchanged.
     */
    private fun page(name: String, message: String, items: List<Item>) {
        title = name; subtitle = message; rows = items; selected = 0; revision++
    }

    /**
     * Bumping generation discards pending load results, and clearing busy lets a new load queue
     * behind the old job on the single worker.
     */
    private fun hide() {
        opened = false
        generation++; busy = false; revision++
    }

    /**
     * Restarts disconnection tracking; the watchGeneration bump drops any poll already running.
     */
    private fun watchNewGame() {
        watchGeneration++; watchingGame = true
        hadVideo = false; idleConfirmedOnce = false
        disconnectedSince = 0; nextPoll = 0; reconnectMessage = ""
    }
    /** Starts watching for a new game once the queued answers are processed by [tick]. */
    fun expectLaunch(id: String) { if (id.matches(uuid)) answers.offer { watchNewGame() } }

    /**
     * Error page reached from failed loads; it forces the menu open.
     */
    private fun problem(message: String) {
        opened = true
        page("Dragon Pie", tr(message), listOf(
            Item(tr("Библиотека")) { library() },
            Item(tr("Главное меню")) { hide(); home() },
            Item(tr("Вернуться в игру")) { hide() })
        )
    }

    private fun root(message: String = ""): Unit = page("Dragon Pie", message, listOf(
        Item(tr("Вернуться в игру")) { hide() },
        Item(tr("Библиотека")) { library() },
        Item(tr("Сравнение изображения A/B")) { comparePage() },
        Item(tr("Меню игры")) { hide(); controls.sendGameMenu(SystemClock.elapsedRealtime()) },
        Item(tr("Завершить игру")) { choose(null, "") },
        Item(tr("Главное меню")) { hide(); home() }))

    // The response body is capped at 2,000,000 chars before it reaches the parser.
    private fun request(route: String, post: Boolean = false): JSONObject {
        // The host must be a dotted quad of 1–3 digit parts in 0..255, so a host name or a part
        // such as 256 makes require throw.
        val peer = host(); require(peer.split('.').let { it.size == 4 && it.all { part -> part.length in 1..3 && part.all { c -> c in '0'..'9' } && part.toInt() in 0..255 } })
        val bearer = token(); if (!bearer.matches(nonce)) throw GameControlError("Нет доступа: проверьте сопряжение с ПК")
        // Plain HTTP on fixed port 8788.
        val connection = URL("http://$peer:8788$route").openConnection() as HttpURLConnection
        try {
            // Launch gets a 20 s read timeout, other routes 3 s; with redirects off, a 3xx
            // response falls through to the non-2xx check.
            connection.instanceFollowRedirects = false; connection.connectTimeout = 1800; connection.readTimeout = if (route.endsWith("/launch")) 20000 else 3000
            connection.requestMethod = if (post) "POST" else "GET"; connection.setRequestProperty("Authorization", "Bearer $bearer")
            // A POST sends an empty body of fixed length 0.
            if (post) { connection.doOutput = true; connection.setFixedLengthStreamingMode(0); connection.outputStream.close() }
            if (connection.responseCode !in 200..299) throw GameControlError.from(connection, route.endsWith("/launch"))
            return JSONObject(connection.inputStream.bufferedReader().use {
                // Reads in 4096-char chunks; require throws before appending any chunk that would
                // push the total past the cap.
                val out = StringBuilder(); val buffer = CharArray(4096); while (true) { val read = it.read(buffer); if (read < 0) break; require(out.length + read <= 2_000_000); out.append(buffer, 0, read) }; out.toString()
            })
        } finally { connection.disconnect() }
    }

    /**
     * Runs one job at a time; a call made while busy returns silently, so a second menu action
     * during a wait is lost.
     */
    private fun <T> load(job: () -> T, complete: (T) -> Unit) {
        if (busy) return
        val taskGeneration = generation; busy = true; subtitle = tr("Ожидание ответа ПК"); revision++
        worker.execute {
            // Any exception, including a failed require or check inside the job, becomes a failed
            // result.
            val result = runCatching(job)
            answers.offer {
                // A result from an older generation is dropped without touching busy.
                if (taskGeneration == generation) {
                    busy = false
                    // Any failure also ends a running comparison before the error page is shown.
                    result.fold(complete) { error ->
                        comparing = false; sampleMode = ""; problem((error as? GameControlError)?.label ?: "Проверьте подключение к ПК")
                    }
                }
            }
        }
    }

    /**
     * Only entries whose id passes the uuid check become rows, and a Back row is always appended.
     */
    private fun library(message: String = ""): Unit = load({ request("/games").getJSONArray("games") }) { games ->
        rows = buildList {
            for (index in 0 until games.length()) {
                val item = games.getJSONObject(index); val id = item.optString("id"); val name = item.optString("name")
                if (id.matches(uuid)) add(Item(name) { choose(id, name) })
            }; add(Item(tr("Назад")) { root() })
        }; selected = 0; title = tr("Библиотека")
        // The hint depends on the raw array length, so filtered-out entries still suppress it.
        subtitle = tr(if (games.length() == 0) "Добавьте игры в Dragon Pie на ПК" else message)
        revision++
    }

    /**
     * A null newId means "end the current game"; the action taken depends on what the PC reports
     * as active.
     */
    private fun choose(newId: String?, newName: String): Unit = load({ request("/session") }) { json ->
        val active = json.optJSONObject("active")
        when {
            active == null && json.optBoolean("launching") -> root(tr("Ожидание ответа ПК"))
            active == null && newId == null -> root(tr("Игра завершена"))
            // launch starts a nested load; this works because the answer clears busy before
            // calling complete.
            active == null -> launch(newId!!)
            active.optString("id") == newId -> hide()
            else -> {
                // A different game is running, so the user must confirm before switch closes that
                // session.
                val session = active.getString("session"); val name = active.optString("name")
                page(name, tr("Сохраните игру перед выходом"), listOf(
                    Item(tr("Вернуться в игру")) { hide() },
                    Item(if (newId == null) tr("Завершить игру") else "${tr("Запустить")} · $newName") { switch(session, newId) }))
            }
        }
    }

    /**
     * switching is set before the request so the menu button is ignored until tick sees nothing
     * busy.
     */
    private fun launch(id: String) { require(id.matches(uuid)); switching = true
        load({ request("/games/$id/launch", true) }) { watchNewGame(); hide() }
    }

    private fun comparePage() {
        // Without live video, the comparison falls back to choose with a fixed game id and label.
        if (!latestLive) return choose("d5b31f6a-02fb-4858-901e-8e4bb721bfc3", "Dragon Pie · A/B")
        page(tr("Сравнение изображения A/B"), tr("По 8 секунд на режим. Смотрите в одну точку."),
            listOf(Item(tr("Начать сравнение")) {
                // getJSONObject throws when nothing is active, which ends on the problem page.
                load({ request("/session").getJSONObject("active").getString("session") }) { session ->
                    if (session.matches(nonce)) { comparisonSession = session; firstSample = null; comparing = true; startSample("standard") }
                }
            }, Item(tr("Назад")) { root() }))
    }

    /**
     * Asks the PC for the preview mode, then polls up to 12 times at 180 ms (about 2.2 s) until
     * the active session reports that mode; a changed session or a mode never applied fails the
     * load. On success the menu closes and counting starts 900 ms later.
     */
    private fun startSample(mode: String) { val session = comparisonSession
        load({
            request("/session/$session/preview/$mode", true); var applied = false
            repeat(12) { if (!applied) { Thread.sleep(180); val active = request("/session").optJSONObject("active"); check(active?.optString("session") == session); applied = active!!.optString("detail") == mode } }; check(applied)
        }) { opened = false; sampleMode = mode; matchFrames = 0; gaps = 0; delayTotalMs = 0.0; previousFrame = 0L; revision++; sampleStart = SystemClock.elapsedRealtime() + 900 }
    }

    fun frame(delayNs: Long, hz: Int) {
        val now = SystemClock.elapsedRealtime(); if (!comparing || sampleMode.isEmpty() || now < sampleStart) return
        // An interval longer than two frame periods counts as a gap: at 60 Hz the limit is 33.3
        // ms, so a 40 ms interval counts; hz below 1 is treated as 1.
        val limit = 2000.0 / hz.coerceAtLeast(1); previousFrame.takeIf { it != 0L && now - it > limit }?.let { gaps++ }
        previousFrame = now; matchFrames++; delayTotalMs += delayNs / 1_000_000.0
    }

    private fun finishSample(now: Long) {
        // For example, 480 frames counted over 8000 ms gives 60 FPS; tick calls this only after at
        // least 8 s.
        val result = Sample((matchFrames * 1000.0 / (now - sampleStart)).toInt(), if (matchFrames > 0) (delayTotalMs / matchFrames).toInt() else 0, gaps)
        val session = comparisonSession; val mode = sampleMode; sampleMode = ""
        // Fewer than 20 frames aborts the whole comparison.
        if (matchFrames < 20) { comparing = false; opened = true; root(tr("Недостаточно кадров для сравнения")); return }
        // A is always the "standard" run; its result is kept while B runs in "center" mode.
        if (mode == "standard") { firstSample = result; startSample("center"); return }
        val first = firstSample ?: return; val second = result
        // A mode wins with 3+ more FPS and no more gaps, or no fewer FPS and 3+ fewer gaps, at most 2 ms slower decoding.
        val winner = when {
            // Example: A at 60 FPS, 1 gap, 10 ms against B at 56 FPS, 1 gap, 11 ms gives A, since
            // 60 ≥ 59, the gaps are equal and 10 ≤ 13.
            smoother(first, second) -> "A"
            smoother(second, first) -> "B"
            else -> ""
        }
        comparing = false
        // Rows are A, B, repeat and back; saving sends the mode tied to that letter.
        opened = true; page(tr("Сравнение изображения A/B"), tr("FPS · декодер · длинные интервалы"), listOf(Item(choice(winner,"A",first)) { save(session,"standard") }, Item(choice(winner,"B",second)) { save(session,"center") }, Item(tr("Повторить")) { comparePage() }, Item(tr("Назад")) { root() }))
        // Preselects B when B won; otherwise page leaves row A selected.
        if (winner == "B") selected = 1
    }
    private fun numbers(value: Sample) = "${value.fps} FPS · ${value.decoderMs} ms · ${value.gaps} ↯"
    private fun smoother(first: Sample, second: Sample) =
        (first.fps >= second.fps + 3 && first.gaps <= second.gaps || first.fps >= second.fps && first.gaps + 3 <= second.gaps) &&
            first.decoderMs <= second.decoderMs + 2
    private fun choice(winner: String, letter: String, sample: Sample): String {
        val label = tr(if (letter == "A") "Сохранить A" else "Сохранить B")
        return (if (winner == letter) "★  " else "") + label + "    " + numbers(sample)
    }
    /**
     * Sends the chosen mode for the session, then hides the menu.
     */
    private fun save(session: String, mode: String) = load({ request("/session/$session/save/$mode", true) }) { hide() }

    /**
     * Closes the old session, then polls every 350 ms for up to 12 s until nothing is active or
     * launching. It fails if a different session appears, and it launches newId only after a
     * confirmed stop.
     */
    private fun switch(oldSession: String, newId: String?) {
        if (!oldSession.matches(nonce) || switching) return; switching = true
        load({
            request("/session/$oldSession/close", true); val until = SystemClock.elapsedRealtime() + 12_000; var stopped = false
            while (!stopped && SystemClock.elapsedRealtime() < until) { Thread.sleep(350); val state = request("/session"); val active = state.optJSONObject("active");
                if (active != null && active.optString("session") != oldSession) throw GameControlError("Сеанс игры на ПК изменился. Выберите игру ещё раз."); stopped = active == null && !state.optBoolean("launching") }
            if (stopped && newId != null) request("/games/$newId/launch", true); stopped
        }) { stopped ->
            switching = false
            if (stopped) {
                if (newId != null) {
                    watchNewGame(); hide()
                } else {
                    // Ending without a new launch stops watching, so the poller does not report a
                    // disconnect.
                    watchGeneration++; watchingGame = false
                    library("Игра завершена")
                }
            } else root(tr("Завершите игру через её меню"))
        }
    }

    /** Runs queued answers on the calling thread and polls the PC while no video arrives. */
    fun tick(live: Boolean) {
        // Video coming back invalidates any poll still on the worker.
        if (live && !latestLive) watchGeneration++
        latestLive = live
        // Runs every queued answer, including answers queued by the ones that run here.
        while (true) (answers.poll() ?: break).invoke()
        if (!busy) switching = false
        val now = SystemClock.elapsedRealtime()
        // Losing video mid-comparison cancels it; the generation bump drops any pending preview
        // answer.
        if (comparing && !live) {
            generation++; busy = false; comparing = false; opened = true; sampleMode = ""
            root(tr("Недостаточно кадров для сравнения"))
        } else if (comparing && sampleMode.isNotEmpty() && now - sampleStart >= 8_000) finishSample(now)
        // Live video clears all disconnection state, and no poll runs.
        if (live) {
            watchingGame = true; hadVideo = true; idleConfirmedOnce = false
            disconnectedSince = 0; reconnectMessage = ""; return
        }
        if (!watchingGame) return
        if (disconnectedSince == 0L) disconnectedSince = now
        // Waits 1.2 s without video before the first poll, then polls at most every 4 s, one poll
        // at a time, and never while a load is busy.
        if (now - disconnectedSince <= 1_200 || now < nextPoll || polling || busy) return
        polling = true; nextPoll = now + 4_000; val watching = watchGeneration
        worker.execute {
            // True while launching or with an active session; a missing "active" key or
            // "launching" field counts as a failure.
            val result = runCatching { val response = request("/session"); require(response.has("active")); response.getBoolean("launching") || response.optJSONObject("active") != null }
            answers.offer {
                polling = false
                // The answer is ignored if video returned, the watch was restarted or stopped, or
                // a load is running.
                if (watching != watchGeneration || latestLive || !watchingGame || busy) return@offer
                val running = result.getOrNull()
                if (running == null) { idleConfirmedOnce = false; reconnectMessage = (result.exceptionOrNull() as? GameControlError)?.label ?: "Проверьте подключение к ПК" }
                else if (running) { idleConfirmedOnce = false; reconnectMessage = if (hadVideo) "Игра работает на ПК. Восстанавливаем изображение." else "Ожидание ответа ПК" }
                else if (!idleConfirmedOnce) { idleConfirmedOnce = true; nextPoll = SystemClock.elapsedRealtime() + 900 }
                else {
                    // The second idle result in a row ends the watch; the library opens only if
                    // the menu was closed.
                    watchingGame = false; reconnectMessage = if (hadVideo) "Игра завершена" else "Игра завершилась до появления изображения."
                    if (!opened) { opened = true; root(); library(reconnectMessage) }
                }
            }
        }
    }

    /**
     * controls.filter gets the packet, the time and four callbacks; going by their bodies, these
     * read opened, toggle the menu, move the selection and run the selected row.
     */
    fun input(packet: ByteArray) {
        controls.filter(packet, SystemClock.elapsedRealtime(), { opened }, {
            // During a comparison the menu button cancels it and opens the root menu.
            if (switching) Unit
            else if (comparing) { generation++; comparing = false; sampleMode = ""; busy = false; opened = true; root() }
            else if (opened) hide() else { opened = true; root() }
        }, { step -> if (!busy && rows.isNotEmpty()) { selected = (selected + step).coerceIn(rows.indices); revision++ } },
        { if (!busy) rows.getOrNull(selected)?.action?.invoke() })
    }

    // 0 while nothing is shown; revision starts at 1, so a hidden state never matches a visible one.
    fun visibleRevision(): Int = if (opened || comparing && sampleMode.isNotEmpty()) revision else 0

    /**
     * Ellipsizes so the text ends before x = 970.
     */
    private fun label(canvas: Canvas, text: String, x: Float, y: Float, size: Float, color: Int) {
        paint.color = color; paint.textSize = size
        canvas.drawText(TextUtils.ellipsize(text, paint, 970f - x, TextUtils.TruncateAt.END).toString(), x, y, paint)
    }

    fun draw() {
        // The canvas is mirrored vertically, so the coordinates below are top-down but the bitmap
        // rows are stored bottom-up.
        Canvas(bitmap).apply { translate(0f, 640f); scale(1f, -1f) }.also { canvas ->
            val accent = Color.rgb(99, 222, 196)
            // When closed, only the mode badge shown during sampling is drawn over a transparent
            // bitmap.
            if (!opened) {
                bitmap.eraseColor(Color.TRANSPARENT)
                paint.color = Color.rgb(18, 28, 40); canvas.drawRoundRect(275f, 563f, 749f, 633f, 20f, 20f, paint)
                label(canvas, tr(if (sampleMode == "standard") "A · исходное" else "B · приоритет центра"), 298f, 612f, 32f, accent)
            } else {
                canvas.drawColor(Color.rgb(18, 28, 40))
                label(canvas, title, 48f, 78f, 52f, Color.WHITE)
                paint.color = accent; paint.textSize = 29f
                // The subtitle wraps to 924 px, up to 4 lines.
                val text = StaticLayout.Builder.obtain(subtitle, 0, subtitle.length, paint, 924).setMaxLines(4).setEllipsize(TextUtils.TruncateAt.END).setIncludePad(false).build()
                canvas.save(); canvas.translate(50f, 101f); text.draw(canvas); canvas.restore()
                val top = maxOf(153, text.height + 115)
                // Example: top 153 gives (342 / 83) + 1 = 5 rows; top 300 gives 195 / 83 + 1 = 3.
                val capacity = ((495 - top) / 83 + 1).coerceIn(1, 5)
                // Scroll so that the row after the selection stays visible.
                val first = (selected - capacity + 2).coerceIn(0, (rows.size - capacity).coerceAtLeast(0))
                // Rows are 70 px tall on an 83 px pitch.
                rows.drop(first).take(capacity).forEachIndexed { row, item -> val y=top+row*83f
                    paint.color = if (row + first == selected) Color.rgb(39, 102, 96) else Color.rgb(35, 49, 66)
                    canvas.drawRoundRect(38f, y, 986f, y + 70f, 14f, 14f, paint); label(canvas, item.name, 63f, y + 48f, 36f, Color.WHITE)
                }
                label(canvas, tr("Стик ↑↓ · курок — выбрать · ☰ — вернуться"), 50f, 611f, 27f, accent)
            }
        }
        // Writes into level 0 of whatever 2D texture is bound on the calling GL context, so that
        // texture must be at least 1024x640.
        GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap)
    }

    /**
     * Interrupts the worker; answers that are already queued run only if tick is called again.
     */
    fun close() {
        worker.shutdownNow()
    }
}
