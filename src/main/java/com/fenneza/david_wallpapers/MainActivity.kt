/*
 * Shows one preview fragment per id in R.array.wallpapers inside a ViewPager and carries out the
 * actions that previews post to the shared ActionsViewModel. carryOut downloads the image on the
 * single executor, then hands the bytes to perform on that same executor. Back on the main thread
 * it hides the page's progress, starts any chooser the action returned and posts the action with
 * timing AFTER as its result. A failed download or action only hides the progress.
 */
package com.fenneza.david_wallpapers

import android.app.WallpaperManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Environment
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import app.tasks.Task
import com.appcore.common.di.getDaggerAppComponent
import com.david_wallpapers.core.models.Wallpaper
import com.david_wallpapers.space_ship.R
import com.toolkit.wallpaper.actions.ActionTiming
import com.toolkit.wallpaper.actions.WallpaperActionType
import com.wppiotrek.wallpaper_support.actions.WallpaperAction
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.io.File
import java.net.URL
import java.util.concurrent.Executors

// The one thread of the app's action work
private val executor = Executors.newSingleThreadExecutor()

/** Pages through the app's wallpapers and carries out the actions that the previews request. */
class MainActivity : FragmentActivity() {

    private val actionsModel by viewModel<ActionsViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ids = resources.getStringArray(R.array.wallpapers)
        setContentView(ViewPager(this).apply {
            // The adapter adds pages into the view with this id, and the tests find the pager by
            // it.
            id = R.id.pager
            // Only the page on screen is resumed, which carryOut and the tests rely on to find it.
            adapter = object : FragmentStatePagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                override fun getCount() = ids.size
                override fun getItem(position: Int) =
                    WallpaperPreviewFragment.create(Wallpaper(ids[position]), "${position + 1}/${ids.size}")
            }
        })
        actionsModel.actionRequests.observe(this, ::carryOut)
    }

    private fun carryOut(action: WallpaperAction) {
        // The request comes from the page on screen, the only resumed one
        val page = supportFragmentManager.fragments.first { it.isResumed } as WallpaperPreviewFragment
        page.onLoadingProgress(0)
        val url = getDaggerAppComponent().wallpaperSettings().urls().getWallpaperMax(action.wallpaperId)
        // The continuation only queues perform behind the finished download on the single thread,
        // so that thread never waits on itself.
        Task.call(executor) { URL(url).readBytes() }
            .continueWith { image -> Task.call(executor) { perform(action, image) } }
            .addCompleteListener { task ->
                if (task.isSuccessful) runOnUiThread {
                    page.onLoadingProgress(100)
                    // Only SHARE and SET_BY_SYSTEM_INTENT return an intent; the other actions
                    // yield null and start nothing.
                    task.result?.let(::startActivity)
                    actionsModel.actionResults.value = action.copy(timing = ActionTiming.AFTER)
                }
            }
            .addFailureListener { runOnUiThread { page.onLoadingProgress(100) } }
    }

    /** Does the action's work on the image; returns the chooser to start, if any. */
    private fun perform(action: WallpaperAction, image: ByteArray): Intent? = when (action.type) {
        WallpaperActionType.SET_WALLPAPER -> setWallpaper(image, WallpaperManager.FLAG_SYSTEM)
        WallpaperActionType.SET_ON_LOCKSCREEN -> setWallpaper(image, WallpaperManager.FLAG_LOCK)
        // The saved file's URI is dropped, so no chooser starts.
        WallpaperActionType.DOWNLOAD -> save(action.wallpaperId, image).let { null }
        WallpaperActionType.SHARE ->
            chooser(Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, save(action.wallpaperId, image)))
        WallpaperActionType.SET_BY_SYSTEM_INTENT ->
            chooser(Intent(Intent.ACTION_ATTACH_DATA).setDataAndType(save(action.wallpaperId, image), "image/jpeg"))
    }

    // The read grant lets the chosen app open the content URI; the chooser has no title.
    private fun chooser(intent: Intent) = Intent.createChooser(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null)

    // Before API 24 one wallpaper serves both screens
    private fun setWallpaper(image: ByteArray, which: Int): Intent? {
        val manager = WallpaperManager.getInstance(this)
        // The null crop hint keeps the whole image and true allows backup.
        if (Build.VERSION.SDK_INT >= 24) manager.setStream(image.inputStream(), null, true, which) else manager.setStream(image.inputStream())
        return null
    }

    // Saves the image in the app's pictures folder; returns its content URI
    private fun save(wallpaperId: String, image: ByteArray) =
        File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "$wallpaperId.jpg").let {
            it.writeBytes(image)
            // The authority must match the FileProvider declared for the app; saving the same id
            // again overwrites the file.
            FileProvider.getUriForFile(this, "$packageName.files", it)
        }
}
