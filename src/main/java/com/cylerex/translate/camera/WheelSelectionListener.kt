/*
 * Puts the wheel's item at each selected position into the shared reference cell, cast to a
 * nullable language option, for its creator to read.
 */
package com.cylerex.translate.camera

import app.ocr.photo.transform.LanguageOption
import com.cylerex.translate.base.view.wheel.WheelView
import kotlin.jvm.internal.Ref

internal class WheelSelectionListener(private val ref: Ref.ObjectRef<LanguageOption?>) : WheelView.OnWheelItemSelectedListener<LanguageOption> {
    override fun onItemSelected(wheelView: WheelView, data: LanguageOption, position: Int) {
        ref.element = wheelView.getItem(position) as LanguageOption?
    }
}
