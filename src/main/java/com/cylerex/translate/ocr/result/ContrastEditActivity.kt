/*
 * Puts ContrastEditFragment into R.id.container, on the first creation only.
 */
package com.cylerex.translate.ocr.result

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.translate.contrast.ContrastEditFragment
import com.photo.translation.R

/**
 * Hosts ContrastEditFragment, which gets this activity's extras (the "complete_result" binder) as
 * its arguments.
 */
class ContrastEditActivity : AppCompatActivity(R.layout.fragment_container_layout_1) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After re-creation the fragment manager restores the fragment itself, so adding another
        // here would replace it and lose its state.
        if (savedInstanceState == null) {
            val fragment = ContrastEditFragment().apply { arguments = intent.extras }
            // commitNow attaches it before onCreate returns.
            supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commitNow()
        }
    }
}
