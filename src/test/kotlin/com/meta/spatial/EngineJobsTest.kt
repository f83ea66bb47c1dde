package com.meta.spatial

import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Messenger
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import com.meta.spatial.channels.ChannelBrokerService
import com.meta.spatial.channels.ChannelId
import com.meta.spatial.channels.IChannelBroker
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Query
import com.meta.spatial.core.SpatialIdRegistry
import com.meta.spatial.core.SpatialIdsBootstrap
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.Device
import com.meta.spatial.runtime.MicrogestureBits
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.Hittable
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.SceneObjectSystem
import com.meta.spatial.toolkit.Transform
import com.meta.spatial.toolkit.Visible
import com.meta.spatial.vr.HandMicrogestureLocomotionSystem
import local.questlink.AppHarness
import local.questlink.AppHarness.find
import local.questlink.AppHarness.frames
import local.questlink.player.ConnectionBadge
import local.questlink.player.PlayerActivity
import local.questlink.player.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** JOBS.md 23-26: the engine parts of the first commit, driven through the device stand-in. */
@RunWith(RobolectricTestRunner::class)
class EngineJobsTest {
  private lateinit var controller: ActivityController<PlayerActivity>
  private val activity get() = controller.get()

  @Before
  fun start() {
    // Device is reset before the activity is built, so buttons, aims and hand state from the
    // previous test do not carry over.
    Device.reset()
    controller = Robolectric.buildActivity(PlayerActivity::class.java).setup()
    // The five frames give the panels time to be created and attached before the tests query them.
    frames(5)
  }

  @After
  fun stop() {
    controller.pause().stop().destroy()
  }

  /**
   * Returns null when the entity has no scene object or its future has not completed; a non-panel
   * object throws ClassCastException.
   */
  private fun sceneObject(entity: Entity) =
      activity.systemManager.findSystem<SceneObjectSystem>().getSceneObject(entity)?.getNow(null) as PanelSceneObject?

  private fun panel(id: Int): Pair<Entity, PanelSceneObject> =
      Query.where { has(Panel.id) }.eval().first { it.getComponent<Panel>().panel == id }.let { it to sceneObject(it)!! }

  /**
   * The three frames after release let the press and the release both be processed before
   * assertions run.
   */
  private fun press(input: Device.Input, button: Int) {
    input.buttons = button
    frames(2)
    input.buttons = 0
    frames(3)
  }

  @Test
  fun controllerRayClicksPanelViews() {
    val (menu, library) = panel(R.id.library_panel)
    val root = library.view!!
    assertTrue(root.isAttachedToWindow)
    // The library panel's view is laid out at 900 by 720.
    assertEquals(900 to 720, root.width to root.height)
    val badge = panel(R.id.connection_panel).second.view as ViewGroup
    assertTrue((0 until badge.childCount).any { badge.getChildAt(it) is ConnectionBadge })
    val video = find(root, "Видео\nВаша видеотека")!!
    val at = IntArray(2).also { video.getLocationInWindow(it) }
    // aim takes fractions of the panel. For example, a view at x=100 with width 200 in a 900-wide
    // root gives (100+100)/900 ≈ 0.222.
    Device.right.aim(menu, (at[0] + video.width / 2f) / root.width, (at[1] + video.height / 2f) / root.height)
    // Two frames let the ray settle on the target before the trigger is pressed.
    frames(2)
    press(Device.right, ButtonBits.ButtonTriggerR)
    // "Обновить" shows that the click opened the video page, and the press sound asset is checked
    // as well.
    assertTrue(find(root, "Обновить")!!.isShown)
    assertTrue(activity.scene.sounds.any { it.asset.path.endsWith("ui_press_direct.ogg") })
  }

  @Test
  fun stickScrollsThePanelUnderTheRay() {
    val (menu, library) = panel(R.id.library_panel)
    val root = library.view!!
    // Plain clicks navigate to video settings, whose scroll content is taller than the viewport.
    find(root, "Видео\nВаша видеотека")!!.performClick()
    find(root, "Настройки видео")!!.performClick()
    frames(2)
    // Picks the first shown ScrollView whose content exceeds its height, so it has room to scroll.
    val scroll = AppHarness.views(root).filterIsInstance<ScrollView>().first { it.isShown && it.getChildAt(0).height > it.height }
    val at = IntArray(2).also { scroll.getLocationInWindow(it) }
    Device.right.aim(menu, (at[0] + scroll.width / 2f) / root.width, (at[1] + scroll.height / 2f) / root.height)
    // The thumbstick is held for twenty frames while the ray stays over the scroll view.
    Device.right.buttons = ButtonBits.ButtonThumbRD
    frames(20)
    Device.right.buttons = 0
    assertTrue(scroll.scrollY > 0)
  }

