package local.questlink.player

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import local.questlink.AppHarness.click
import local.questlink.AppHarness.find
import local.questlink.AppHarness.frames
import local.questlink.AppHarness.paired
import local.questlink.AppHarness.panel
import local.questlink.AppHarness.start
import local.questlink.AppHarness.texts
import local.questlink.AppHarness.until
import local.questlink.AppHarness.views
import local.questlink.PC
import local.questlink.nativeclient.Language
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.pc.PcStandIn

/** Jobs 3-9: the badge, speed test, pairing page, discovery, connect, manual pairing and language, on a Russian system. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru")
class ConnectionJobsTest {
  /**
   * "123456" is the code manualPairing enters for its successful attempt.
   */
  private val pc = PcStandIn(PC, code = "123456")
  /**
   * Set only in discoveryConnectAndReconnect; down stops it when present.
   */
  private var usb: PcStandIn? = null
  private lateinit var app: ActivityController<PlayerActivity>
  private val badge get() = panel(app.get(), R.id.connection_panel)
  private val menu get() = panel(app.get(), R.id.library_panel)
  private fun prefs(name: String = "questlink") = app.get().getSharedPreferences(name, 0)
  private fun shows(root: View, text: String) = find(root, text) != null
  /**
   * The root is taken as a lambda, so the panel is looked up again on every frame of the wait.
   */
  private fun wait(root: () -> View, text: String) = until("\"$text\"") { shows(root(), text) }

  @Before fun up() { pc.start() }

  @After fun down() {
    // Guards tests that fail before starting an app and avoids destroying an activity twice.
    if (::app.isInitialized && !app.get().isDestroyed) app.pause().stop().destroy()
    pc.stop(); usb?.stop()
  }

  private fun assertPaired(host: String, with: PcStandIn) {
    // Pairing is stored in the "questlink" preferences under host, token and gameToken.
    assertEquals(listOf(host, with.mediaToken, with.gameToken), listOf("host", "token", "gameToken").map { prefs().getString(it, "") })
  }

  @Test fun statusSpeedAndPairingPage() {
    app = start(paired(pc))
    wait({ badge }, "ПК подключён · Wi-Fi")
    // Rate 0 stands for an unthrottled link, which the range check treats as 90. Rate 30 is below
    // the target 60, so it adds the low-speed warning.
    for ((rate, verdict) in listOf(0 to "Отличная", 70 to "Средняя", 30 to "Низкая")) {
      pc.speedMbps = rate
      click(badge, "Проверить скорость")
      // The first line starting with "Wi-Fi · " marks the end of the speed test.
      until("speed $verdict") { texts(badge).any { it.startsWith("Wi-Fi · ") } }
      val mbps = prefs().getInt("speedMbps", -1)
      val low = if (rate == 30) "\nИзмеренная скорость ниже выбранного битрейта. Уменьшите битрейт или смените подключение." else ""
      assertTrue("Wi-Fi · $verdict\n$mbps Мбит/с · цель 60$low" in texts(badge))
      assertEquals(listOf(PC, 60), listOf(prefs().getString("speedHost", ""), prefs().getInt("speedTarget", 0)))
      // The measured speed must lie within 85–105% of the rate. For example, 70 gives 59..73, and
      // 0 (treated as 90) gives 76..94.
      assertTrue(prefs().getLong("speedTime", -1) >= 0 && mbps in (if (rate == 0) 90 else rate).let { it * 85 / 100..it * 105 / 100 })
    }
    // Pairing page over the home page, toggled by the badge; over the games page, closed by "‹ Назад".
    val home = "Выберите, во что погрузиться"
    click(badge, "Подключение")
    // Over the home page, the pairing page replaces the home text and shows "‹ Назад"; a second
    // badge click closes it.
    assertTrue(shows(menu, "‹ Назад") && !shows(menu, home))
    click(badge, "Подключение")
    assertTrue(!shows(menu, "‹ Назад") && shows(menu, home))
    click(menu, "Игры\nVR с компьютера")
    click(badge, "Подключение")
    // Over the games page, the pairing page hides "‹ Главная"; "‹ Назад" brings it back.
    assertFalse(shows(menu, "‹ Главная"))
    click(menu, "‹ Назад")
    assertTrue(shows(menu, "‹ Главная") && !shows(menu, "‹ Назад"))
    pc.stop()
    // Stopping the PC must turn the badge to its no-connection text.
    wait({ badge }, "Нет связи с ПК")
  }

  @Test fun discoveryConnectAndReconnect() {
    app = start()
    click(badge, "Подключение")
    val lan = "Dragon Pie PC\n$PC"
    // The LAN entry shows the PC's name and address once the scan finds it.
    wait({ menu }, lan)
    // Started after the scan: the veths lack a broadcast address, so the probe to "0.0.0.0" is a unicast only one UDP 8789 listener gets.
    val usb = PcStandIn("127.0.0.1").start().also { usb = it }
    // A new pairing confirmed on the PC, the same over USB, then a reconnect with the saved LAN tokens (nobody confirms).
    listOf(Triple(lan, PC, pc), Triple("USB", "127.0.0.1", usb), Triple(lan, PC, pc)).forEachIndexed { i, (button, host, on) ->
      click(menu, button)
      // The first two rounds confirm the pairing on the PC every frame; the third must reconnect
      // with the saved tokens alone.
      until("connected to $host") {
        if (i < 2) on.confirm()
        // "Найти компьютеры" being enabled again marks the end of the connect attempt.
        shows(menu, "ПК подключён. Можно открывать игры и видео") && find(menu, "Найти компьютеры")!!.isEnabled
      }
      assertPaired(host, on)
      // Each host's game token is also kept in "known_computers" under "game_<host>".
      assertEquals(on.gameToken, prefs("known_computers").getString("game_$host", ""))
      // The badge names the link: Wi-Fi for PC, USB for 127.0.0.1.
      wait({ badge }, "ПК подключён · " + if (host == PC) "Wi-Fi" else "USB")
    }
  }

  @Test fun manualPairing() {
    app = start()
    click(badge, "Подключение")
    click(menu, "Ручное подключение")
    // The first two shown EditTexts, in layout order, are the IP field and the code field.
    val (ip, code) = views(menu).filterIsInstance<EditText>().filter { it.isShown }.toList()
    for ((host, digits, says) in listOf(
      Triple("8.8.8.8", "123456", "Введите локальный IP компьютера и шестизначный код"),
      Triple(PC, "000000", "Код неверен или истёк. Получите новый код на ПК"),
      Triple(PC, "123456", "ПК подключён. Можно открывать игры и видео"))) {
      // Before the successful attempt, the two failed ones must have saved no host.
      if (digits == "123456" && host == PC) assertEquals("", prefs().getString("host", ""))
      ip.setText(host); code.setText(digits)
      click(menu, "Подключить")
      wait({ menu }, says)
    }
    assertPaired(PC, pc)
    wait({ badge }, "ПК подключён · Wi-Fi")
  }

  @Test fun languageAfterRestart() {
    app = start()
    val ru = Language.guide().split("\n\n")
    // The Russian guide has five paragraphs separated by blank lines.
    assertTrue(ru.size == 5 && ru[0].startsWith("1. Откройте") && ru[4].startsWith("Если связи нет:"))
    click(badge, "Подключение")
    click(menu, "Ручное подключение")
    // The language is chosen by the index of "en" in Language's code list.
    views(menu).filterIsInstance<Spinner>().single { it.isShown }.setSelection(Language.getCodes().indexOf("en"))
    frames(3)
    assertEquals("en", Language.preference())
    // The app is restarted to check that the chosen language persists.
    app.pause().stop().destroy()
    app = start()
    assertTrue("No connection to the PC" in texts(badge) && "Connection" in texts(badge))
    click(badge, "Connection")
    click(menu, "Manual connection")
    click(menu, "Connection guide")
    val en = Language.guide()
    // The English guide is shown under "Connection guide", also in five paragraphs.
    assertTrue(en in texts(menu) && en.split("\n\n").size == 5 && en.startsWith("1. Open Dragon Pie"))
  }
}
