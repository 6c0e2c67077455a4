/*
 * A text row that remembers whether it is selected and paints an optional background color for
 * each state, with both colors read from the MultiSelectItem styleable.
 */
package ru.weldalix.chat.chatsdk.ui.view.multiselectspinner

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatTextView
import ru.weldalix.chat.chatsdk.R

class MultiSelectItem : AppCompatTextView {

    @ColorInt
    var selectedColor: Int = Color.TRANSPARENT
    /**
     * Only setSelected and setUnselected change this flag, which keeps it in step with the
     * background.
     */
    var isSelect: Boolean = false
        private set
    @ColorInt
    var unselectedColor: Int = Color.TRANSPARENT

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyle: Int,
    ) : super(context, attrs) {
        // defStyle serves as the default style attribute, and the TypedArray must be recycled once
        // the colors are read.
        val array = context.obtainStyledAttributes(attrs, R.styleable.MultiSelectItem, defStyle, 0)

        selectedColor = array.getColor(R.styleable.MultiSelectItem_selectedItemColor, Color.TRANSPARENT)
        unselectedColor = array.getColor(R.styleable.MultiSelectItem_unselectedItemColor, Color.TRANSPARENT)

        array.recycle()
    }

    fun setSelected() {
        isSelect = true
        // Transparent, the default, leaves the current background unchanged.
        if (selectedColor != Color.TRANSPARENT) {
            setBackgroundColor(selectedColor)
        }
    }

    fun setUnselected() {
        isSelect = false
        if (unselectedColor != Color.TRANSPARENT) {
            setBackgroundColor(unselectedColor)
        }
    }
}
