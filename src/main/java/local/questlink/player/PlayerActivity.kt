/*
 * Runs a VR video player and game launcher inside a spatial scene. The host and tokens come from
 * the launch intent or saved preferences. The video catalog and its previews are fetched over HTTP
 * on background executors, and the results are handed back to the main handler to rebuild the
 * library panel. Choosing a video creates a video-surface panel whose surface callback builds an
 * ExoPlayer that streams from the same host with a bearer token. A registered system reads
 * controller buttons on each update and posts menu, control, seek and zoom actions. A half-second
 * tick refreshes the clocks and seek bars and saves progress. The closing flag makes posted work
 * do nothing once onDestroy has begun.
 */
package local.questlink.player

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.LruCache
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Query
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.ReferenceSpace
import com.meta.spatial.runtime.SessionState
import com.meta.spatial.toolkit.AppSystemActivity
import com.meta.spatial.toolkit.AvatarSystem
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.DpDisplayOptions
import com.meta.spatial.toolkit.LayoutXMLPanelRegistration
import com.meta.spatial.toolkit.MediaPanelRenderOptions
import com.meta.spatial.toolkit.MediaPanelSettings
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.PanelRegistration
import com.meta.spatial.toolkit.PixelDisplayOptions
import com.meta.spatial.toolkit.QuadShapeOptions
import com.meta.spatial.toolkit.Transform
import com.meta.spatial.toolkit.UIPanelSettings
import com.meta.spatial.toolkit.VideoSurfacePanelRegistration
import com.meta.spatial.toolkit.Visible
import com.meta.spatial.vr.LocomotionSystem
import com.meta.spatial.vr.VRFeature
import com.meta.spatial.vr.VrInputSystemType
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import local.questlink.nativeclient.Language
import org.json.JSONObject

class PlayerActivity : AppSystemActivity() {
  /**
   * Main-looper handler that the IO threads, the thumbnail threads and the controller system use
   * to run UI and state changes on the main thread.
   */
  val main: Handler = Handler(Looper.getMainLooper())
  /**
   * Single thread, so catalog requests run one at a time in submission order. It is also shared
   * with the game panels and shut down in onDestroy.
   */
  private val io: ExecutorService = Executors.newSingleThreadExecutor()
  /**
   * Holds host, tokens, speed, and the per-video keys position_, last_, projection_, stereo_ and
   * favorite_ that the rest of the class reads and writes.
   */
  private val prefs: SharedPreferences by lazy { getSharedPreferences("questlink", MODE_PRIVATE) }
  private var host = ""
  /**
   * An empty token makes loadLibrary stop with a message instead of sending a request.
   */
  private var token = ""
  private var status: TextView? = null
  private var title: TextView? = null
  private var items: LinearLayout? = null
  /**
   * Pairs of video id and display name, rebuilt from each catalog response and kept sorted by id.
   * adjacent steps through this full list, not the filtered one.
   */
  private val library = mutableListOf<Pair<String, String>>()
  /**
   * Two workers, so two previews download in parallel without holding up catalog requests on io.
   */
  private val thumbnails: ExecutorService = Executors.newFixedThreadPool(2)
  /**
   * Must equal one of the three spinner strings, because renderLibrary compares them literally;
   * any other value shows every video.
   */
  private var libraryFilter = "Все"
  /**
   * Replaced by defaultFormat in buildVideoMenu and by the per-video format in play.
   */
  private var format: VideoFormat = VideoFormat.read(null, null)
  private var formatPanel: VideoFormatPanel? = null
  private var formatScope: TextView? = null
  /**
   * Last passthrough state that was applied successfully, which lets applyRoom skip repeated
   * calls.
   */
  private var roomShown = false

  private var menu: Entity? = null
  private var connectionPanel: Entity? = null
  private var controls: Entity? = null
  private var video: Entity? = null
  /**
   * Null until the video surface callback builds it. It is released and cleared in play and
   * stopVideo, and released in onDestroy.
   */
  internal var player: ExoPlayer? = null
  /**
   * Non-null while a video is chosen. The menu cannot hide, the controls cannot show, thumbstick
   * input is ignored and no player is built without it.
   */
  private var selectedId: String? = null
  private var savedAt = 0L
  /**
   * Set first thing in onDestroy, so posted runnables and callbacks that check it become no-ops.
   */
  private var closing = false

  // Video zoom
  private var zoom = 1f
  /**
   * Viewer pose captured on play or on recenter; positionVideo places the video at an offset from
   * it.
   */
  private var videoOrigin: Pose = Pose()

  /**
   * applyRoom does nothing until onSceneReady sets this.
   */
  private var sceneReady = false
  private var menuVisible = true
  private var controlsVisible = false
  private var clock: TextView? = null
  private var seek: SeekBar? = null
  private var dragging = false
  private var controlsClock: TextView? = null
  private var controlsSeek: SeekBar? = null
  /**
   * Uptime deadline after which tick hides the controls. Each control interaction pushes it 8 s
   * ahead.
   */
  private var controlsUntil = 0L
  /**
   * Uptime of the last touch-down on the playback panel. The trigger release logic compares it
   * with triggerStarted.
   */
  private var lastPanelTouch = 0L
  private var resumeOnFocus = false
  private var resumePosition = 0L
  /**
   * Set by play so that the first rendered frame hides the menu once.
   */
  private var hideOnFirstFrame = false
  private var triggerStarted = 0L
  /**
   * True when the current trigger press began while the controls were hidden, so its release
   * should open them.
   */
  private var triggerOpened = false