  @Test
  fun menuButtonTogglesMenuAndDestroyRemovesPanel() {
    // play is private, so it is invoked by reflection with "a" to create a player before the menu
    // button is tested.
    PlayerActivity::class.java.getDeclaredMethod("play", String::class.java).apply { isAccessible = true }.invoke(activity, "a")
    frames(3)
    assertNotNull(activity.player)
    val library = panel(R.id.library_panel).second
    press(Device.left, ButtonBits.ButtonMenu)
    // Hiding sets both the scene object's visibility flag and the view's visibility to INVISIBLE;
    // the second press restores the flag.
    assertFalse(library.visible)
    assertEquals(View.INVISIBLE, library.view!!.visibility)
    press(Device.left, ButtonBits.ButtonMenu)
    assertTrue(library.visible)
    // A new entity with a Panel component gets its own scene object and attached view after one
    // frame.
    val extra = Entity.create(Panel(R.id.connection_panel), Transform(Pose()), Visible(true))
    frames(1)
    val panel = sceneObject(extra)!!
    assertTrue(panel.view!!.isAttachedToWindow)
    // Destroying the entity must, within one frame, remove the scene object, mark it destroyed,
    // detach its view and drop the Panel key.
    extra.destroy()
    frames(1)
    assertNull(sceneObject(extra))
    assertTrue(panel.destroyed)
    assertFalse(panel.view!!.isAttachedToWindow)
    assertFalse(extra.dataModel.hasKey(extra.id, Panel.id))
  }

  @Test
  fun leftHandTapThenFistSwipePivots() {
    // The hand must be tracked before its microgestures are read.
    Device.leftHand.tracked = true
    frames(2)
    val before = activity.scene.getViewSceneRotation()
    // The sequence is one frame of thumb tap, then a fist, then a left swipe. The scene rotation
    // should then fall by the system's pivotDegrees.
    Device.leftHand.gestures = MicrogestureBits.leftMicrogestureTapThumb
    frames(1)
    Device.leftHand.gestures = 0
    Device.leftHand.fist = true
    frames(1)
    Device.leftHand.gestures = MicrogestureBits.leftMicrogestureSwipeLeft
    frames(1)
    val pivot = activity.systemManager.findSystem<HandMicrogestureLocomotionSystem>().pivotDegrees
    assertEquals(before - pivot, activity.scene.getViewSceneRotation(), 0.01f)
  }

  /** An endpoint's binder whose process the test lets die. */
  private class EndpointBinder : Binder() {
    /**
     * Collects every recipient passed to linkToDeath, so die() can notify them.
     */
    val recipients = mutableListOf<IBinder.DeathRecipient>()

    override fun linkToDeath(recipient: IBinder.DeathRecipient, flags: Int) {
      recipients += recipient
    }

    /**
     * Returns whether the recipient was registered.
     */
    override fun unlinkToDeath(recipient: IBinder.DeathRecipient, flags: Int) = recipients.remove(recipient)

    /**
     * Iterates over a copy, so recipients that unlink inside binderDied do not change the list
     * mid-loop.
     */
    fun die() = recipients.toList().forEach { it.binderDied() }
  }

  @Test
  fun channelBrokerDropsOnlyTheDeadEndpointsChannels() {
    // onBind's binder is used directly as the broker interface, with no IPC.
    val broker = Robolectric.buildService(ChannelBrokerService::class.java).create().get().onBind(Intent()) as IChannelBroker
    val (old, live) = EndpointBinder() to EndpointBinder()
    val (audio, video) = ChannelId("audio") to ChannelId("video")
    broker.registerChannel(audio, Messenger(old), "Audio")
    broker.registerChannel(audio, Messenger(live), "Audio")
    // The old binder dies while both are registered for audio, and lookup must still return the
    // live one.
    old.die()
    assertEquals(live, broker.lookupChannel(audio)?.binder)
    broker.registerChannel(video, Messenger(live), "Video")
    broker.unregisterChannel(audio)
    // Audio was unregistered explicitly, so the live binder's death must remove only its video
    // channel.
    live.die()
    assertNull(broker.lookupChannel(video))
  }

  @Test
  fun componentIdsComeFromTheRegistry() {
    // installIfPresent must return true exactly when spatial_ids.json is among the root assets.
    assertEquals("spatial_ids.json" in activity.assets.list("")!!, SpatialIdsBootstrap.installIfPresent(activity))
    val ids = listOf(Panel.id, Transform.id, Visible.id, Controller.id, Hittable.id)
    // All five component ids must be distinct.
    assertEquals(ids.size, ids.toSet().size)
    assertEquals(SpatialIdRegistry.component("Panel"), Panel.id)
  }
}
