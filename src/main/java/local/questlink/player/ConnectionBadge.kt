/*
 * Shows whether the paired PC at the stored host answers, and measures download speed from it.
 * While the view is attached, it polls the host's settings endpoint every three seconds on a
 * background thread. The result then comes back on the UI thread, where it updates the label and,
 * when reachability changes, animates the emblem tint between red and blue. The speed button
 * streams from the speed endpoint for three seconds, compares the rate with the target the server
 * sends in a header, stores the result in shared preferences and shows a rating. Both paths
 * recheck the stored host and token before using a result, so answers for a replaced pairing are
 * dropped.
 */
package local.questlink.player

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.SystemClock
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

import local.questlink.nativeclient.Language

/**
 * The open callback is invoked only by the connection button.
 */
class ConnectionBadge(private val activity: Activity, open: () -> Unit) : LinearLayout(activity) {
    private val prefs = activity.getSharedPreferences("questlink", Context.MODE_PRIVATE)
    private val red = Color.rgb(0xFF, 0x3A, 0x5F)
    private val blue = Color.rgb(0x30, 0xB4, 0xFF)
    private val outline = ImageView(activity)
    private val glow = ImageView(activity)
    private val label = TextView(activity)
    private val speed = Button(activity)
    private val result = TextView(activity)
    private var animation: ValueAnimator? = null
    private var online = false
    private var measuredHost = ""
    /**
     * Holds the emblem colour as last set by the animator, so a new animation starts from wherever
     * the previous one stopped.
     */
    private var tint = red
    // Bumped on every check and on detach so that stale results are ignored
    private var generation = 0
    /**
     * Each run of checkConnection schedules the next one, so only one poll chain is active while
     * the view is attached.
     */
    private val poll = Runnable { checkConnection() }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        QuestTheme.panel(this)
        val emblem = FrameLayout(activity)
        listOf(glow, outline).forEach {
            it.setImageResource(R.drawable.dragon_pie)
            it.setColorFilter(red)
            emblem.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        // The glow copy is added first, so the blurred image sits under the sharp outline;
        // setRenderEffect needs API level 31.
        glow.setRenderEffect(RenderEffect.createBlurEffect(6f, 6f, Shader.TileMode.DECAL))
        addView(emblem, LayoutParams(94, 94))
        label.textSize = 22f
        label.setTextColor(QuestTheme.ink)
        label.text = Language.text("Нет связи с ПК")
        addView(label)
        addView(Button(activity).apply { text = "Подключение"; QuestTheme.button(this); setOnClickListener { open() } }, LayoutParams(MATCH_PARENT, 72))
        speed.text = "Проверить скорость"
        QuestTheme.button(speed)
        speed.setOnClickListener { measureSpeed() }
        addView(speed, LayoutParams(MATCH_PARENT, 72))
        result.textSize = 20f
        result.gravity = Gravity.CENTER
        result.setTextColor(QuestTheme.ink)
        addView(result, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    private fun measureSpeed() {
        val host = prefs.getString("host", "").orEmpty()
        val credential = prefs.getString("gameToken", "").orEmpty()
        if (host.isEmpty() || credential.isEmpty()) {
            result.text = Language.text("Нет связи с ПК")
            return
        }
        // The loopback address is labelled USB and any other host Wi-Fi.
        val channel = if (host == "127.0.0.1") "USB" else "Wi-Fi"
        // Remembered so that checkConnection can clear a result that belongs to a different host.
        measuredHost = host
        // Disabled until the UI-thread callback below, so only one test runs from this view at a
        // time.
        speed.isEnabled = false
        result.text = "$channel …"
        thread(name = "Dragon Pie speed test") {
            // Any exception, including a failed check or require, becomes the generic failure
            // message.
            val message = runCatching {
                val connection = (URL("http://$host:8788/speed").openConnection() as HttpURLConnection)
                try {
                    connection.connectTimeout = 2_000
                    connection.readTimeout = 3_500
                    connection.instanceFollowRedirects = false
                    connection.useCaches = false
                    connection.setRequestProperty("Authorization", "Bearer $credential")
                    // Asking for an uncompressed body means the counted bytes are the bytes that
                    // crossed the link.
                    connection.setRequestProperty("Accept-Encoding", "identity")
                    check(connection.responseCode == HttpURLConnection.HTTP_OK)
                    val targetMbps = connection.getHeaderFieldInt("X-Target-Mbps", 0)
                    // A missing or unparsable header yields 0 and fails here, as does any target
                    // outside 20 to 200.
                    require(targetMbps in 20..200)
                    val buffer = ByteArray(64 * 1024)
                    val mbps = connection.inputStream.use { input ->
                        check(input.read(buffer) > 0)
                        val start = System.nanoTime()
                        var bytes = 0L
                        // The test reads for three seconds, or less if the server ends the stream
                        // first.
                        while (System.nanoTime() - start < 3_000_000_000L) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            bytes += count
                        }
                        check(bytes > 0)
                        // bytes per nanosecond converted to megabits per second
                        bytes * 8_000.0 / (System.nanoTime() - start)
                    }
                    // The result is stored only if the pairing did not change while the test ran.
                    if (prefs.getString("host", "") == host && prefs.getString("gameToken", "") == credential) {
                        prefs.edit().putString("speedHost", host).putLong("speedTime", SystemClock.elapsedRealtime())
                            .putInt("speedMbps", mbps.toInt()).putInt("speedTarget", targetMbps).apply()
                    }
                    // Example: 30,000,000 bytes in 3,000,000,000 ns gives 80 Mbps; with a target
                    // of 60 that is below 81 (60 × 1.35), so the middle rating is shown.
                    val status = when {
                        mbps < targetMbps -> "Низкая"
                        mbps < targetMbps * 1.35 -> "Средняя"
                        else -> "Отличная"
                    }
                    "$channel · ${Language.text(status)}\n" +
                        Language.format("{0} Мбит/с · цель {1}", mbps.toInt(), targetMbps) +
                        if (mbps < targetMbps) "\n" + Language.text("Измеренная скорость ниже выбранного битрейта. Уменьшите битрейт или смените подключение.") else ""
                } finally {
                    connection.disconnect()
                }
            }.getOrElse { Language.text("Не удалось измерить скорость") }
            activity.runOnUiThread {
                if (!activity.isDestroyed) {
                    speed.isEnabled = true
                    // The result is shown only if the pairing is still the same; otherwise it is
                    // blanked.
                    result.text = if (prefs.getString("host", "") == host && prefs.getString("gameToken", "") == credential) message else ""
                }
            }
        }
    }

    private fun checkConnection() {
        // Clears a speed result that belongs to a host other than the one now stored.
        if (measuredHost != prefs.getString("host", "")) result.text = ""
        val currentGeneration = ++generation
        val host = prefs.getString("host", "").orEmpty()
        val credential = prefs.getString("gameToken", "").orEmpty()
        thread(name = "Dragon Pie connection status") {
            // With no host or no token, the check reports unreachable without making a request;
            // any network failure also counts as unreachable.
            val reachable = if (host.isNotEmpty() && credential.isNotEmpty()) runCatching {
                val connection = (URL("http://$host:8788/settings").openConnection() as HttpURLConnection)
                try {
                    connection.instanceFollowRedirects = false
                    connection.connectTimeout = 1_500
                    connection.readTimeout = 1_500
                    connection.setRequestProperty("Authorization", "Bearer $credential")
                    connection.responseCode == HttpURLConnection.HTTP_OK
                } finally { connection.disconnect() }
            }.getOrDefault(false) else false
            activity.runOnUiThread {
                // Results are dropped if a newer check has started or the view was detached. A
                // dropped result does not reschedule, which leaves the newer chain in charge.
                if (currentGeneration == generation && isAttachedToWindow) {
                    if (online && reachable && host == prefs.getString("host", "")) label.text = Language.text("ПК подключён") + " · " + if (host == "127.0.0.1") "USB" else "Wi-Fi"
                    // State changes only when reachability flips and the host and token still
                    // match the ones that were checked.
                    if (host == prefs.getString("host", "").orEmpty() && credential == prefs.getString("gameToken", "").orEmpty() && online != reachable) {
                        online = reachable
                        label.text = if (reachable) Language.text("ПК подключён") + " · " + if (host == "127.0.0.1") "USB" else "Wi-Fi" else Language.text("Нет связи с ПК")
                        animation?.cancel()
                        // Animates from the current tint, which may be partway through an earlier
                        // animation.
                        animation = ValueAnimator.ofArgb(tint, if (online) blue else red).apply {
                            duration = 650
                            addUpdateListener { tint = it.animatedValue as Int; outline.setColorFilter(tint); glow.setColorFilter(tint) }
                        }.also { it.start() }
                    }
                    // The next poll is scheduled three seconds after this result arrives, so
                    // checks never overlap.
                    postDelayed(poll, 3_000)
                }
            }
        }
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); post(poll) }
    /**
     * Bumping generation makes any in-flight check discard its result, so nothing updates the view
     * after it is detached.
     */
    override fun onDetachedFromWindow() { generation++; removeCallbacks(poll); animation?.cancel(); super.onDetachedFromWindow() }
}
