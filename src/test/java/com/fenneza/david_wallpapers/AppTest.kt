/*
 * Runs the whole app under Robolectric against a local HTTP server that serves the stubs folder.
 * Each test taps through the app with runApp and matches the log against patterns in order.
 * Settings are written before each run so the app fetches from this server, optionally under a
 * path with no files. A latch holds each image response after a button tap until the tapped screen
 * is logged, so the progress shows before the work ends.
 */
package com.fenneza.david_wallpapers

import androidx.core.content.FileProvider
import com.fenneza.david_wallpapers.preview.PreviewViewModel
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppTest {

    // Holds the server's answers from a button tap until the screen right after it is logged
    @Volatile private var tapped = CountDownLatch(0)

    // Serves stubs/ as the wallpaper server does
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") {
            // With the initial zero count this returns at once; after a button tap it waits up to
            // 10 s for the tapped screen to be logged.
            tapped.await(10, TimeUnit.SECONDS)
            val file = File("stubs" + it.requestURI.path)
            // A missing file gets 404 with no body, which makes the app's download throw and its
            // action fail.
            it.sendResponseHeaders(if (file.isFile) 200 else 404, if (file.isFile) file.length() else -1)
            if (file.isFile) it.responseBody.write(file.readBytes())
            it.close()
        }
        start()
    }

    @After
    fun stop() {
        server.stop(0)
        // Each test's application calls startKoin, which fails while an earlier start is active.
        stopKoin()
        // FileProvider keeps the first app's folders, which each test makes anew
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    // Runs the app with the taps (see runApp); each pattern must match its log after the one before
    private fun expect(taps: String, vararg patterns: String, path: String = "/", menu: Boolean = true) {
        // Committed so the values are stored before the app reads them; port 40000 and path
        // /missing/ make the app fetch .../missing/ship1.jpg, which does not exist.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putBoolean("menu_element_enabled", menu)
            .putString("wallpaper_url", "http://localhost:${server.address.port}$path").commit()
        val log = StringBuilder()
        runApp(taps) {
            // A tap on a view whose id starts with btn arms a fresh latch, and the tapped line
            // that follows releases it.
            if (it.startsWith("> btn")) tapped = CountDownLatch(1) else if (it.startsWith("tapped:")) tapped.countDown()
            log.append(it).append('\n')
        }
        var from = 0
        // Each search starts one past the end of the previous match, and MULTILINE makes ^ and $
        // match at log lines; a pattern not found fails with the whole log.
        for (pattern in patterns) from = 1 + (Regex(pattern, RegexOption.MULTILINE).find(log, from) ?: error("$pattern in\n$log")).range.last
    }

    /**
     * The first page with its menu collapsed: only the close toggle shows, and it is checked.
     */
    private val closed = "elementIndex=1/3 actionsButtonContainer btnClose:on$"
    private val set = "toast_success_icon toastMessage=Wallpaper set"
    /**
     * The expanded menu with every button, as the end of a screen line.
     */
    private val open = "actionsButtonContainer btnClose tglFavorite btnShare btnSetWallpaper btnMore btnDownload btnLockScreen$"

    @Test
    fun previewShowsEachWallpaper() =
        expect("next", "^screen: my_image_view:image $closed", "^screen: my_image_view:image elementIndex=2/3 ")

    @Test
    fun missingImageHidesProgress() = expect("", "^screen: my_image_view $closed", path = "/missing/")

    @Test
    fun downloadIsOfferedAsTheSettingSays() {
        // With the setting off the line goes straight from btnMore to btnLockScreen, so
        // btnDownload is not shown.
        expect("btnClose", "btnMore btnLockScreen$", menu = false)
        expect("btnClose", open)
    }

    @Test
    fun closeToggleHidesAndShowsTheMenu() = expect("btnClose btnClose", closed, open, closed)

    @Test
    fun dialogChoiceCollapsesTheMenu() =
        expect("btnClose elementIndex dialog0", open, "^dialog: Hide menu", "> dialog0", closed)

    @Test
    fun favoriteIsKeptAcrossRestart() = expect(
        "btnClose tglFavorite restart btnClose next btnClose",
        "btnClose tglFavorite:on", "^toast: Added to favourites", "> restart", "btnClose tglFavorite:on", "> next",
        "elementIndex=2/3 actionsButtonContainer btnClose tglFavorite btnShare"
    )

    @Test
    fun unchangedFavoriteSendsNoMessage() {
        // Each test starts with empty preferences, so ship1 is not a favourite and false already
        // matches the store.
        val model = PreviewViewModel("ship1")
        model.dispatch(PreviewViewModel.Event.FavoriteChanged(false))
        assertNull(model.messages.value)
    }

    // Each action shows the progress, then its result shows on its own page only
    private fun expectAction(button: String, type: String, shown: String, vararg after: String) = expect(
        "btnClose $button", "^tapped:.* progressContainer progressBar ",
        "^result $type: my_image_view:image elementIndex=1/3 $shown ?actionsButtonContainer [^|]*\\| [^|]*elementIndex=2/3 actionsButtonContainer",
        "^screen: (?!.*progressContainer)", *after
    )

    @Test
    fun setWallpaperSetsHomeScreen() =
        expectAction("btnSetWallpaper", "SET_WALLPAPER", "ivWallpaperSet $set", "^wallpapers: 360x640, none$")

    @Test
    fun lockScreenSetsLockScreen() =
        expectAction("btnLockScreen", "SET_ON_LOCKSCREEN", "ivLockscreenSet $set", "^wallpapers: none, 360x640$")

    @Test
    fun downloadSavesTheImage() = expectAction(
        "btnDownload", "DOWNLOAD", "ivDownloadComplete toast_success_icon toastMessage=Wallpaper saved to Pictures",
        "^saved: Pictures/ship1.jpg, ${File("stubs/ship1.jpg").length()} bytes$"
    )

    @Test
    fun shareOpensChooser() = expectAction("btnShare", "SHARE", "", "^chooser: .*act=android.intent.action.SEND typ=image/jpeg")

    /**
     * The set-as chooser carries a content URI and the page still shows the wallpaper-set toast.
     */
    @Test
    fun moreOpensSetAsChooser() =
        expectAction("btnMore", "SET_BY_SYSTEM_INTENT", set, "^chooser: .*act=android.intent.action.ATTACH_DATA dat=content:")

    /**
     * The screen line follows the tapped line directly, so no result line came between, and
     * neither wallpaper slot was set.
     */
    @Test
    fun failedActionSendsNoResult() = expect(
        "btnClose btnSetWallpaper", "^tapped:.* progressContainer .*\nscreen: (?!.*progressContainer)", "^wallpapers: none, none$",
        path = "/missing/"
    )
}
