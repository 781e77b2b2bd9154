/*
 * Switches the given view, which must be a ProgressBar or else the cast throws, to indeterminate
 * mode.
 */
package com.appcore.common

import android.view.View
import android.widget.ProgressBar

fun setupProgressBar(view: View) {
    (view as ProgressBar).isIndeterminate = true
}
