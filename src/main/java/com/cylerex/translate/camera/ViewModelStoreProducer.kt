/*
 * Defers finding the owner: each invocation calls the producer and returns that owner's current
 * view model store.
 */
package com.cylerex.translate.camera

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

// Wrapper class for obtaining ViewModelStore
internal class ViewModelStoreProducer(
     val viewModelStoreOwnerProducer : () -> ViewModelStoreOwner
) : Function0<ViewModelStore> {
    override operator fun invoke() : ViewModelStore {
        return viewModelStoreOwnerProducer().viewModelStore
    }
}
