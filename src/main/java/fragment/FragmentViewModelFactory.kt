/*
 * Factory that builds a TranslateViewModel from the context of the owner's fragment, which
 * requireContext makes fail if that fragment is not attached.
 */
package fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.ocr.TranslateViewModel

class FragmentViewModelFactory(val owner: FragmentHost) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return TranslateViewModel((owner.fragment as Fragment).requireContext()) as T
    }

}
