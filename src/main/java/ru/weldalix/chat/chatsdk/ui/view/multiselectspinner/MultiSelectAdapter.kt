/*
 * Supplies classifier rows to a filterable token-autocomplete list. Normal and drop-down rows are
 * both MultiSelectItem views from one layout that show the classifier title, and filtering keeps
 * an item on a case-insensitive substring match.
 */
package ru.weldalix.chat.chatsdk.ui.view.multiselectspinner

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.tokenautocomplete.FilteredArrayAdapter
import java.util.Locale
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.chatapi.model.attribute.ChatAttributeClassifier

class MultiSelectAdapter(
    context: Context,
    resource: Int,
    values: List<ChatAttributeClassifier>,
) : FilteredArrayAdapter<ChatAttributeClassifier>(context, resource, values) {

    /**
     * Reuses convertView when one is given, so it must already be a MultiSelectItem. Otherwise it
     * inflates a new unattached row, and a null item sets null text.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): MultiSelectItem {
        val multiSelectItem = convertView as MultiSelectItem?
            ?: LayoutInflater.from(context).inflate(R.layout.nchat_multiselect_item, parent, false) as MultiSelectItem
        val item = getItem(position)
        multiSelectItem.setText(item?.title)
        return multiSelectItem
    }

    /**
     * Inflates a fresh row on every call; the title is set only when the position has an item.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = LayoutInflater.from(context).inflate(R.layout.nchat_multiselect_item, parent, false)

        (v as MultiSelectItem).also { multiSelectItem ->
            getItem(position)?.let { item ->
                multiSelectItem.text = item.title
            }
        }

        return v
    }

    // Keeps the classifier when either its title or its key contains the mask, ignoring case
    override fun keepObject(obj: ChatAttributeClassifier, mask: String): Boolean {
        // The mask is lowered once, so mask "Ab" matches title "Cabin".
        val maskLower = mask.lowercase(Locale.getDefault())
        return obj.title.lowercase(Locale.getDefault()).contains(maskLower) ||
                obj.key.lowercase(Locale.getDefault()).contains(maskLower)
    }
}
