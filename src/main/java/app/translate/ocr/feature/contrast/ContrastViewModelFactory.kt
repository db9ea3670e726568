package app.translate.ocr.feature.contrast

import androidx.lifecycle.ViewModelProvider

/**
 * Builds the contrast screens' view models through their no-argument constructors.
 */
class ContrastViewModelFactory : ViewModelProvider.NewInstanceFactory()
