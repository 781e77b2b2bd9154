/*
 * Keeps the favourite ids as one string set in preferences, fetching the Context from Koin on
 * every access, so Koin must be started first.
 */
package com.appcore.common.favorites.storage

import android.content.Context
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/** The ids of the favourite wallpapers, kept in the app's shared preferences. */
object FavoritesRepository : KoinComponent {

    private val preferences get() = get<Context>().getSharedPreferences("favorites", Context.MODE_PRIVATE)

    private val ids get() = preferences.getStringSet("ids", null).orEmpty()

    fun isFavorite(id: String) = id in ids

    /**
     * A new set is built rather than changing the one getStringSet returns, which must not be
     * modified; adding a present id or removing an absent one writes the same set.
     */
    fun add(id: String) = preferences.edit().putStringSet("ids", ids + id).apply()

    fun remove(id: String) = preferences.edit().putStringSet("ids", ids - id).apply()
}
