/*
 * Supplies a view on demand; as a fun interface it accepts a lambda.
 */
package com.toolkit.core.providers

import android.view.View

fun interface ViewProvider<T : View> {
    fun provide(): T
}
