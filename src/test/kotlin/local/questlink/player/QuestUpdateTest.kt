package local.questlink.player

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import java.io.File
import local.questlink.nativeclient.Language
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.origin.Origin
import stubs.origin.ReadApkByPread
import stubs.origin.RealApkSigners

/** Job 19 from the home page: HeadsetMenu's update button and status, against the origin stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ReadApkByPread::class, RealApkSigners::class])
class QuestUpdateTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val origin = Origin(File(activity.filesDir, "releases")).apply { trust() }
  private val shown = ArrayList<String>()
  private lateinit var button: Button
  private lateinit var status: TextView

  @After fun stop() = origin.close()

  /** Opens the home page, which starts a check (QuestUpdate.attach), and returns its result. */
  private fun home(): String {
    val root = FrameLayout(activity)
    HeadsetMenu(activity, root).install({}, emptyList(), View(activity), {}, {}, {})
    // The lookup relies on the layout: the menu is the root's first child's first child, and the
    // status sits directly after the button.
    val menu = (root.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
    val index = (0 until menu.childCount).first { menu.getChildAt(it) is Button }
    button = menu.getChildAt(index) as Button
    status = menu.getChildAt(index + 1) as TextView
    status.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
      override fun afterTextChanged(text: Editable?) { shown += "$text" }
    })
    return result()
  }

  private fun result(): String {
    // The sleep gives the check's own threads time to work, and idle runs what they post to the
    // main thread. There is no time limit: the loop returns only once the button is enabled.
    while (!button.isEnabled) {
      Thread.sleep(10)
      shadowOf(Looper.getMainLooper()).idle()
    }
    return "${status.text}"
  }

  @Test fun equalVersionIsUpToDate() {
    origin.publish(1, "1.0", byteArrayOf(1))
    assertEquals(Language.format("Установлена актуальная версия · {0}", "1.0"), home())
    assertEquals(Language.text("Проверить обновление"), "${button.text}")
  }

  @Test fun newerReleaseIsCheckedAndInstalled() {
    val apk = origin.apk(2, "2.0")
    origin.publish(2, "2.0", apk)
    // The installed app carries the release key's signers.
    val pm = activity.packageManager
    val signed = File(activity.filesDir, "signed.apk").apply { writeBytes(apk) }
    // Copying the test APK's signers onto the installed package lets the downloaded release's
    // signature match the app's.
    shadowOf(pm).getInternalMutablePackageInfo(activity.packageName).signingInfo =
      pm.getPackageArchiveInfo(signed.path, PackageManager.GET_SIGNING_CERTIFICATES)!!.signingInfo
    assertEquals(Language.format("Готово к установке · {0}", "2.0"), home())
    // The next-to-last recorded text, just before the ready line, is the download at 100%.
    assertEquals(Language.format("Загрузка обновления · {0}%", 100), shown[shown.size - 2])
    assertEquals(Language.text("Установить обновление"), "${button.text}")
    // The first click, without install permission, opens the unknown-sources settings for the
    // package. Once the permission is granted, the second click sends a VIEW intent for the
    // downloaded file through a content URI.
    button.performClick()
    val settings = shadowOf(activity).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    assertEquals("package:local.questlink.player", settings.dataString)
    shadowOf(pm).setCanRequestPackageInstalls(true)
    button.performClick()
    val install = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, install.action)
    assertEquals("content://local.questlink.player.updates/updates/quest-2.apk", install.dataString)
    assertEquals("application/vnd.android.package-archive", install.type)
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags)
    assertArrayEquals(apk, File(activity.cacheDir, "updates/quest-2.apk").readBytes())
  }

  @Test fun badDigestShortDownloadAndNoOriginFail() {
    val failed = Language.text("Не удалось получить обновление. Проверьте интернет и повторите.")
    val apk = "apk".toByteArray()
    // A wrong digest, a size one byte over the real one and a closed origin each end with the same
    // failure message. None of them leaves a file in the updates cache.
    origin.publish(2, "2.0", apk, sha256 = "0".repeat(64))
    assertEquals(failed, home())
    origin.publish(2, "2.0", apk, size = apk.size + 1)
    button.performClick()
    assertEquals(failed, result())
    origin.close()
    button.performClick()
    assertEquals(failed, result())
    assertEquals(0, File(activity.cacheDir, "updates").list()!!.size)
  }
}
