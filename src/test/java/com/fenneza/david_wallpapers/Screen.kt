/*
 * Drives MainActivity under Robolectric from a string of taps and logs the screen as lines marked
 * screen:, tapped:, result, toast:, dialog: and chooser:, then the wallpapers set and the files
 * saved. Start runs it with taps from a system property and prints to stdout. screen renders a
 * view tree as the ids of shown views, checking CompoundButton before its TextView supertype so
 * toggles log :on rather than text. waitForLoad runs the main looper until the page's progress
 * hides.
 */
package com.fenneza.david_wallpapers

import android.app.WallpaperManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.david_wallpapers.space_ship.R
import com.facebook.drawee.view.SimpleDraweeView
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** The start (see README): runs the app with the taps that -Dtaps names. */
@RunWith(RobolectricTestRunner::class)
class Start {

    @After
    fun stop() = stopKoin()

    @Test
    fun run() = runApp(System.getProperty("taps", ""), ::println)
}

/**
 * Runs the launcher activity with the taps (see README) and logs what the screen shows at the
 * start, right after each tap, once its work is done, and on an action's result (every page then).
 */
fun runApp(taps: String, log: (String) -> Unit) {
    // setup takes the activity through create, start and resume before waiting for the first page
    // to load.
    fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get().apply {
        waitForLoad()
        // observeForever has no lifecycle owner, so every posted result is logged, with all pages
        // joined by |.
        ViewModelProvider(this)[ActionsViewModel::class.java].actionResults.observeForever { result ->
            log("result ${result.type}:" + supportFragmentManager.fragments.joinToString(" |") { screen(it.requireView()) })
        }
    }
    var activity = launch()
    log("screen:" + screen(activity.page))
    // Taps split on spaces or commas with empty pieces dropped: "btnClose,  next" gives btnClose
    // and next.
    for (tap in taps.split(' ', ',').filter { it.isNotEmpty() }) {
        log("> $tap")
        when (tap) {
            "next" -> activity.findViewById<ViewPager>(R.id.pager).currentItem++
            "dialog0" -> ShadowAlertDialog.getLatestAlertDialog().listView.performItemClick(null, 0, 0)
            "restart" -> activity = launch()
            else -> {
                // Other taps name a view id in the current page; tapped is logged before the
                // looper runs, so it shows the state right after the click.
                activity.page.findViewById<View>(activity.resources.getIdentifier(tap, "id", activity.packageName)).performClick()
                log("tapped:" + screen(activity.page))
            }
        }
        activity.waitForLoad()
        log("screen:" + screen(activity.page))
        ShadowToast.getLatestToast()?.let { log("toast: " + ShadowToast.getTextOfLatestToast()) }
        // Cleared so the next tap logs only its own toast.
        ShadowToast.reset()
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { log("dialog: " + it.listView.adapter.getItem(0)) }
        // Logs the intent inside the chooser rather than the chooser itself.
        shadowOf(activity).nextStartedActivity?.let { log("chooser: " + it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)) }
    }
    val wallpapers = shadowOf(WallpaperManager.getInstance(activity))
    // Home slot first, then lock slot, each as the width x height of its bitmap or none.
    log("wallpapers: " + listOf(WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK)
        .joinToString { wallpapers.getBitmap(it)?.run { "${width}x$height" } ?: "none" })
    activity.getExternalFilesDir("Pictures")?.listFiles()?.forEach { log("saved: Pictures/${it.name}, ${it.length()} bytes") }
}

/**
 * Relies on only the current page being resumed.
 */
val MainActivity.page: View get() = supportFragmentManager.fragments.first { it.isResumed }.requireView()

// Each shown view with an id, with its text, checked state or image
fun screen(view: View): String = if (!view.isShown) "" else {
    (if (view.id == View.NO_ID) "" else " " + view.resources.getResourceEntryName(view.id) + when (view) {
        is SimpleDraweeView -> if (view.hierarchy.hasImage()) ":image" else ""
        is CompoundButton -> if (view.isChecked) ":on" else ""
        is TextView -> "=" + view.text
        else -> ""
    }) + if (view is ViewGroup) (0 until view.childCount).joinToString("") { screen(view.getChildAt(it)) } else ""
}

// Runs the main looper until the page's progress hides, for 10 s at most
fun MainActivity.waitForLoad() {
    // Gives up after 10 s, so a progress that never hides ends the loop instead of hanging the
    // test.
    val end = System.currentTimeMillis() + 10_000
    do {
        // Runs queued main-thread work, such as the runOnUiThread posts from action listeners; the
        // loop body always runs at least once.
        shadowOf(Looper.getMainLooper()).idle()
        TimeUnit.MILLISECONDS.sleep(20) // not Thread.sleep, which Robolectric turns into a clock advance
    } while (page.findViewById<View>(R.id.progressContainer).isShown && System.currentTimeMillis() < end)
}
