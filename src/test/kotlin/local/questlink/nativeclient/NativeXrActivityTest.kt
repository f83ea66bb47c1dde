package local.questlink.nativeclient

import android.content.Intent
import android.media.MediaFormat
import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.time.Duration
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioTrack
import local.questlink.AppHarness
import local.questlink.AppHarness.click
import local.questlink.PC
import local.questlink.player.R
import stubs.pc.PcStandIn
import stubs.pc.Stream
import stubs.pc.decodes
import stubs.pc.streamGames
import stubs.xr.XrInput

/** Jobs 20-22: the game stream in NativeXrActivity against the PC stand-in's streaming, run frame by frame. */
@RunWith(RobolectricTestRunner::class)
class NativeXrActivityTest {
  private val games = Files.createTempDirectory("games").toFile().apply {
    File(this, "Beat Saber.exe").writeText(""); File(this, "Half-Life Alyx.exe").writeText("")
  }
  private val pc = PcStandIn(PC, games = games).start()
  private val streams = pc.streamGames()
  private val audio = AtomicInteger()
  private lateinit var game: ActivityController<NativeXrActivity>
  private val xr get() = game.get()
  private val stream get() = streams.values.single()

  @Before fun setUp() {
    HeadsetDecoders.install()
    ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> audio.addAndGet(bytes.size) }
  }

  @After fun tearDown() {
    if (::game.isInitialized && !xr.isDestroyed) game.pause().stop().destroy()
    pc.stop(); streams.values.forEach(Stream::close); games.deleteRecursively()
  }

  private fun id(name: String) = UUID.nameUUIDFromBytes(name.toByteArray()).toString()

  private fun http(method: String, route: String, body: String? = null): Int =
    (URL("http://$PC:8788$route").openConnection() as HttpURLConnection).run {
      requestMethod = method; setRequestProperty("Authorization", "Bearer ${pc.gameToken}")
      body?.let { doOutput = true; outputStream.use { o -> o.write(it.toByteArray()) } }
      responseCode.also { disconnect() }
    }

  private fun start(intent: Intent) {
    game = Robolectric.buildActivity(NativeXrActivity::class.java, intent).setup().windowFocusChanged(true)
  }

  /** As the games page does: the launch, then the game activity with PlayerActivity's extras ([name] null: no game). */
  private fun launch(name: String?) {
    name?.let { assertEquals(202, http("POST", "/games/${id(it)}/launch")) }
    start(Intent(RuntimeEnvironment.getApplication(), NativeXrActivity::class.java).putExtra("token", pc.gameToken)
      .putExtra("controlHost", PC).putExtra("gameId", name?.let(::id)).putExtra("gamma", 1f).putExtra("contrast", 1f)
      .putExtra("saturation", 1f).putExtra("sharpness", 0f))
  }

  /** Runs the headset's frames (14 ms each on the looper clock) until [done]. */
  private fun until(what: String, seconds: Int = 15, done: () -> Boolean) {
    val end = System.nanoTime() + seconds * 1_000_000_000L
    while (!done()) {
      check(System.nanoTime() < end) { "timed out: $what" }
      frames(1)
    }
  }

  private fun frames(count: Int) = repeat(count) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14)); Thread.sleep(4)
  }

  /** A controller action held for two frames, then released and given time for the PC's answers. */
  private fun press(buttons: Int = XrInput.TRIGGER, stick: Float = 0f) {
    xr.input.left.buttons = buttons; xr.input.left.stickY = stick
    frames(2)
    xr.input.left.buttons = 0; xr.input.left.stickY = 0f
    frames(40)
  }

  /** Opens the menu on [row] (back to the game, library, A/B, game menu, end game, home). */
  private fun menu(row: Int) { press(XrInput.MENU); down(row) }

  /** Selects, and waits for the PC's answer to redraw the menu (a load shows a wait line, then the answer). */
  private fun load() {
    val before = xr.renderer.overlay
    press()
    until("the PC's answer") { xr.renderer.overlay >= before + 2 }
  }

  private fun down(times: Int = 1) = repeat(times) { press(0, -1f) }

  private fun said(text: String) = Language.text(text) in xr.renderer.messages

  private fun bits(payload: ByteArray?, offset: Int) = payload?.let { ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN).getInt(offset) } ?: 0

  @Test fun job20_streamsTheGameLaunchedFromTheGamesPage() {
    val context = RuntimeEnvironment.getApplication()
    context.getSharedPreferences("questlink", 0).edit().putString("speedHost", PC).putInt("speedMbps", 240).commit()
    context.getSharedPreferences("game_display", 0).edit().putInt("gamma", 120).putInt("sharpness", 30)
      .putBoolean("streamStats", true).commit()
    val player = AppHarness.start(AppHarness.paired(pc))
    val app = player.get()
    val root = AppHarness.panel(app, R.id.library_panel)
    click(root, "Игры\nVR с компьютера"); click(root, "Библиотека")
    // A tap while the list is still being read is ignored: tap the card until the launch starts.
    until("the launch") {
      shadowOf(app).peekNextStartedActivity() != null ||
        AppHarness.views(root).firstOrNull { it.contentDescription == "Beat Saber" }?.performClick().let { false }
    }
    val intent = shadowOf(app).nextStartedActivity
    player.pause().stop().destroy()
    start(intent)
    assertEquals(1.2f, xr.renderer.gamma); assertEquals(0.3f, xr.renderer.sharpness)
    val stranger = Stream("127.0.0.1", "0".repeat(32)).start()
    until("the PC's video") { xr.renderer.video && xr.renderer.frames > 10 }
    // A client with a wrong key is refused on all three ports and by the codec query.
    assertEquals(-1, decodes("127.0.0.1", "0".repeat(32), 33, 1024, 72))
    assertNull(stranger.tracking); assertTrue(!stranger.audioPlaying); stranger.close()
    // H.264 decoded into the renderer's surface, configured from the stream's SPS and PPS.
    val (format, surface) = HeadsetDecoders.configured.single()
    assertSame(xr.renderer.surface, surface)
    assertEquals("video/avc", format.getString(MediaFormat.KEY_MIME))
    assertEquals(0x67, format.getByteBuffer("csd-0")!!.get(4).toInt())
    until("audio") { stream.audioPlaying && audio.get() > 0 }
    until("tracking") { stream.tracking != null }
    assertEquals(1.6f, ByteBuffer.wrap(stream.tracking!!).order(ByteOrder.LITTLE_ENDIAN).getFloat(4))
    until("statistics") { xr.renderer.stats?.get(0) == "H.264 2048×1024 · 72 Hz" }
    assertTrue(xr.renderer.stats!![1], xr.renderer.stats!![1].endsWith(" / 240 Mbit/s"))
  }

  @Test fun job20_noTrackingWhileTheActivityHasNoFocus() {
    launch("Beat Saber")
    until("tracking") { stream.tracking != null }
    game.windowFocusChanged(false); frames(10)
    stream.tracking = null
    frames(50)
    assertNull(stream.tracking)
    game.windowFocusChanged(true)
    until("tracking again") { stream.tracking != null }
  }

  @Test fun job21_inGameMenu() {
    launch("Half-Life Alyx")
    until("video") { xr.renderer.video }
    press(XrInput.MENU)
    assertTrue(xr.renderer.overlay != 0)
    // The trigger picks "Вернуться в игру": the menu closes, and the held trigger never reaches the game.
    xr.input.left.buttons = XrInput.TRIGGER; frames(20)
    assertEquals(0, xr.renderer.overlay)
    assertEquals(0, bits(stream.tracking, 60))
    xr.input.left.buttons = 0; frames(20)
    // "Меню игры" sends the game its own menu button for 150 ms.
    menu(3)
    xr.input.left.buttons = XrInput.TRIGGER
    until("the game's menu button") { bits(stream.tracking, 60) == XrInput.MENU }
    xr.input.left.buttons = 0; frames(20)
    // Library: games are the A/B calibration, Beat Saber, Half-Life Alyx; switching closes Alyx and launches Beat Saber.
    menu(1); load()
    down(); load()
    down(); press()
    until("Beat Saber") { pc.active?.name == "Beat Saber" && xr.renderer.video && xr.renderer.overlay == 0 }
    // End game: confirm, and the session closes; the menu answers ☰ again once the PC confirmed the close.
    menu(4); load()
    down(); press()
    until("the game ended") { pc.active == null && !pc.launching }
    until("the menu closes") { press(XrInput.MENU); xr.renderer.overlay == 0 }
    // "Главное меню" returns to PlayerActivity.
    menu(5); press()
    assertEquals("local.questlink.player.PlayerActivity", shadowOf(xr).nextStartedActivity.component!!.className)
    assertTrue(xr.isFinishing)
  }

  @Test fun job21_comparisonAndVideoLoss() {
    launch("Half-Life Alyx")
    until("video") { xr.renderer.video }
    // A/B: "standard" then "center" previewed 8 s each, then A saved.
    menu(2); press()
    press()
    until("sample B", 30) { pc.active?.detail == "center" && xr.renderer.overlay != 0 }
    val badge = xr.renderer.overlay
    until("the results", 30) { xr.renderer.overlay != badge }
    press(0, 1f); press()
    until("A saved") { pc.active?.detail == "standard" && xr.renderer.overlay == 0 }
    // The video stops while the game runs: waiting; then the game quits on the PC: 'game ended' and the library.
    stream.close()
    until("waiting") { said("Игра работает на ПК. Восстанавливаем изображение.") }
    assertTrue(said("ПК завершил видеопоток. Проверьте, открыта ли игра."))
    pc.exit(0)
    until("game ended") { said("Игра завершена") && xr.renderer.overlay != 0 }
  }

  @Test fun job22_codecQuery() {
    launch(null)
    until("listening") { decodes("127.0.0.1", pc.gameToken, 33, 1024, 90) == 1 }
    assertEquals(0, decodes("127.0.0.1", pc.gameToken, 33, 2048, 120))
    assertEquals(1, decodes("127.0.0.1", pc.gameToken, 35, 1536, 72))
    assertEquals(0, decodes("127.0.0.1", pc.gameToken, 35, 2048, 90))
    // A launch with HEVC saved: the PC asks, the headset says 1, and the video is decoded as HEVC.
    assertEquals(200, http("PUT", "/settings", """{"quality":"Sharp","frameRate":90,"codec":"HEVC"}"""))
    assertEquals(202, http("POST", "/games/${id("Beat Saber")}/launch"))
    until("HEVC video") { xr.renderer.video }
    assertEquals("video/hevc", HeadsetDecoders.configured.single().first.getString(MediaFormat.KEY_MIME))
    assertEquals(2, stream.codec)
  }
}
