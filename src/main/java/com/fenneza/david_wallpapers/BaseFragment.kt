/*
 * Lets fragments observe LiveData tied to the view's lifecycle; call it only while the view
 * exists, since viewLifecycleOwner throws otherwise.
 */
package com.fenneza.david_wallpapers

import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData

abstract class BaseFragment : Fragment() {

    // Observes for as long as the fragment's view lives.
    fun <T> observe(liveData: LiveData<T>, onChanged: (T) -> Unit) =
        liveData.observe(viewLifecycleOwner) { onChanged(it) }
}
