/*
 * Holds a preview's favourite state and the message ids to show, and changes favourites through
 * dispatch. A loaded wallpaper reads its state from FavoritesRepository, and a toggle stores the
 * change and reports it.
 */
package com.fenneza.david_wallpapers.preview

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.appcore.common.favorites.storage.FavoritesRepository
import com.david_wallpapers.core.models.Wallpaper
import com.david_wallpapers.space_ship.R

class PreviewViewModel(private val wallpaperId: String) : ViewModel() {

    val favoriteState = MutableLiveData<Boolean>()

    // String resource ids to show to the user
    val messages = MutableLiveData<Int>()

    // A preview opens with its menu collapsed
    val buttonsVisible: LiveData<Boolean> = MutableLiveData(false)

    sealed class Event {
        class WallpaperLoaded(val wallpaper: Wallpaper) : Event()
        class FavoriteChanged(val checked: Boolean) : Event()
    }

    fun dispatch(event: Event) {
        when (event) {
            is Event.WallpaperLoaded -> favoriteState.value = FavoritesRepository.isFavorite(event.wallpaper.id)
            is Event.FavoriteChanged -> {
                // A toggle that matches the store, such as false for an id that is not a
                // favourite, changes nothing and sends no message.
                if (event.checked == FavoritesRepository.isFavorite(wallpaperId)) return
                if (event.checked) FavoritesRepository.add(wallpaperId) else FavoritesRepository.remove(wallpaperId)
                favoriteState.value = event.checked
                // Set only after the store and state change, so observers see both agree.
                messages.value = if (event.checked) R.string.favorite_added else R.string.favorite_removed
            }
        }
    }
}
