/*
 * Returns the same held fragment on every call, as a no-argument function.
 */
package com.cylerex.translate.camera

import androidx.fragment.app.Fragment

internal class FragmentProvider(private val fragment : Fragment) : Function0<Fragment> {
    override operator fun invoke() : Fragment {
        return fragment
    }
}
