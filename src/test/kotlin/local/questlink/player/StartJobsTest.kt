package local.questlink.player

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.Device
import com.meta.spatial.toolkit.AvatarSystem
import java.io.File
import local.questlink.AppHarness.click
import local.questlink.AppHarness.find
import local.questlink.AppHarness.frames
import local.questlink.AppHarness.paired
import local.questlink.AppHarness.panel
import local.questlink.AppHarness.start
import local.questlink.AppHarness.until
import local.questlink.AppHarness.views
import local.questlink.PC
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import stubs.pc.PcStandIn

/** JOBS.md 1 (the start, with the resources it shows) and 2 (pairing from the launch intent). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartJobsTest {
  @get:Rule val folder = TemporaryFolder()
  private lateinit var pc: PcStandIn
  private lateinit var controller: ActivityController<PlayerActivity>
  private val activity get() = controller.get()

  @Before fun up() {
    val media = folder.newFolder("media").also { File(it, "Trip.mp4").writeBytes(byteArrayOf(0)) }
    pc = PcStandIn(PC, games = folder.newFolder("games"), media = media).start()
  }

  @After fun down() {
    controller.pause().stop().destroy()
    pc.stop()
  }

  /** The image [view] shows, decoded from its PNG at the PNG's [size]. */
  private fun decoded(view: ImageView, size: Int) =
    assertEquals(size to size, ((view.drawable as BitmapDrawable).bitmap).run { width to height })

  @Test fun startPlacesHomeBadgeAndHiddenPlayback() {
    controller = start(paired(pc))
    val home = panel(activity, R.id.library_panel)
    val badge = panel(activity, R.id.connection_panel)
    val playback = panel(activity, R.id.playback_panel)
    assertTrue(home.isShown && badge.isShown && !playback.isShown)
    assertTrue(views(badge).any { it is ConnectionBadge })
    for (text in listOf("Dragon Pie", "Dragon Pie · 1.0", "Игры\nVR с компьютера", "Видео\nВаша видеотека",
        "Проверить обновление", "Подключение")) assertNotNull(text, find(home, text) ?: find(badge, text))
    decoded(views(home).filterIsInstance<ImageView>().first { it.contentDescription == "Dragon Pie" }, 64)
    views(playback).filterIsInstance<ImageButton>().toList().also { assertEquals(2, it.size) }.forEach { decoded(it, 48) }
    assertTrue(LayoutInflater.from(activity).inflate(0x7f070001, null) is FrameLayout)

    val avatar = activity.systemManager.findSystem<AvatarSystem>()
    assertFalse(avatar.showHands)
    assertTrue(avatar.showControllers)
    // Locomotion is off: the right stick does not snap-turn the player.
    Device.right.buttons = ButtonBits.ButtonThumbRR
    frames(3)
    Device.right.buttons = 0
    frames()
    assertEquals(0f, activity.scene.getViewSceneRotation())

    // The PC's games have no covers: each card shows the fallback cover.
    click(home, "Игры\nVR с компьютера")
    until("the game cards") { views(home).any { it is CoverImageView } }
    views(home).filterIsInstance<CoverImageView>().forEach { assertTrue(it.isShown); decoded(it, 64) }
  }

  @Test fun launchIntentPairsOnlyWithValidExtras() {
    controller = start()
    val home = panel(activity, R.id.library_panel)
    click(home, "Видео\nВаша видеотека")
    assertNotNull(find(home, "Нужно подключить приложение к серверу ПК."))
    val prefs = activity.getSharedPreferences("questlink", 0)
    val stored = { listOf("host", "token", "gameToken").map { prefs.getString(it, null) } }
    controller.newIntent(paired(pc))
    until("the video library") { find(home, "Trip") != null }
    val valid = listOf(PC, pc.mediaToken, pc.gameToken)
    assertEquals(valid, stored())
    // A public IP, a short token, a non-hex game token: each leaves what was stored.
    for (bad in listOf(mapOf("host" to "172.32.0.2", "token" to "b".repeat(32)),
        mapOf("host" to "192.168.0.9", "token" to "a".repeat(31)), mapOf("gameToken" to "g".repeat(32)))) {
      controller.newIntent(Intent().apply { bad.forEach { (k, v) -> putExtra(k, v) } })
      frames()
      assertEquals("$bad", valid, stored())
    }
  }
}
