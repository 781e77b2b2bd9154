/*
 * Three LiveData channels: previews post requests to actionRequests, the activity posts the same
 * action with timing AFTER to actionResults once it succeeds, and the dialog posts to closeMenu.
 */
package com.fenneza.david_wallpapers

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.wppiotrek.wallpaper_support.actions.WallpaperAction

// Shared by the activity, which carries out the actions, and the previews, which request them
class ActionsViewModel : ViewModel() {
    val actionRequests = MutableLiveData<WallpaperAction>()
    val actionResults = MutableLiveData<WallpaperAction>()
    val closeMenu = MutableLiveData<Unit>()
}
