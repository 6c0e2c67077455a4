/*
 * Spinner adapter over ChatAttributeClassifier items that shows each item's title. It uses one
 * layout for dropdown rows and another for the collapsed selected view. getPositionByKey turns a
 * stored key back into a list index, so a saved selection can be restored.
 */
package ru.weldalix.chat.chatsdk.ui.attribute

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.annotation.LayoutRes
import ru.weldalix.chat.chatsdk.chatapi.model.attribute.ChatAttributeClassifier

class StringSpinnerAdapter(
    context: Context,
    resource: Int,
    private val values: List<ChatAttributeClassifier>,
    @LayoutRes private val dropDownItemRes: Int,
    @LayoutRes private val selectedItemRes: Int
) : ArrayAdapter<ChatAttributeClassifier>(context, resource, values) {

    /**
     * Inflates a fresh view on every call and ignores convertView. The layout's root must be a
     * TextView, or the cast throws.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(dropDownItemRes, parent, false) as TextView

        val item = getItem(position)
        if (item != null) {
            view.text = item.title
        }

        return view
    }

    /**
     * Same as getDropDownView but uses the selected-item layout; the return type is narrowed to
     * TextView.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): TextView {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(selectedItemRes, parent, false) as TextView

        val item = getItem(position)
        if (item != null) {
            view.text = item.title
        }

        return view
    }

    /**
     * Linear scan that returns the first match, e.g. key "b" in [a, b, b] gives 1. It returns -1
     * when nothing matches or the list is empty. TextUtils.equals also handles a null key.
     */
    fun getPositionByKey(key: String): Int {
        for (position in values.indices) {
            val value = values[position]
            if (TextUtils.equals(key, value.key)) return position
        }
        return -1
    }
}
