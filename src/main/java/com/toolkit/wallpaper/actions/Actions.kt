/*
 * Action kinds and timings shared by previews and the activity, plus a helper that reads the
 * display size in pixels as a Point.
 */
package com.toolkit.wallpaper.actions

import android.content.Context
import android.graphics.Point

enum class ActionTiming { BEFORE, AFTER }

enum class WallpaperActionType { SHARE, DOWNLOAD, SET_BY_SYSTEM_INTENT, SET_ON_LOCKSCREEN, SET_WALLPAPER }

fun getScreenSize(context: Context) =
    context.resources.displayMetrics.let { Point(it.widthPixels, it.heightPixels) }
