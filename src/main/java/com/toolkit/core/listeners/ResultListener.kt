/*
 * A single-method callback for one result, which Kotlin callers can pass as a lambda.
 */
package com.toolkit.core.listeners

fun interface ResultListener<T> {
    fun onResult(result: T)
}
