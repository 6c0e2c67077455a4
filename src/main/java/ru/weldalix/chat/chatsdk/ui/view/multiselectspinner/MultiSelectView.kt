/*
 * An edit field that opens a modal list popup anchored to itself when it gains focus or is
 * clicked. Tapping a row flips that row's selection look and reports the change to the attributes
 * holder. The holder's titles flow is collected on the main thread to fill the text. The popup is
 * built in onFinishInflate, so setAdapter works only on a view inflated from a layout. Collection
 * stops on detach and starts again on attach.
 */
package ru.weldalix.chat.chatsdk.ui.view.multiselectspinner

import android.content.Context
import android.util.AttributeSet
import android.widget.ListAdapter
import android.widget.ListPopupWindow
import androidx.appcompat.widget.AppCompatEditText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class MultiSelectView : AppCompatEditText {

    private var multiSelectAttributesHolder: MultiSelectAttributesHolder? = null
    private var titlesObserveJob: Job? = null
    private lateinit var dropDownListView: ListPopupWindow

    constructor(context: Context) : super(context)

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)

    override fun onFinishInflate() {
        super.onFinishInflate()

        setDropDownListView()

        onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                dropDownListView.show()
            }
        }
        setOnClickListener {
            dropDownListView.show()
        }
    }

    // The text is only filled from the drop-down selection
    override fun getDefaultEditable(): Boolean {
        return false
    }

    private fun setDropDownListView() {
        dropDownListView = ListPopupWindow(context).also {
            it.setAnchorView(this)
            it.isModal = true
            // The tapped row's isSelect flag picks the direction: a selected row is unselected in
            // the holder and repainted, and any other row is selected. With no holder set yet,
            // only the row changes.
            it.setOnItemClickListener { _, view, position, _ ->
                val multiSelectItem = view as MultiSelectItem
                if (multiSelectItem.isSelect) {
                    multiSelectAttributesHolder?.onUnselectItem(position)
                    multiSelectItem.setUnselected()
                } else {
                    multiSelectAttributesHolder?.onSelectItem(position)
                    multiSelectItem.setSelected()
                }
            }
        }
    }

    fun setAdapter(listPopupAdapter: ListAdapter) {
        dropDownListView.setAdapter(listPopupAdapter)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Collecting again after a detach; the replay gives the current titles back.
        multiSelectAttributesHolder?.let { setAttributesHolder(it) }
    }

    override fun onDetachedFromWindow() {
        // Stops text updates while the view is detached. The holder stays stored so that
        // onAttachedToWindow can collect again.
        titlesObserveJob?.cancel()
        super.onDetachedFromWindow()
    }

    fun setAttributesHolder(multiSelectAttributesHolder: MultiSelectAttributesHolder) {
        // Replay delivers the current titles immediately; text is set on the main thread. Only
        // the last holder's titles are collected, and only until the view is detached.
        titlesObserveJob?.cancel()
        // Each call builds a new Main scope, and the returned job is its only handle, so it is
        // stored for cancelling.
        titlesObserveJob = multiSelectAttributesHolder.observeSelectedTitlesResult()
            .onEach { titlesString ->
                setText(titlesString)
            }.launchIn(CoroutineScope(Dispatchers.Main))
        // Stored after subscribing so that a later attach can subscribe to the same holder again.
        this.multiSelectAttributesHolder = multiSelectAttributesHolder
    }

}
