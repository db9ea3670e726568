/*
 * A ViewModel with no state or behaviour, used as ContrastEditFragment's view model.
 */
package app.translate.contrast

import androidx.lifecycle.ViewModel

class EmptyViewModel : ViewModel() {

}
