/*
 * One action request or result; the activity answers a request with a copy whose timing is AFTER.
 */
package com.wppiotrek.wallpaper_support.actions

import com.toolkit.wallpaper.actions.ActionTiming
import com.toolkit.wallpaper.actions.WallpaperActionType

data class WallpaperAction(
    val wallpaperId: String,
    val type: WallpaperActionType,
    val data: Any?,
    val timing: ActionTiming
)
