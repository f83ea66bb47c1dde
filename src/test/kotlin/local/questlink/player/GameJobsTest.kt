package local.questlink.player

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Spinner
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.UUID
import javax.imageio.ImageIO
import local.questlink.AppHarness
import local.questlink.AppHarness.click
import local.questlink.AppHarness.find
import local.questlink.AppHarness.until
import local.questlink.AppHarness.views
import local.questlink.PC
import local.questlink.nativeclient.Language
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.pc.PcStandIn

/** Jobs 10-13: the games page's library, graphics, display and controller panels against the PC stand-in. */
@RunWith(RobolectricTestRunner::class)
class GameJobsTest {
  /**
   * Two empty .exe files make the games Alyx and Beat. Only Alyx gets a 4×3 PNG cover, so Beat
   * must fall back to the app's own picture, which the library test compares with the
   * dragon-pie.png asset.
   */
  private val games = Files.createTempDirectory("games").toFile().apply {
    File(this, "Alyx.exe").writeText(""); File(this, "Beat.exe").writeText("")
    ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", File(this, "Alyx.png"))
  }
  private val pc = PcStandIn(PC, games = games).start()
  private lateinit var app: PlayerActivity
  private lateinit var root: ViewGroup

  @After fun tearDown() { pc.stop(); games.deleteRecursively() }

  /** Starts the paired app, opens "Игры" and its [tab]. */
  private fun open(tab: String) {
    app = AppHarness.start(AppHarness.paired(pc)).get()
    root = AppHarness.panel(app, R.id.library_panel)
    click(root, "Игры\nVR с компьютера"); click(root, tab); AppHarness.frames(3)
  }

  /**
   * Cards are found depth first by content description, and first throws if none has that name.
   * The cover is taken to be the card's first child.
   */
  private fun card(name: String) = views(root).first { it.contentDescription == name } as ViewGroup
  private fun cover(name: String) = card(name).getChildAt(0) as ImageView
  private fun shows(text: String) { until(text) { find(root, text) != null } }
  private fun started(): Intent = shadowOf(app).nextStartedActivity