  // Refreshes the clocks and seek bars twice a second and saves progress every 5 s.
  private val tick = object : Runnable {
    // Seek bars run from 0 to 1000. At position 90_000 ms of 600_000 ms, progress is 90_000 * 1000
    // / 600_000 = 150. A negative duration is clamped to 0, which skips the bar updates and avoids
    // dividing by zero.
    override fun run() {
      player?.let { player ->
        val duration = maxOf(player.duration, 0L)
        clock?.text = "${time(player.currentPosition)} / ${time(duration)}"
        controlsClock?.text =
          "${time(player.currentPosition)} / ${time(duration)}  ·  ${"%.2f".format(zoom)}×"
        if (!dragging && duration > 0L) {
          // Skipped while dragging so the thumb is not pulled away from the user's hand.
          seek?.progress = (player.currentPosition * 1_000 / duration).toInt()
        }
        if (!dragging && duration > 0L) {
          controlsSeek?.progress = (player.currentPosition * 1_000 / duration).toInt()
        }
        if (duration > 0L) {
          // Buffered position on the same 0–1000 scale, shown as secondary progress on both bars.
          val buffered = (player.bufferedPosition * 1_000 / duration).toInt()
          seek?.secondaryProgress = buffered
          controlsSeek?.secondaryProgress = buffered
        }
      }
      // Saves progress at most once every 5 s of uptime; savePlayback itself returns early without
      // a video or duration.
      if (SystemClock.uptimeMillis() - savedAt > 5_000) {
        savePlayback()
        savedAt = SystemClock.uptimeMillis()
      }
      // Auto-hide: the controls close once their deadline passes, unless a bar is being dragged.
      if (controlsVisible && !dragging && SystemClock.uptimeMillis() > controlsUntil) {
        showControls(false)
      }
      // Reschedules itself every 500 ms until closing; onDestroy also removes any pending tick.
      if (!closing) main.postDelayed(this, 500)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    Language.init(this)
    super.onCreate(savedInstanceState)
    configure(intent)
    // Button polling system. It folds the button bits of all active controllers together, so
    // either hand triggers the same actions.
    systemManager.registerSystem(object : SystemBase() {
      private var previous = 0
      private var lastDirection = 0
      private var nextRepeat = 0L

      override fun execute() {
        val buttons = Query.where { has(Controller.id) }.eval()
          .fold(0) { state, entity ->
            val controller = entity.getComponent<Controller>()
            if (controller.isActive) state or controller.buttonState else state
          }
        Query.where { has(Controller.id) }.eval().forEach { entity ->
          val controller = entity.getComponent<Controller>()
          // Show the pointer ray only while a panel is open; direct touch stays off.
          val wanted = controller.isActive && (menuVisible || controlsVisible)
          // The component is written back only when the laser state or direct touch differs, so an
          // unchanged controller is left alone.
          if (controller.laserEnabled != wanted || controller.directTouchEnabled) {
            controller.laserEnabled = wanted
            controller.directTouchEnabled = false
            entity.setComponent(controller)
          }
        }

        // Edge latch so holding a button cannot retrigger every frame.
        val newly = buttons and previous.inv()
        val opener = ButtonBits.ButtonTriggerL or ButtonBits.ButtonTriggerR
        // The menu button toggles the menu on its press edge only, found by masking out bits
        // already set in the previous update.
        if (newly and ButtonBits.ButtonMenu != 0) main.post { if (!closing) showMenu(!menuVisible) }
        // Trigger press edge, from either trigger, counted only while the menu is hidden. It
        // records when the press started, whether it should open the controls, and a fresh 8 s
        // deadline.
        if (buttons and opener != 0 && previous and opener == 0) {
          main.post {
            if (!closing && !menuVisible) {
              triggerStarted = SystemClock.uptimeMillis()
              triggerOpened = !controlsVisible
              controlsUntil = SystemClock.uptimeMillis() + 8_000
            }
          }
        }

        // Trigger release edge, handled 80 ms later on the main thread. A press that began with
        // the controls hidden opens them. Otherwise the controls close only if no panel touch
        // happened after the press and no bar is being dragged. A click on a control button
        // therefore keeps the panel open.
        if (buttons and opener == 0 && previous and opener != 0) {
          main.postDelayed({
            if (!closing && !menuVisible && triggerStarted > 0L) {
              if (triggerOpened) {
                showControls(true)
              } else if (lastPanelTouch < triggerStarted && !dragging) {
                showControls(false)
              }
              triggerStarted = 0L
            }
          }, 80)
        }

        // Thumbstick on the player: left/right seeks +/-5s, up/down zooms.
        val direction = when {
          buttons and ButtonBits.ButtonThumbLL != 0 -> -1
          buttons and ButtonBits.ButtonThumbLR != 0 -> 1
          buttons and ButtonBits.ButtonThumbLU != 0 -> 2
          buttons and ButtonBits.ButtonThumbLD != 0 -> -2
          else -> 0
        }
        val now = SystemClock.uptimeMillis()
        // A new direction fires at once. Holding it repeats after 350 ms, then every 250 ms for
        // seeking or every 80 ms for zoom. Holding up fires at 0, 350, 430, 510 ms and so on.
        if (direction != 0 &&
            (direction != lastDirection || now >= nextRepeat)
        ) {
          nextRepeat = now + when {
            direction != lastDirection -> 350L
            kotlin.math.abs(direction) == 1 -> 250L
            else -> 80L
          }
          main.post {
            // Thumbstick actions are ignored when no video is selected.
            if (closing || selectedId == null) return@post
            if (kotlin.math.abs(direction) == 1) seekBy(direction * 5_000L)
            else {
              // Each zoom step changes zoom by 0.04 within 0.75–2.0, for example 1.00 to 1.04.
              // positionVideo then moves the panel.
              zoom = (zoom + if (direction > 0) 0.04f else -0.04f).coerceIn(0.75f, 2.0f)
              positionVideo()
            }
          }
        }
        lastDirection = direction

        // Stored for the edge detection in the next update.
        previous = buttons
      }
    })
    // Starts the tick loop; it keeps running for the life of the activity.
    main.post(tick)
  }

  /**
   * A relaunch can carry new connection extras, so they are re-read and the catalog is fetched
   * again.
   */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    configure(intent)
    loadLibrary()
  }

