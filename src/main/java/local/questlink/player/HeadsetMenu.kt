/*
 * Builds a full-screen headset menu: a frame added to the given root holds a main menu, a games
 * page, a video page and a pairing page, stacked on top of one another, and only visibility
 * decides which one shows. `install` creates these pages and wires their buttons. It also returns
 * a lambda that opens or closes the pairing page and then restores whichever page was showing
 * before. Every page switch goes through `show`, which hides the other pages and reports to
 * `onVideoPage` whether the video page is now showing. Each call to `install` adds a new set of
 * pages to the same frame.
 */
package local.questlink.player

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import local.questlink.nativeclient.Language

class HeadsetMenu(private val activity: Activity, root: ViewGroup) {
    /**
     * Parent of every page; all children fill it, so the pages overlap.
     */
    private val frame = FrameLayout(activity)

    init {
        root.addView(frame, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        QuestTheme.panel(frame)
    }

    /**
     * Passes the text through `Language.text` before showing it, which `button` does not do.
     */
    private fun title(text: String, size: Float = 38f) =
        TextView(activity).apply {
            this.text = Language.text(text)
            textSize = size
            setTextColor(QuestTheme.ink)
            setPadding(8, 10, 8, 12)
        }

    private fun button(text: String, action: () -> Unit) =
        Button(activity).apply {
            this.text = text
            textSize = 26f
            setOnClickListener { action() }
            QuestTheme.button(this)
        }

    /**
     * Returns the pairing toggle. `onGamePage` receives a game index whenever the games page opens
     * or a tab is clicked; `onVideoPage` receives true only when the video page becomes the shown
     * page.
     */
    fun install(
        buildVideo: (ViewGroup) -> Unit,
        gamePages: List<Pair<String, View>>,
        pairing: View,
        onGamePage: (Int) -> Unit,
        onLeaveVideo: () -> Unit,
        onVideoPage: (Boolean) -> Unit
    ): () -> Unit {
        val menuPage = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(44, 28, 44, 28)
        }
        val gamesPage = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 18, 24, 20)
        }
        val videoPage = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16, 12, 16, 12)
        }
        frame.addView(menuPage, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        frame.addView(gamesPage, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        frame.addView(videoPage, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // Both are captured by the click lambdas below, so they keep their values between clicks.
        var videoBuilt = false
        var selectedGame = 0
        menuPage.addView(ImageView(activity).apply {
            setImageResource(R.drawable.dragon_pie)
            contentDescription = "Dragon Pie"
        }, LinearLayout.LayoutParams(160, 160).apply { gravity = Gravity.CENTER })
        menuPage.addView(title("Dragon Pie", 48f).apply { gravity = Gravity.CENTER })
        val versionName =
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: "?"
        // Added to the frame rather than to `menuPage`, so it stays in the bottom-right corner
        // over every page.
        frame.addView(TextView(activity).apply {
            text = "Dragon Pie · $versionName"
            textSize = 18f
            setTextColor(QuestTheme.muted)
            setPadding(8, 4, 12, 4)
        }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.END or Gravity.BOTTOM))
        menuPage.addView(title("Выберите, во что погрузиться", 26f).apply {
            gravity = Gravity.CENTER
            setTextColor(QuestTheme.muted)
        })
        val choiceRow = LinearLayout(activity)
        // Fixed height of 192; the two buttons have width 0 and weight 1 each, so they split the
        // row equally.
        menuPage.addView(
            choiceRow,
            LinearLayout.LayoutParams(MATCH_PARENT, 192).apply { topMargin = 18 }
        )
        choiceRow.addView(
            button("Игры\nVR с компьютера") {
                show(menuPage, gamesPage, videoPage, onVideoPage, gamesPage)
                // Reports the last chosen tab, which is 0 until a tab is clicked.
                onGamePage(selectedGame)
            }.apply { textSize = 36f },
            LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply { setMargins(0, 0, 12, 0) }
        )
        choiceRow.addView(
            button("Видео\nВаша видеотека") {
                // The video content is built only on the first visit; later visits reuse the same
                // `videoFrame`.
                if (!videoBuilt) {
                    val videoFrame = FrameLayout(activity)
                    // This runs after `install` has added the header, so the frame sits below it,
                    // and height 0 with weight 1 lets it take the remaining space.
                    videoPage.addView(
                        videoFrame,
                        LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
                    )
                    buildVideo(videoFrame)
                    videoBuilt = true
                }
                show(menuPage, gamesPage, videoPage, onVideoPage, videoPage)
            }.apply { textSize = 36f },
            LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply { setMargins(12, 0, 0, 0) }
        )
        val updateButton = Button(activity).apply { textSize = 23f }
        menuPage.addView(updateButton, LinearLayout.LayoutParams(WRAP_CONTENT, 72))
        QuestTheme.button(updateButton)
        val updateStatus = title("", 20f).apply {
            gravity = Gravity.CENTER
            setTextColor(QuestTheme.muted)
        }
        menuPage.addView(updateStatus)
        QuestUpdate.attach(activity, updateButton, updateStatus, versionName)

        gamesPage.addView(header("Игры") {
            show(menuPage, gamesPage, videoPage, onVideoPage, menuPage)
        })
        videoPage.addView(header("Видео") {
            // `onLeaveVideo` runs before `show`, so it is called before `onVideoPage(false)`.
            onLeaveVideo()
            show(menuPage, gamesPage, videoPage, onVideoPage, menuPage)
        })
        val toolbar = LinearLayout(activity)
        gamesPage.addView(toolbar, LinearLayout.LayoutParams(MATCH_PARENT, 76))
        val gameFrame = FrameLayout(activity)
        gamesPage.addView(
            gameFrame,
            LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply { topMargin = 14 }
        )
        // Creates one `ScrollView` per game page, stacked in `gameFrame`; `isFillViewport`
        // stretches short content to the full height.
        val pages = gamePages.map { (_, content) ->
            ScrollView(activity).apply {
                isFillViewport = true
                addView(content)
                gameFrame.addView(this, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            }
        }
        val gameButtons = ArrayList<Button>()
        // Restyles every tab and marks only the tab at `selected` as selected; an empty list does
        // nothing.
        fun highlight(selected: Int) {
            gameButtons.forEachIndexed { index, it ->
                QuestTheme.button(it, index == selected)
                it.isSelected = index == selected
            }
        }
        gamePages.forEachIndexed { index, (label, _) ->
            val item = button(label) {
                // For example, clicking the third tab sets 2, shows only `pages[2]`, restyles the
                // tabs and reports 2.
                selectedGame = index
                pages.forEachIndexed { page, scroll ->
                    scroll.visibility = if (page == index) View.VISIBLE else View.GONE
                }
                highlight(selectedGame)
                onGamePage(index)
            }
            gameButtons.add(item)
            toolbar.addView(item, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
        }
        // Starts with tab 0 highlighted and page 0 visible, which matches `selectedGame = 0`.
        highlight(selectedGame)
        pages.forEachIndexed { index, scroll ->
            scroll.visibility = if (index == 0) View.VISIBLE else View.GONE
        }
        // Opens on the menu, so `onVideoPage(false)` fires during `install`.
        show(menuPage, gamesPage, videoPage, onVideoPage, menuPage)

        val pairingPage = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 18, 24, 20)
        }
        // Page to return to when pairing closes; it is set each time pairing opens.
        var selected: View = menuPage
        pairingPage.addView(button("‹ Назад") {
            closeConnection(pairingPage, selected, menuPage, gamesPage, videoPage, onVideoPage)
        })
        pairingPage.addView(ScrollView(activity).apply { addView(pairing) })
        pairingPage.visibility = View.GONE
        frame.addView(pairingPage, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // While the pairing page is hidden, exactly one of the three pages is visible, so `first`
        // finds it. Passing `pairingPage` to `show` matches none of them, so all three are hidden
        // and `onVideoPage(false)` fires before pairing is shown.
        return {
            if (pairingPage.visibility == View.VISIBLE) {
                closeConnection(
                    pairingPage,
                    selected,
                    menuPage,
                    gamesPage,
                    videoPage,
                    onVideoPage
                )
            } else {
                selected = listOf(menuPage, gamesPage, videoPage)
                    .first { it.visibility == View.VISIBLE }
                show(
                    menuPage,
                    gamesPage,
                    videoPage,
                    onVideoPage,
                    pairingPage
                )
                pairingPage.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Compares by identity (`===`). Any page other than these three hides all of them. The
     * callback runs on every switch.
     */
    private fun show(
        menu: LinearLayout,
        games: LinearLayout,
        video: LinearLayout,
        onVideoPage: (Boolean) -> Unit,
        page: View
    ) {
        menu.visibility = if (page === menu) View.VISIBLE else View.GONE
        games.visibility = if (page === games) View.VISIBLE else View.GONE
        video.visibility = if (page === video) View.VISIBLE else View.GONE
        onVideoPage(page === video)
    }

    private fun header(label: String, onHome: () -> Unit) =
        LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(
                button("‹ Главная", onHome),
                LinearLayout.LayoutParams(215, 72)
            )
            addView(
                title(label),
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            )
        }

    /**
     * Hides the pairing page and then shows the page saved in `selected`, so the state matches
     * what it was before pairing opened.
     */
    private fun closeConnection(
        page: LinearLayout,
        selected: View,
        menu: LinearLayout,
        games: LinearLayout,
        video: LinearLayout,
        onVideoPage: (Boolean) -> Unit
    ) {
        page.visibility = View.GONE
        show(menu, games, video, onVideoPage, selected)
    }
}
