/*
 * A checkbox that swallows clicks flagged by isRepeatedClick, returning true as if each one was
 * handled without toggling or notifying listeners.
 */
package com.cylerex.translate.base.view

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatCheckBox

import app.ocr.photo.transform.isRepeatedClick

class AntiShakeCheckBox @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatCheckBox(context, attrs, defStyleAttr) {
    override fun performClick(): Boolean {
        if (this.isRepeatedClick()){
            return true
        }
        return super.performClick()
    }
}
