package local.questlink

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.meta.spatial.core.Query
import com.meta.spatial.runtime.Device
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.SceneObjectSystem
import java.time.Duration
import local.questlink.nativeclient.Language
import local.questlink.player.PlayerActivity
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.pc.PcStandIn

/** The LAN PC's address in the tests' network namespace (tools/netns). */
const val PC = "10.203.0.2"

/** Shared test support: PlayerActivity on the engine stand-in, and the PC stand-in. */
object AppHarness {
  /** Intent extras that pair the app with [pc], as the PC's launch intent does (job 2). */
  fun paired(pc: PcStandIn): Intent = Intent().putExtra("host", PC)
    .putExtra("token", pc.mediaToken).putExtra("gameToken", pc.gameToken)

  fun start(intent: Intent? = null): ActivityController<PlayerActivity> {
    Device.reset()
    val controller = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
    frames(5)
    return controller
  }

  /** Runs [count] engine frames (14 ms each) on the main looper. */
  fun frames(count: Int = 1) = repeat(count) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14)) }

  /** Runs frames until [done] holds: network work happens on the app's own threads meanwhile. */
  fun until(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
      if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
      frames(); Thread.sleep(10)
    }
  }

  /** The view that panel registration [id] hosts. */
  fun panel(activity: PlayerActivity, id: Int): ViewGroup {
    val entity = Query.where { has(Panel.id) }.eval().first { it.getComponent<Panel>().panel == id }
    val scene = activity.systemManager.findSystem<SceneObjectSystem>().getSceneObject(entity)?.getNow(null)
    return (scene as PanelSceneObject).view as ViewGroup
  }

  /** Every view under [root], depth first. */
  fun views(root: View): Sequence<View> = sequence {
    yield(root)
    if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
  }

  /** The first shown text view whose text is [text] (or its translation). */
  fun find(root: View, text: String): TextView? = views(root).filterIsInstance<TextView>()
    .firstOrNull { it.isShown && it.text.toString() in setOf(text, Language.text(text)) }

  /** All texts shown under [root], for messages that hold values. */
  fun texts(root: View): List<String> =
    views(root).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }.toList()

  fun click(root: View, text: String) {
    (find(root, text) ?: fail("no \"$text\" among ${texts(root)}").let { error("") }).performClick()
    frames()
  }
}