  private fun configure(intent: Intent) {
    // A game token is stored only if it is exactly 32 lowercase hex characters; otherwise the
    // saved one is kept.
    intent.getStringExtra("gameToken")
      ?.takeIf { it.matches(Regex("[a-f0-9]{32}")) }
      ?.let { prefs.edit().putString("gameToken", it).apply() }
    val hostExtra = intent.getStringExtra("host")
    val tokenExtra = intent.getStringExtra("token")
    // Host and media token are saved only together. The host must match the 192.168.x.x, 10.x.x.x
    // or 172.16–31.x.x pattern, and the token must have at least 32 characters; otherwise the
    // earlier values remain.
    if (hostExtra != null && tokenExtra != null &&
        hostExtra.matches(Regex("192\\.168\\.\\d{1,3}\\.\\d{1,3}|10\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}|172\\.(1[6-9]|2\\d|3[01])\\.\\d{1,3}\\.\\d{1,3}")) &&
        tokenExtra.length >= 32) {
      prefs.edit().putString("host", hostExtra).putString("token", tokenExtra).apply()
    }
    // Fields are always reloaded from preferences, so the host falls back to its current value and
    // the token to empty.
    host = prefs.getString("host", host).orEmpty()
    token = prefs.getString("token", "").orEmpty()
  }

  override fun onSceneReady() {
    super.onSceneReady()
    // Must be set before applyRoom, which returns early while it is false.
    sceneReady = true
    applyRoom()
    scene.setReferenceSpace(ReferenceSpace.LOCAL_FLOOR)
    systemManager.findSystem<LocomotionSystem>().enableLocomotion(false)
    systemManager.findSystem<AvatarSystem>().showHands = false
    systemManager.findSystem<AvatarSystem>().showControllers = true
    // Initial panel positions; showMenu and showControls later move the panels relative to the
    // head yaw.
    menu = Entity.create(
      Panel(R.id.library_panel),
      Transform(Pose(Vector3(0f, 1.3f, 2f))))
    connectionPanel = Entity.create(
      Panel(R.id.connection_panel),
      Transform(Pose(Vector3(-1.02f, 1.5f, 2f))))
    controls = Entity.create(
      Panel(R.id.playback_panel),
      Transform(Pose(Vector3(0f, 1.1f, 2f))),
      Visible(false))
  }

