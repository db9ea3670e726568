/*
 * Holds the latest CompleteResult as LiveData so that fragments sharing this ViewModel can observe
 * it.
 */
package app.translate.contrast

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.cylerex.translate.ocr.datasource.CompleteResult

class CompleteResultViewModel : ViewModel() {
    val completeResult = MutableLiveData<CompleteResult>()
}
