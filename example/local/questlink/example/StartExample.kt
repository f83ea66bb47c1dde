// The start (README "Start"): the host's part of a run. It starts the PC stand-in and the update
// origin stand-in, launches PlayerActivity paired through its launch intent, runs its frames,
// prints the text of each shown panel and writes its picture to <folder>/<panel>.png.
package local.questlink.example

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.system.exitProcess
import local.questlink.AppHarness
import local.questlink.PC
import local.questlink.nativeclient.Language
import local.questlink.player.R
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.origin.Origin
import stubs.pc.PcStandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
  @Test fun start() {
    val folder = File(System.getProperty("start.dir", "target/start")).apply { mkdirs() }
    val pc = PcStandIn(PC, code = "123456").start()
    // The latest release is the installed one: the home page reports it up to date.
    val origin = Origin(createTempDirectory("releases").toFile()).apply { trust(); publish(1, "1.0", byteArrayOf(1)) }
    val controller = AppHarness.start(AppHarness.paired(pc))
    try {
      val activity = controller.get()
      val panels = listOf("library_panel" to R.id.library_panel, "connection_panel" to R.id.connection_panel)
        .map { (name, id) -> name to AppHarness.panel(activity, id) }
      val (home, badge) = panels.map { it.second }
      AppHarness.until("the update check") { AppHarness.find(home, "Проверить обновление")?.isEnabled == true }
      AppHarness.until("the PC") { AppHarness.texts(badge).any { it.startsWith(Language.text("ПК подключён")) } }
      AppHarness.frames(60) // the badge's colour change
      println("PC ${pc.bind}, pairing code ${pc.code}")
      for ((name, view) in panels) {
        println("$name: " + AppHarness.texts(view).filter { it.isNotBlank() }.joinToString(" | ") { it.replace('\n', ' ') })
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        File(folder, "$name.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
      }
      println("pictures: ${folder.absolutePath}")
    } finally {
      controller.pause().stop().destroy()
      pc.stop()
      origin.close()
    }
  }

  companion object {
    /** `StartExample [folder]`: runs [start] under Robolectric; exits 1 if it failed. */
    @JvmStatic fun main(args: Array<String>) {
      System.setProperty("start.dir", args.firstOrNull() ?: "target/start")
      val result = JUnitCore.runClasses(StartExample::class.java)
      result.failures.forEach { System.err.println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