  /**
   * The three layout panels share the same root layout, and each setup callback adds its own
   * content. The video panel's shape and stereo mode are read from format when the panel is
   * created, which is why changeFormat rebuilds it.
   */
  override fun registerPanels(): List<PanelRegistration> = listOf(
    LayoutXMLPanelRegistration(
      R.id.connection_panel,
      layoutIdCreator = { R.layout.library },
      settingsCreator = {
        UIPanelSettings(
          QuadShapeOptions(0.48f, 0.73f),
          DpDisplayOptions(288f, 438f))
      },
      panelSetupWithRootView = { root, _, _ ->
        (root as ViewGroup).addView(
          ConnectionBadge(this) { openConnection?.invoke() },
          ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT))
      }
    ),
    LayoutXMLPanelRegistration(
      R.id.playback_panel,
      layoutIdCreator = { R.layout.library },
      settingsCreator = {
        UIPanelSettings(
          QuadShapeOptions(1.5f, 0.2f),
          DpDisplayOptions(1_100f, 147f))
      },
      panelSetupWithRootView = { root, _, _ -> buildControls(root as ViewGroup) }
    ),
    LayoutXMLPanelRegistration(
      R.id.library_panel,
      layoutIdCreator = { R.layout.library },
      settingsCreator = {
        UIPanelSettings(
          QuadShapeOptions(1.5f, 1.2f),
          DpDisplayOptions(900f, 720f))
      },
      panelSetupWithRootView = { root, _, _ -> buildMenu(root as ViewGroup) }
    ),
    VideoSurfacePanelRegistration(
      R.id.video_panel,
      surfaceConsumer = { entity, surface ->
        if (closing || video != entity || selectedId == null) return@VideoSurfacePanelRegistration
        player?.let {
          // The player already exists, for example after changeFormat rebuilt the panel, so only
          // the new surface is attached and playback continues.
          it.setVideoSurface(surface)
          return@VideoSurfacePanelRegistration
        }
        val dataFactory = DefaultHttpDataSource.Factory()
          .setDefaultRequestProperties(mapOf("Authorization" to "Bearer $token"))
          .setConnectTimeoutMs(10_000)
          .setReadTimeoutMs(20_000)
        player = ExoPlayer.Builder(this)
          .setMediaSourceFactory(DefaultMediaSourceFactory(dataFactory))
          .setLoadControl(
            DefaultLoadControl.Builder()
              .setBufferDurationsMs(2_000, 15_000, 250, 750)
              .setBackBuffer(0, false)
              .setTargetBufferBytes((Runtime.getRuntime().maxMemory() / 8)
                .coerceIn(8L * 1024 * 1024, 32L * 1024 * 1024).toInt())
              .setPrioritizeTimeOverSizeThresholds(false)
              .build()
          ).build()
          .apply {
            setVideoSurface(surface)
            // Playback speed is restored from the value the speed spinner saved.
            setPlaybackSpeed(prefs.getFloat("speed", 1f))
            addListener(object : Player.Listener {
              // Shows buffering, the current time once ready, and on end brings back the menu and
              // hides the controls.
              override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                  Player.STATE_BUFFERING ->
                    message("Буферизация… можно ждать или начать позже")
                  Player.STATE_READY ->
                    message("${time(currentPosition)} / ${time(maxOf(duration, 0L))}")
                  Player.STATE_ENDED -> {
                    showMenu(true)
                    showControls(false)
                    message("Просмотр завершён")
                  }
                }
              }
              override fun onPlayerError(error: PlaybackException) {
                message("Не удалось открыть видео: ${error.errorCodeName}")
              }

              // Hides the menu once, on the first frame after play, so the picture is visible as
              // soon as it renders.
              override fun onRenderedFirstFrame() {
                if (hideOnFirstFrame) {
                  hideOnFirstFrame = false
                  showMenu(false)
                }
              }
            })
            // Streams from the same host on port 8787, seeking to the saved position before
            // prepare so playback starts there.
            selectedId?.let {
              setMediaItem(MediaItem.fromUri("http://$host:8787/media/$it"))
              seekTo(resumePosition)
              prepare()
              playWhenReady = true
            }
          }
      },
      settingsCreator = {
        MediaPanelSettings(
          shape = format.projection.shape(),
          display = PixelDisplayOptions(3_840, 1_920),
          rendering = MediaPanelRenderOptions(
            isDRM = false,
            stereoMode = format.layout.mode,
            zIndex = -1))
      }))

  /**
   * Called by the pairing panel. It saves all three values and reloads the catalog only if the
   * video menu has been built.
   */
  private fun saveConnection(ip: String, media: String, game: String) {
    prefs.edit().putString("host", ip).putString("token", media)
      .putString("gameToken", game).apply()
    host = ip; token = media
    if (items != null) loadLibrary()
  }
  private var openConnection: (() -> Unit)? = null

  private fun buildMenu(root: ViewGroup) {
    // Host and game token are passed as lambdas so the panel reads the current values each time.
    // The launch callback does nothing unless the saved game token has 32 characters.
    val games = GameLibraryPanel(this, io, { host }, {
      prefs.getString("gameToken", "") ?: ""
    }) { gameId ->
      val gameToken = prefs.getString("gameToken", "") ?: ""
      if (gameToken.length == 32) {
        val display = getSharedPreferences("game_display", MODE_PRIVATE)
        val intent = Intent().setClassName(
          packageName,
          "local.questlink.nativeclient.NativeXrActivity")
          .putExtra("token", gameToken)
          .putExtra("controlHost", host)
        gameId?.let { intent.putExtra("gameId", it) }
        // Speed test results are forwarded only when they were recorded for the current host.
        if (prefs.getString("speedHost", "") == host) {
          intent
            .putExtra("speedTime", prefs.getLong("speedTime", -1))
            .putExtra("speedMbps", prefs.getInt("speedMbps", -1))
            .putExtra("speedTarget", prefs.getInt("speedTarget", 0))
        }
        // Display values are stored as whole percentages and passed on as factors: the default 100
        // becomes 1.0, and sharpness defaults to 0.
        listOf("gamma", "contrast", "saturation").forEach { key ->
          intent.putExtra(key, display.getInt(key, 100) / 100f)
        }
        intent.putExtra("sharpness", display.getInt("sharpness", 0) / 100f)
          .putExtra("streamStats", display.getBoolean("streamStats", false))
        // stopVideo saves the position and releases the player before the native activity starts
        // and this one finishes.
        stopVideo(); startActivity(intent); finish()
      }
    }
    val gameSettings = GameSettingsPanel(this, io, { host }) {
      prefs.getString("gameToken", "") ?: ""
    }
    val displayContent = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      addView(gameSettings)
      addView(
        DisplaySettingsPanel(this@PlayerActivity),
        LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = 32 })
    }
    val controllerSettings = ControllerSettingsPanel(this, io, { host }) {
      prefs.getString("gameToken", "") ?: ""
    }
    val pairing = PairingPanel(this, io, ::saveConnection)
    // Builds the tabbed menu and keeps the callback it returns for the connection badge. Refresh
    // indices follow the tab list order, and entering or leaving the video page re-evaluates
    // passthrough.
    openConnection = HeadsetMenu(this, root).install(
      { content -> buildVideoMenu(content) },
      listOf(
        "Библиотека" to games,
        "Изображение" to displayContent,
        "Управление" to controllerSettings),
      pairing,
      { index ->
        when (index) {
          0 -> games.refresh()
          1 -> gameSettings.refresh()
          2 -> controllerSettings.refresh()
        }
      },
      { stopVideo() },
      { isVideo ->
        inVideoPage = isVideo
        applyRoom()
      }
    )
  }

  /**
   * Builds the video page: status and title labels, a toggle between format settings and the
   * library, a playback seek bar, filter and speed spinners, and the scrolling card list.
   */
  private fun buildVideoMenu(root: ViewGroup) {
    val content = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(24, 20, 24, 20)
    }
    root.addView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT))
    QuestTheme.panel(content)

    status = buildVideoMenuLabel(this, content, "Подключение…")
    title = buildVideoMenuLabel(this, content, "Выберите видео", 28f)

    val formatContent = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    val formatView = ScrollView(this)
    formatView.addView(formatContent)
    formatView.visibility = View.GONE

    val libraryView = ScrollView(this)
    val filterControls = LinearLayout(this)

    val actions = LinearLayout(this)
    content.addView(actions)
    buildVideoMenuButton(this, actions, "Обновить") { loadLibrary() }

    val formatButton = Button(this)
    formatButton.apply {
      text = "Настройки видео"
      setOnClickListener {
        // The settings and library views swap visibility; the filter row follows the library view,
        // and the button shows the page it will switch to.
        val showSettings = formatView.visibility != View.VISIBLE
        formatView.visibility = if (showSettings) View.VISIBLE else View.GONE
        libraryView.visibility = if (showSettings) View.GONE else View.VISIBLE
        filterControls.visibility = libraryView.visibility
        text = Language.text(
          if (showSettings) "Библиотека" else "Настройки видео")
      }
    }
    actions.addView(formatButton, LinearLayout.LayoutParams(0, 76, 1f))

    content.addView(formatView,
      LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

    // Outside a video, the format shown is the saved default.
    format = defaultFormat()
    // Format edits go to changeFormat. The room toggle is saved before applyRoom reads it.
    val panel = VideoFormatPanel(this, ::changeFormat,
      prefs.getBoolean("videoRoom", false)) { room ->
      prefs.edit().putBoolean("videoRoom", room).apply()
      applyRoom()
    }
    formatContent.addView(panel)
    formatPanel = panel
    formatScope = TextView(this).apply { textSize = 22f; setTextColor(0xffcccccc.toInt()) }
    formatContent.addView(formatScope)

    clock = TextView(this).apply {
      text = "0:00 / 0:00"
      textSize = 26f
      setTextColor(0xffffffff.toInt())
    }
    formatContent.addView(clock)
    // The seek happens only on release: progress over 1000 times duration. At 600_000 ms, progress
    // 250 seeks to 150_000 ms.
    seek = SeekBar(this).apply {
      max = 1_000
      setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = Unit
        override fun onStartTrackingTouch(seekBar: SeekBar) { dragging = true }
        override fun onStopTrackingTouch(seekBar: SeekBar) {
          player?.let { if (it.duration > 0) it.seekTo(it.duration * seekBar.progress / 1_000) }
          dragging = false
        }
      })
    }
    formatContent.addView(seek)

    content.addView(filterControls)

    filterControls.addView(Spinner(this).apply {
      adapter = QuestTheme.options(this@PlayerActivity,
        listOf("Все", "Продолжить", "Избранное"))
      onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
          // The option list is written out a second time here and must stay identical to the
          // adapter's list and to renderLibrary's strings.
          libraryFilter = listOf("Все", "Продолжить", "Избранное")[pos]
          renderLibrary()
        }

        override fun onNothingSelected(parent: AdapterView<*>?) = Unit
      }
    }, LinearLayout.LayoutParams(0, 76, 1f))

    val speeds = listOf(0.75f, 1f, 1.25f, 1.5f, 2f)
    filterControls.addView(Spinner(this).apply {
      adapter = QuestTheme.options(this@PlayerActivity, speeds.map {
        Language.format("Скорость {0}×", it)
      })
      // A saved speed that is not in the list gives index -1, which is clamped to the first entry.
      setSelection(speeds.indexOf(prefs.getFloat("speed", 1f)).coerceAtLeast(0))
      onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
          player?.setPlaybackSpeed(speeds[pos])
          prefs.edit().putFloat("speed", speeds[pos]).apply()
        }

        override fun onNothingSelected(parent: AdapterView<*>?) = Unit
      }
    }, LinearLayout.LayoutParams(0, 76, 1f))

    content.addView(libraryView, LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

    items = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    libraryView.addView(items)

    QuestTheme.apply(content)
    QuestTheme.readable(content)
    showFormat()

    // Runs last, so items exists when the posted results arrive.
    loadLibrary()
  }

  private fun buildVideoMenuLabel(
    activity: PlayerActivity,
    content: LinearLayout,
    text: String,
    size: Float = 28f
  ): TextView = TextView(activity).apply {
    this.text = text; textSize = size; setTextColor(0xffffffff.toInt())
    setPadding(6, 6, 6, 6)
    content.addView(this)
  }

  private fun buildVideoMenuButton(
    activity: PlayerActivity,
    container: LinearLayout,
    text: String,
    action: () -> Unit
  ) {
    Button(activity).apply {
      this.text = text
      setOnClickListener { action() }
      container.addView(this, LinearLayout.LayoutParams(0, 76, 1f))
    }
  }

  /**
   * The request and JSON parsing run on io, and the list is replaced on the main thread. A non-200
   * code, a network error or malformed JSON all end in the same unreachable-PC message.
   */
  private fun loadLibrary() {
    if (token.isEmpty()) {
      message("Нужно подключить приложение к серверу ПК.")
      return
    }
    message("Читаю каталог…")
    io.execute {
      try {
        val connection = (URL("http://$host:8787/api/library").openConnection()
          as HttpURLConnection)
        try {
          connection.connectTimeout = 10_000
          connection.readTimeout = 10_000
          connection.setRequestProperty("Authorization", "Bearer $token")
          if (connection.responseCode != HttpURLConnection.HTTP_OK) throw Exception("Сервер: ${connection.responseCode}")
          val json = connection.inputStream.bufferedReader().use { it.readText() }
          val videos = JSONObject(json).getJSONArray("videos")
          main.post {
            // A response that arrives after onDestroy is dropped.
            if (closing) return@post
            library.clear()
            for (i in 0 until videos.length()) {
              val item = videos.getJSONObject(i)
              library.add(item.getString("id") to item.getString("name"))
            }
            // Sorted by id, the same order renderLibrary uses outside the resume filter.
            library.sortBy { it.first }
            renderLibrary()
            message(Language.format("В библиотеке: {0} видео", videos.length()))
          }
        } finally {
          // Disconnects on success and on failure alike.
          connection.disconnect()
        }
      } catch (_: Exception) {
        message("ПК недоступен. Проверьте IP, Wi-Fi и разрешение брандмауэра")
      }
    }
  }

  /**
   * When a key is missing, null is passed through and VideoFormat.read chooses the fallback.
   */
  private fun defaultFormat(): VideoFormat = VideoFormat.read(
    prefs.getString("defaultProjection", null), prefs.getString("defaultLayout", null))

  /**
   * The hint tells whether a format change applies to new videos or to the selected video only.
   */
  private fun showFormat() {
    formatPanel?.show(format)
    formatScope?.text = Language.text(
      if (selectedId == null) "Этот формат будет использоваться для новых видео."
      else "Формат сохраняется отдельно для каждого видео")
  }

  /**
   * Does nothing if the format is unchanged. It saves under the default keys when no video is
   * selected, otherwise under that video's keys. With a video, the panel is rebuilt to pick up the
   * new shape and stereo mode, and its surface callback reattaches the existing player.
   */
  internal fun changeFormat(next: VideoFormat) {
    if (next == format) return
    format = next
    val id = selectedId
    val (projectionKey, stereoKey) = if (id == null) "defaultProjection" to "defaultLayout"
      else "projection_$id" to "stereo_$id"
    prefs.edit().putString(projectionKey, next.projection.key)
      .putString(stereoKey, next.layout.key).apply()
    formatPanel?.show(next)
    applyRoom()
    if (id != null) {
      player?.clearVideoSurface()
      createVideoPanel()
    }
  }

  private var inVideoPage = false

  /**
   * Passthrough is wanted only on the video page with the room option on, and either with no video
   * or with a projection other than FULL. A failure to enable it turns the option off and notifies
   * the panel so the toggle reflects it.
   */
  private fun applyRoom() {
    if (!sceneReady || closing) return
    val wanted = inVideoPage
      && prefs.getBoolean("videoRoom", false)
      && (selectedId == null || format.projection != VideoProjection.FULL)
    if (wanted == roomShown) return
    try {
      scene.enablePassthrough(wanted)
      roomShown = wanted
    } catch (error: RuntimeException) {
      // Passthrough may be unavailable; turn the option off and tell the panel.
      Log.w("QuestPlayer", "Could not switch passthrough", error)
      if (wanted) {
        prefs.edit().putBoolean("videoRoom", false).apply()
        formatPanel?.roomUnavailable()
      }
    }
  }

  /**
   * The old panel is destroyed first. The new entity is stored and positioned before its Panel
   * component is added, so the surface callback's video != entity check accepts only this panel.
   */
  private fun createVideoPanel() {
    video?.destroy()
    val entity = Entity.create(Transform(Pose()))
    video = entity
    positionVideo()
    entity.setComponent(Panel(R.id.video_panel))
  }

  /**
   * Saves the previous video while selectedId still points to it. The player is then released, so
   * the surface callback builds a fresh one starting at resumePosition. The format is the
   * per-video one, falling back to the defaults.
   */
  private fun play(id: String) {
    savePlayback()
    resumePosition = prefs.getLong("position_$id", 0L)
    hideOnFirstFrame = true
    systemManager.findSystem<AvatarSystem>().showControllers = true
    player?.release()
    player = null
    selectedId = id
    format = defaultFormat().let {
      VideoFormat.read(prefs.getString("projection_$id", it.projection.key),
        prefs.getString("stereo_$id", it.layout.key))
    }
    showFormat()
    title?.text = library.firstOrNull { it.first == id }?.second ?: "Видео"
    showControls(false)
    zoom = 1f
    // The video is anchored at the current head pose, at default zoom.
    videoOrigin = scene.getViewerPose()
    applyRoom()
    createVideoPanel()
  }

  /**
   * Saves and releases everything for the current video, then goes back to the default format and
   * the visible menu.
   */
  private fun stopVideo() {
    savePlayback()
    systemManager.findSystem<AvatarSystem>().showControllers = true
    player?.release()
    player = null
    video?.destroy()
    video = null
    selectedId = null
    hideOnFirstFrame = false
    format = defaultFormat()
    showFormat()
    applyRoom()
    showControls(false)
    showMenu(true)
    message("Выберите видео")
  }

  /**
   * Hiding is refused without a selected video, so the library cannot vanish with nothing playing.
   * Showing saves progress and re-renders, which refreshes the resume labels.
   */
  internal fun showMenu(visible: Boolean) {
    if (closing || (!visible && selectedId == null)) return
    menuVisible = visible
    if (visible) {
      savePlayback()
      renderLibrary()
      showControls(false)
      // Place both panels relative to the current head yaw.
      val head = scene.getViewerPose().removePitchAndRoll()
      connectionPanel?.setComponent(Transform(head * Pose(Vector3(-1.02f, 0.05f, 2f))))
      menu?.setComponent(Transform(head * Pose(Vector3(0f, -0.15f, 2f))))
    }
    connectionPanel?.setComponent(Visible(visible))
    menu?.setComponent(Visible(visible))
  }

  /**
   * Flat and curved videos sit 3 / zoom ahead, so zoom 1.5 gives 2. Other projections use (1/zoom
   * − 1) × 50: zoom 1 gives 0, zoom 2 gives −25 and zoom 0.8 gives 12.5.
   */
  private fun positionVideo() {
    val distance = when (format.projection) {
      VideoProjection.FLAT, VideoProjection.CURVED -> 3f / zoom
      else -> (1f / zoom - 1f) * 50f
    }
    video?.setComponent(Transform(videoOrigin * Pose(Vector3(0f, 0f, distance))))
  }

  /**
   * The controls show only with a selected video. Each show resets the 8 s deadline and moves the
   * panel below eye level in front of the head.
   */
  private fun showControls(visible: Boolean) {
    if (closing) return
    controlsVisible = visible && selectedId != null
    if (controlsVisible) {
      controlsUntil = SystemClock.uptimeMillis() + 8_000
      controls?.let { panel ->
        val head = scene.getViewerPose().removePitchAndRoll()
        panel.setComponent(Transform(head * Pose(Vector3(0f, -0.35f, 2f))))
      }
    }
    controls?.setComponent(Visible(controlsVisible))
  }

  /**
   * The target is clamped to the video: at 3 s, −5 s seeks to 0. Without a known duration no seek
   * happens, but the deadline is still extended.
   */
  private fun seekBy(delta: Long) {
    player?.let { player ->
      if (player.duration > 0) {
        player.seekTo((player.currentPosition + delta).coerceIn(0L, player.duration))
      }
    }
    controlsUntil = SystemClock.uptimeMillis() + 8_000
  }

  /**
   * Steps through the full sorted library, not the filtered view. Nothing happens at either end or
   * when the current id is not in the list.
   */
  private fun adjacent(delta: Int) {
    val index = library.indexOfFirst { it.first == selectedId }
    if (index >= 0) library.getOrNull(index + delta)?.let { play(it.first) }
  }

  /**
   * Builds the playback bar: clock with zoom, seek bar, and a row of previous, −5 s, pause/play,
   * +5 s, next and recenter buttons.
   */
  private fun buildControls(root: ViewGroup) {
    val box = object : LinearLayout(this) {
      // Records touches on the playback panel so a trigger release over it
      // does not hide the controls.
      override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Only touch-down is recorded, and only while a video is selected, because the trigger
        // release check compares touch-down time with the trigger press time.
        if (event.actionMasked == MotionEvent.ACTION_DOWN && selectedId != null) {
          lastPanelTouch = SystemClock.uptimeMillis()
        }
        return super.dispatchTouchEvent(event)
      }
    }.apply {
      orientation = LinearLayout.VERTICAL
      setPadding(12, 2, 12, 2)
    }
    root.addView(box, ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT))
    QuestTheme.panel(box)
    controlsClock = TextView(this).apply {
      textSize = 20f
      setTextColor(0xffffffff.toInt())
      text = "0:00 / 0:00"
    }
    box.addView(controlsClock)
    controlsSeek = SeekBar(this).apply {
      max = 1_000
      setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = Unit
        override fun onStartTrackingTouch(seekBar: SeekBar) { dragging = true }
        override fun onStopTrackingTouch(seekBar: SeekBar) {
          // Same progress-to-position mapping as the menu seek bar; the release also extends the
          // auto-hide deadline.
          player?.let { if (it.duration > 0) it.seekTo(it.duration * seekBar.progress / 1_000) }
          dragging = false
          controlsUntil = SystemClock.uptimeMillis() + 8_000
        }
      })
    }
    box.addView(controlsSeek, LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, 48))
    val row = LinearLayout(this)
    box.addView(row)
    buildControlsSkip(row, this, "Предыдущее", R.drawable.skip_previous, -1)
    buildControlsButton(row, this, "−5 сек") { seekBy(-5_000L) }
    buildControlsButton(row, this, "Пауза / пуск") {
      player?.let { if (it.isPlaying) it.pause() else it.play() }
    }
    buildControlsButton(row, this, "+5 сек") { seekBy(5_000L) }
    buildControlsSkip(row, this, "Следующее", R.drawable.skip_next, 1)
    // Re-anchors the video at the current head pose with the current zoom, and keeps the controls
    // open.
    buildControlsButton(row, this, "Сбросить позицию") {
      videoOrigin = scene.getViewerPose()
      positionVideo()
      showControls(true)
    }
    QuestTheme.apply(box)
  }

  private fun buildControlsButton(
    row: LinearLayout,
    activity: PlayerActivity,
    text: String,
    action: () -> Unit
  ) {
    Button(activity).apply {
      this.text = text
      isAllCaps = false
      textSize = 16f
      // The deadline is extended before the action runs, so the panel stays open after each click.
      setOnClickListener { controlsUntil = SystemClock.uptimeMillis() + 8_000; action() }
      row.addView(this, LinearLayout.LayoutParams(0, 64, 1f))
    }
  }

  private fun buildControlsSkip(
    row: LinearLayout,
    activity: PlayerActivity,
    description: String,
    icon: Int,
    direction: Int
  ) {
    ImageButton(activity).apply {
      setImageResource(icon)
      contentDescription = Language.text(description)
      background = QuestTheme.shape(Color.rgb(39, 56, 76), 12f)
      scaleType = ImageView.ScaleType.FIT_CENTER
      setPadding(12, 12, 12, 12)
      setOnClickListener { controlsUntil = SystemClock.uptimeMillis() + 8_000; adjacent(direction) }
      row.addView(this, LinearLayout.LayoutParams(0, 64, 1f))
    }
  }

  /**
   * Sized in bytes through byteCount, capped at one eighth of the max heap.
   */
  private val previewCache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
    override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
  }
  /**
   * Thread-safe set of ids whose previews are being downloaded; it is written from both the main
   * and thumbnail threads.
   */
  private val queuedPreviews = ConcurrentHashMap.newKeySet<String>()
  private var libraryGeneration = 0
  private fun addVideoCard(id: String, name: String, generation: Int) {
    val row = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      setPadding(8, 8, 8, 8)
      QuestTheme.card(this)
    }
    val thumb = ImageView(this).apply {
      scaleType = ImageView.ScaleType.CENTER_CROP
      background = QuestTheme.shape(Color.rgb(37, 54, 71), 12f)
      clipToOutline = true
      contentDescription = "Превью видео"
    }
    row.addView(thumb, LinearLayout.LayoutParams(240, 130))
    // A saved position above zero adds a resume line to the card.
    val lastMs = prefs.getLong("position_$id", 0L)
    val label = TextView(this).apply {
      text = name + if (lastMs > 0L) {
        "\n" + Language.format("Продолжить с {0}", time(lastMs))
      } else ""
      textSize = 28f
      setTextColor(0xffffffff.toInt())
      setPadding(18, 12, 10, 12)
    }
    row.addView(label, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    row.addView(Button(this).apply {
      text = if (prefs.getBoolean("favorite_$id", false)) "★" else "☆"
      textSize = 28f
      contentDescription = "Добавить или убрать из избранного"
      // Flips the stored favorite flag and rebuilds the list, so the star and the filter update.
      setOnClickListener {
        prefs.edit().putBoolean("favorite_$id", !prefs.getBoolean("favorite_$id", false))
          .apply()
        renderLibrary()
      }
    }, LinearLayout.LayoutParams(74, 90))
    QuestTheme.apply(row)
    row.setOnClickListener { play(id) }
    items?.addView(row, LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, 146).apply { bottomMargin = 8 })
    // The tag lets a finished download find this card's image view even if the list was rebuilt in
    // the meantime.
    thumb.tag = id
    val cached = previewCache[id]
    if (cached != null) {
      thumb.setImageBitmap(cached)
      return
    }
    // Each preview is fetched once at a time; the result finds its card by tag.
    if (!queuedPreviews.add(id)) return
    thumbnails.execute {
      try {
        val connection = (URL("http://$host:8787/thumb/$id").openConnection()
          as HttpURLConnection)
        try {
          connection.connectTimeout = 10_000
          // Long read timeout, giving the server up to 120 s to produce the preview.
          connection.readTimeout = 120_000
          connection.setRequestProperty("Authorization", "Bearer $token")
          // A non-200 response or an undecodable body gives null, and nothing is cached or shown.
          val bitmap = if (connection.responseCode == HttpURLConnection.HTTP_OK) {
            connection.inputStream.use { BitmapFactory.decodeStream(it) }
          } else null
          if (bitmap != null) previewCache.put(id, bitmap)
          // Look the view up by tag, since the list may have been rebuilt meanwhile.
          main.post {
            if (!closing && bitmap != null) {
              items?.findViewWithTag<ImageView>(id)?.setImageBitmap(bitmap)
            }
          }
        } finally {
          connection.disconnect()
        }
      } catch (_: Exception) {
        // Previews are optional; a failed one is simply left empty.
      } finally {
        // Removed in finally, so a failed preview is tried again on the next render.
        queuedPreviews.remove(id)
      }
    }
  }

  /**
   * Needs a selected video and a player with a known duration. With 600_000 ms duration, position
   * 599_000 saves 0. It also stores the time of saving and the current format.
   */
  internal fun savePlayback() {
    val id = selectedId ?: return
    val player = player ?: return
    if (player.duration <= 0) return
    // A finished video, or one within 1.5 s of its end, restarts from the beginning.
    val saved = if (player.playbackState == Player.STATE_ENDED ||
      player.duration - player.currentPosition < 1_500
    ) 0L else player.currentPosition
    prefs.edit().putLong("position_$id", saved)
      .putLong("last_$id", System.currentTimeMillis())
      .putString("projection_$id", format.projection.key)
      .putString("stereo_$id", format.layout.key).apply()
  }

  /**
   * Each render clears the list and rebuilds every card. The resume filter keeps videos with a
   * saved position and sorts them by last save, newest first; the other filters sort by id.
   */
  private fun renderLibrary() {
    val grid = items ?: return
    if (closing) return
    grid.removeAllViews()
    libraryGeneration++
    val visible = library.filter { (id) ->
      when (libraryFilter) {
        "Избранное" -> prefs.getBoolean("favorite_$id", false)
        "Продолжить" -> prefs.getLong("position_$id", 0L) > 0L
        else -> true
      }
    }.let { videos ->
      if (libraryFilter == "Продолжить") videos.sortedByDescending {
        prefs.getLong("last_${it.first}", 0L)
      } else videos.sortedBy { it.first }
    }
    // The empty label shows when the filter matches nothing or the catalog is empty.
    if (visible.isEmpty()) {
      val empty = TextView(this)
      empty.text = "Здесь пока нет видео"
      empty.textSize = 22f
      empty.setTextColor(0xffcccccc.toInt())
      grid.addView(empty)
    }
    visible.forEach { (id, name) -> addVideoCard(id, name, libraryGeneration) }
  }

  /**
   * Posts to the main handler, so any thread may call it.
   */
  internal fun message(text: String) {
    main.post { if (!closing) status?.text = text }
  }

  /**
   * Minutes are not wrapped into hours: 3_725_000 ms formats as 62:05.
   */
  private fun time(ms: Long): String = "%d:%02d".format(ms / 1_000 / 60, ms / 1_000 % 60)

  override fun onSessionStateChanged(state: SessionState) {
    super.onSessionStateChanged(state)
    // When the app is visible but unfocused, progress is saved and playback paused, remembering
    // whether it was playing. Focus resumes it only in that case.
    if (state == SessionState.VISIBLE) {
      savePlayback()
      resumeOnFocus = player?.isPlaying == true
      player?.pause()
    } else if (state == SessionState.FOCUSED && resumeOnFocus) {
      player?.play()
      resumeOnFocus = false
    }
  }

  override fun onDestroy() {
    // Progress is saved before closing is set. After that the tick is removed and pending and
    // running IO tasks are interrupted before the player is released.
    savePlayback()
    closing = true
    main.removeCallbacks(tick)
    io.shutdownNow()
    thumbnails.shutdownNow()
    player?.release()
    super.onDestroy()
  }

  /**
   * Uses simple controller input, which supplies the Controller button states read by the polling
   * system.
   */
  override fun registerFeatures(): List<SpatialFeature> =
    listOf(VRFeature(this, inputSystemType = VrInputSystemType.SIMPLE_CONTROLLER))
}
