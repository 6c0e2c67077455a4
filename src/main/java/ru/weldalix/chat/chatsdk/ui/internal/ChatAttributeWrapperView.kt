/*
 * Wraps one chat attribute input with a title and an error line. After XML inflation it finds its
 * title, error and input containers. inflateInputView then puts a layout into the input container,
 * and setError shows or hides the error block.
 */
package ru.weldalix.chat.chatsdk.ui.internal

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import ru.weldalix.chat.chatsdk.R

internal class ChatAttributeWrapperView : LinearLayout {

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes)


    var attributeKey: String? = null
    var inputView: View? = null
        private set

    /**
     * These are set only in onFinishInflate, so the view must be inflated from XML before any
     * setter or inflateInputView is called; otherwise access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var errorWrapper: ViewGroup
    private lateinit var inputWrapper: ViewGroup
    private lateinit var titleView: TextView
    private lateinit var errorView: TextView

    override fun onFinishInflate() {
        super.onFinishInflate()
        errorView = findViewById(R.id.error_text)
        titleView = findViewById(R.id.chat_attribute_title)
        errorWrapper = findViewById(R.id.error_wrapper)
        inputWrapper = findViewById(R.id.input_wrapper)
    }

    fun inflateInputView(@LayoutRes layoutId: Int) {
        // The layout params are generated by this LinearLayout, not by inputWrapper. A second call
        // adds another view, and inputView then refers to the newest one.
        inputView = LayoutInflater.from(context).inflate(layoutId, this, false)
        inputWrapper.addView(inputView)
    }

    fun setError(error: String?) {
        // Null and empty both hide the block and clear the text.
        val isEmpty = TextUtils.isEmpty(error)
        if (!isEmpty) {
            errorWrapper.visibility = View.VISIBLE
            errorView.text = error
        } else {
            errorWrapper.visibility = View.GONE
            errorView.text = ""
        }
    }

    fun setTitle(title: CharSequence) {
        titleView.text = title
    }

    fun setSpannableTitle(builder: SpannableStringBuilder?) {
        titleView.setText(builder, TextView.BufferType.SPANNABLE)
    }
}
