/*
 * Shows a translation result. It styles the status bar, reads a CompleteResult passed as a binder
 * in the intent extras, stores it in its view model, then hosts ContrastSentenceFragment in the
 * container.
 */
package com.cylerex.translate.ocr.result

import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import app.translate.contrast.CompleteResultViewModel
import app.translate.contrast.ContrastSentenceFragment
import app.translate.ocr.feature.contrast.ContrastViewModelFactory
import com.gyf.immersionbar.ImmersionBar
import com.photo.translation.R

class ContrastActivity : AppCompatActivity(R.layout.fragment_container_layout_1) {

    private val viewModel: CompleteResultViewModel by viewModels { ContrastViewModelFactory() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .fitsSystemWindows(true)
            .statusBarDarkFont(resources.configuration.uiMode.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO)
            .statusBarColor(R.color.actionbar_background_color)
            .init()
        val bundle = intent.extras
        // No extras, no such key or another binder type all give null, leaving the view model
        // unset.
        val transfer = bundle?.getBinder("complete_result") as? CompleteTransfer
        transfer?.completeResult?.let {
            viewModel.completeResult.value = it
        }
        val fragment =
            supportFragmentManager.fragmentFactory.instantiate(classLoader, ContrastSentenceFragment::class.java.name)
        // commitNow attaches the fragment at once, before onCreate returns.
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commitNow()
    }
}
