/*
 * Reads settings fresh from shared preferences on each call, through a component built from the
 * Context that Koin holds.
 */
package com.appcore.common.di

import android.content.Context
import org.koin.core.context.GlobalContext

/** The app's settings, kept in its shared preferences with the defaults that ship here. */
class WallpaperSettings(context: Context) {

    private val preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun isMenuElementEnabled() = preferences.getBoolean("menu_element_enabled", true)

    // The image server; by default the one on this machine (see README)
    fun urls() = Urls(preferences.getString("wallpaper_url", null) ?: "http://localhost:8000/")
}

/**
 * Joins base and id with no separator, so base must end in a slash: a base ending in /missing/ and
 * id ship1 give .../missing/ship1.jpg.
 */
class Urls(private val base: String) {
    fun getWallpaperMax(id: String) = "$base$id.jpg"
}

class AppComponent(private val context: Context) {
    fun wallpaperSettings() = WallpaperSettings(context)
}

/**
 * Needs Koin started by App.onCreate; every call builds a new component.
 */
fun getDaggerAppComponent() = AppComponent(GlobalContext.get().get())