  /** A tap on [bar] at [fraction] of its track, as a finger lifts there. */
  private fun drag(bar: SeekBar, fraction: Float) {
    // x lies on the track between the paddings. For a 200 px bar with 10 px padding on each side,
    // fraction 0.5 gives 10 + 0.5 × 180 = 100. A down and an up at that x, halfway down the bar,
    // move the thumb there.
    val x = bar.paddingLeft + fraction * (bar.width - bar.paddingLeft - bar.paddingRight)
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
      bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.height / 2f, 0))
  }

  @Test fun libraryShowsCoversLaunchesAndReportsRefusals() {
    // These saved speed values must come back as the game intent's speedTime, speedMbps and
    // speedTarget extras.
    RuntimeEnvironment.getApplication().getSharedPreferences("questlink", 0).edit()
      .putString("speedHost", PC).putLong("speedTime", 5L).putInt("speedMbps", 90).putInt("speedTarget", 60).commit()
    open("Библиотека")
    // An enabled refresh button is taken as the end of the list read. The !! fails the test if the
    // button is not shown.
    shows("Beat"); until("list ready") { find(root, "Обновить игры")!!.isEnabled }
    val ab = "Dragon Pie · A/B"
    // The A/B calibration card shares Alyx's container, while Beat's container holds two children.
    assertSame(card(ab).parent, card("Alyx").parent)
    assertEquals(2, (card("Beat").parent as ViewGroup).childCount)
    assertEquals(Language.text("Quest 3 · OpenComposite · звук и перчатки проверены. X/A требуют проверки."),
      AppHarness.texts(card("Alyx"))[1])
    // CENTER_CROP is the sign that the cover has loaded, and its width of 4 is the PNG's.
    until("cover") { cover("Alyx").scaleType == ImageView.ScaleType.CENTER_CROP }
    assertEquals(4, (cover("Alyx").drawable as BitmapDrawable).bitmap.width)
    val fallback = (cover("Beat").drawable as BitmapDrawable).bitmap
    assertSame(fallback, (cover(ab).drawable as BitmapDrawable).bitmap)
    assertEquals(BitmapFactory.decodeStream(app.assets.open("dragon-pie.png")).height, fallback.height)

    // The tap starts NativeXrActivity with the pairing token, the PC's address and a name-derived
    // UUID as gameId, and finishes PlayerActivity.
    card("Alyx").performClick()
    until("game started") { shadowOf(app).peekNextStartedActivity() != null }
    started().run {
      assertEquals("local.questlink.nativeclient.NativeXrActivity", component!!.className)
      assertEquals(listOf(pc.gameToken, PC, UUID.nameUUIDFromBytes("Alyx".toByteArray()).toString()),
        listOf("token", "controlHost", "gameId").map(::getStringExtra))
      assertEquals(listOf<Any>(5L, 90, 60), listOf(getLongExtra("speedTime", 0), getIntExtra("speedMbps", 0), getIntExtra("speedTarget", 0)))
      assertEquals(listOf(1f, 1f, 1f, 0f), listOf("gamma", "contrast", "saturation", "sharpness").map { getFloatExtra(it, -1f) })
    }
    assertTrue(app.isFinishing)

    // State set just before each tap produces each refusal: first the Alyx launch still running,
    // then SteamVR open, then a session ended with code 3 after a refresh, and last a missing game
    // file.
    card("Beat").performClick(); shows("На ПК уже запущена игра.")
    pc.steamVr = true; card("Beat").performClick(); shows("На ПК открыт SteamVR. Закройте его и снова выберите игру.")
    pc.steamVr = false; pc.exit(3); click(root, "Обновить игры")
    shows(Language.format("Предыдущий сеанс: {0}. Игра завершилась с кодом {1}. Подробности доступны на ПК.", "Alyx", 3))
    File(games, "Beat.exe").delete(); card("Beat").performClick()
    shows("Файл игры перемещён. На ПК добавьте его в библиотеку заново.")

    click(root, "Перейти к уже запущенной игре")
    started().run { assertEquals(pc.gameToken, getStringExtra("token")); assertFalse(hasExtra("gameId")) }
  }

  @Test fun graphicsPresetIsReadChosenAndSavedWithEcho() {
    open("Изображение")
    // The radios are expected in graphics.json's order followed by the custom entry, matched by
    // translated content description. The custom one is checked after the read.
    val radios = views(root).filterIsInstance<RadioButton>().toList()
    val presets = JSONArray(app.assets.open("graphics.json").reader().readText())
    assertEquals((0 until presets.length()).map { presets.getJSONObject(it).getString("name") }.plus("Пользовательская").map(Language::text),
      radios.map { "${it.contentDescription}" })
    until("settings read") { radios[0].isEnabled }
    assertTrue(radios.last().isChecked)
    radios[2].performClick()
    click(root, "Сохранить для следующего запуска")
    shows("Сохранено. Вступит в силу при следующем запуске игры")
    assertEquals(mapOf("quality" to "Sharp", "bitrateMbps" to 150, "renderScalePercent" to 125, "frameRate" to 90, "codec" to "HEVC",
      "graphicsPreset" to "sharp"), pc.currentSettings - "headsetIP")
    assertTrue(radios[2].isChecked)
  }

  /** A PC that keeps answering with the "balanced" preset's values: read shows that preset, a save of "sharp" is refused. */
  @Test fun unconfirmedRenderDetailIsReported() {
    pc.stop()
    val reply = """{"quality":"Sharp","bitrateMbps":100,"renderScalePercent":100,"frameRate":90,"codec":"HEVC","headsetIP":"h"}""".toByteArray()
    val fake = HttpServer.create(InetSocketAddress(PC, 8788), 8).apply {
      // The fake server reads and drops the request body. Every request, saves included, gets the
      // same fixed reply, so the chosen preset is never echoed back.
      createContext("/settings") { x -> x.requestBody.readBytes(); x.sendResponseHeaders(200, reply.size.toLong()); x.responseBody.use { it.write(reply) } }
      start()
    }
    try {
      open("Изображение")
      val radios = views(root).filterIsInstance<RadioButton>().toList()
      until("settings read") { radios[1].isChecked && radios[1].isEnabled }
      radios[2].performClick(); click(root, "Сохранить для следующего запуска")
      shows("ПК не подтвердил детализацию. Обновите и перезапустите игровую службу Dragon Pie на компьютере.")
    } finally { fake.stop(0) }
  }

  @Test fun displaySettingsAreKeptAndHandedToTheGameAsFractions() {
    open("Изображение")
    val panel = views(root).filterIsInstance<DisplaySettingsPanel>().first()
    val bars = views(panel).filterIsInstance<SeekBar>().toList()
    // Bars are gamma, contrast, saturation and sharpness, in that order. Fractions 1, 0, 1 and 1
    // are stored as 150, 75, 150 and 100, and the game intent carries each value divided by 100,
    // so 75 becomes 0.75.
    listOf(1f, 0f, 1f, 1f).forEachIndexed { i, f -> drag(bars[i], f) }
    click(panel, "Статистика потока в игре")
    assertTrue(find(panel, "Гамма · выше — светлее: 1.50") != null)
    assertEquals(mapOf("gamma" to 150, "contrast" to 75, "saturation" to 150, "sharpness" to 100, "streamStats" to true), panel.prefs.all)
    click(root, "Библиотека"); click(root, "Перейти к уже запущенной игре")
    started().run {
      assertEquals(listOf(1.5f, 0.75f, 1.5f, 1f), listOf("gamma", "contrast", "saturation", "sharpness").map { getFloatExtra(it, -1f) })
      assertTrue(getBooleanExtra("streamStats", false))
    }
    click(root, "Изображение"); click(panel, "Сбросить обработку изображения")
    assertEquals(listOf(100, 100, 100, 0), listOf("gamma", "contrast", "saturation", "sharpness").map { panel.prefs.getInt(it, -1) })
    // After the reset the stored values are 100, 100, 100 and 0 while the bars show 30, 25, 100
    // and 0. So the gamma and contrast bars use a scale other than the stored value.
    assertEquals(listOf(30, 25, 100, 0), bars.map { it.progress })
  }

  @Test fun controllerSettingsAreReadChangedSavedAndReset() {
    open("Управление")
    val panel = views(root).filterIsInstance<ControllerSettingsPanel>().first()
    val spinners = views(panel).filterIsInstance<Spinner>().toList()
    val zones = views(panel).filterIsInstance<SeekBar>().toList()
    val inverts = views(panel).filterIsInstance<CheckBox>().toList()
    fun state() = listOf(spinners.map { it.selectedItemPosition }, zones.map { it.progress }, inverts.map { it.isChecked })
    fun read() = shows("Настройки загружены")
    fun reload() { click(root, "Библиотека"); click(root, "Управление"); read() }
    fun save() { click(panel, "Сохранить управление на ПК"); shows("Сохранено для следующего запуска игры") }
    read()
    val defaults = state()
    // The defaults are thirteen spinners reading 0, then 1 to 6 twice, two zero dead zones and
    // four unchecked inverts.
    assertEquals(listOf(listOf(0) + (1..6) + (1..6), listOf(0, 0), List(4) { false }), defaults)
    spinners[0].setSelection(1); spinners[7].setSelection(0); drag(zones[0], 0.5f); inverts[1].performClick()
    save()
    // Setting spinner 0 to 1 and spinner 7 to 0 gives 1, 1..6, 0, 2..6. Dragging the first zone to
    // mid-track stores 20.
    val changed = listOf(listOf(1) + (1..6) + 0 + (2..6), listOf(20, 0), listOf(false, true, false, false))
    assertEquals(changed, state())
    // Reset changes only the panel: a reload still reads the saved changes until a save follows
    // the reset.
    click(panel, "Вернуть исходную схему"); assertEquals(defaults, state())
    reload(); assertEquals(changed, state())
    click(panel, "Вернуть исходную схему"); save(); reload(); assertEquals(defaults, state())
  }
}
