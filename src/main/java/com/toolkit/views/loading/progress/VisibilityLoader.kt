/*
 * Shows or hides a progress view that the provider resolves on every call, so the view can be
 * created after the loader.
 */
package com.toolkit.views.loading.progress

import android.view.View
import com.toolkit.core.providers.ViewProvider
import com.toolkit.views.hide
import com.toolkit.views.show

class VisibilityLoader(private val progressView: ViewProvider<out View>) {
    fun show() = progressView.provide().show()
    fun hide() = progressView.provide().hide()
}
