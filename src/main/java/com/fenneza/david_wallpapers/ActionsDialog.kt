/*
 * Opens a one-item dialog whose choice posts Unit to the shared model's closeMenu, leaving the
 * collapse to whoever observes it.
 */
package com.fenneza.david_wallpapers

import android.app.Activity
import android.app.AlertDialog
import com.david_wallpapers.space_ship.R

class ActionsDialog(private val activity: Activity, private val model: ActionsViewModel) {

    fun open() {
        AlertDialog.Builder(activity)
            .setItems(arrayOf(activity.getString(R.string.hide_menu))) { _, _ -> model.closeMenu.value = Unit }
            .show()
    }
}
