/*
 * Stores fragment arguments under the property's name and reads them back with a Bundle reader
 * chosen for the type.
 */
package com.toolkit.views.arguments

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

fun stringArgument(): Bundle.(String) -> String? = { getString(it) }

fun <T : Parcelable> parcelableArgument(): Bundle.(String) -> T? = { getParcelable(it) }

/** A fragment argument kept under the property's name: a string or a parcelable, as [read] reads it. */
fun <T> argumentDelegate(read: Bundle.(String) -> T?) = object : ReadWriteProperty<Fragment, T> {
    // Throws if the fragment has no arguments or the key is absent.
    override fun getValue(thisRef: Fragment, property: KProperty<*>) = thisRef.requireArguments().read(property.name)!!

    override fun setValue(thisRef: Fragment, property: KProperty<*>, value: T) {
        // Existing arguments keep their other keys; this must run before the fragment's state is
        // saved, as setting arguments requires.
        thisRef.arguments = (thisRef.arguments ?: Bundle()).apply {
            // Any value that is not Parcelable is cast to String, so T must be one of the two.
            if (value is Parcelable) putParcelable(property.name, value) else putString(property.name, value as String)
        }
    }
}
