/*
 * On every selection, fetches the item at the given position from the wheel and writes it, as a
 * nullable language option, into the shared reference cell.
 */
package com.cylerex.translate.camera

import app.ocr.photo.transform.LanguageOption
import com.cylerex.translate.base.view.wheel.WheelView
import kotlin.jvm.internal.Ref

internal class WheelSelectionListenerAlt(

    private val ref: Ref.ObjectRef<LanguageOption?>) : WheelView.OnWheelItemSelectedListener<LanguageOption> {
    override fun onItemSelected(wheelView: WheelView, data: LanguageOption, position: Int) {
            ref.element = wheelView.getItem(position) as LanguageOption?
    }
}
