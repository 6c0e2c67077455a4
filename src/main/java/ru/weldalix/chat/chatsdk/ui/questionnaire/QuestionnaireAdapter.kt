/*
 * Shows a questionnaire as a RecyclerView, one row per chat attribute, and gathers the answers
 * into one map keyed by attribute key. submitList swaps in new attributes, sets every answer to an
 * empty string and clears the errors. submitErrors swaps the error map, and both calls redraw
 * every row. Each row writes its answer back into the adapter's map through a spinner listener, a
 * multiselect flow or a text watcher, so getCurrentAnswers always reflects the latest input. A
 * row's view type is the position of its ChatAttributeType in values(), which onCreateViewHolder
 * turns back into a layout.
 */
package ru.weldalix.chat.chatsdk.ui.questionnaire

import android.content.Context
import android.text.Editable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.chatapi.model.attribute.ChatAttributeType
import ru.weldalix.chat.chatsdk.model.attributes.ChatAttribute
import ru.weldalix.chat.chatsdk.model.attributes.ChatCollectionAttribute
import ru.weldalix.chat.chatsdk.ui.attribute.StringSpinnerAdapter
import ru.weldalix.chat.chatsdk.ui.view.multiselectspinner.MultiSelectAdapter
import ru.weldalix.chat.chatsdk.ui.view.multiselectspinner.MultiSelectAttributesHolder
import ru.weldalix.chat.chatsdk.ui.view.multiselectspinner.MultiSelectView

class QuestionnaireAdapter(private val context: Context) :
    RecyclerView.Adapter<QuestionnaireAdapter.AttributeViewHolder>() {

    /**
     * Replaced as a whole by submitList and never changed in place; positions in this list are the
     * adapter positions.
     */
    private var attributesList = listOf<ChatAttribute>()

    /**
     * One instance is shared by every holder, which writes into it, so every key from the current
     * list is present once clearOldData has run.
     */
    private val currentAnswersMap = hashMapOf<String, String>()
    /**
     * A var because submitErrors replaces it with the caller's map rather than copying entries
     * into it.
     */
    private var currentAnswersErrorsMap = hashMapOf<String, String>()

    /**
     * Returns the live map itself, so answers typed after this call still show up through the
     * returned reference.
     */
    fun getCurrentAnswers(): Map<String, String> = currentAnswersMap

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttributeViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // viewType is the enum position produced by getItemViewType.
        val view: View = layoutInflater.inflate(getAttributeView(viewType), parent, false)
        return AttributeViewHolder(view)
    }

    override fun onBindViewHolder(holder: AttributeViewHolder, position: Int) {
        holder.bind(
            context,
            attributesList[position],
            currentAnswersMap,
            currentAnswersErrorsMap
        )
    }

    override fun getItemCount(): Int {
        return attributesList.size
    }

    /**
     * The list is assigned before clearOldData because that method seeds the answer keys from the
     * new list.
     */
    fun submitList(attributesList: List<ChatAttribute>) {
        this.attributesList = attributesList
        clearOldData()
        notifyDataSetChanged()
    }

    fun submitErrors(answersErrors: Map<String, String>) {
        // The passed map itself is kept, so the next submitList clears that same object. A row
        // whose key is missing shows no error.
        currentAnswersErrorsMap = answersErrors as HashMap<String, String>
        notifyDataSetChanged()
    }

    /**
     * For attributes with keys "name" and "email", answers become {name="", email=""} and errors
     * become empty, so an unanswered attribute still appears in getCurrentAnswers.
     */
    private fun clearOldData() {
        currentAnswersErrorsMap.clear()
        currentAnswersMap.clear()
        attributesList.forEach {
            currentAnswersMap[it.key] = ""
        }
    }

    private fun getAttributeView(viewType: Int): Int {
        // Reverses getItemViewType. Several types share one layout, and the when covers every enum
        // value, so each view type maps to a layout.
        return when (ChatAttributeType.values()[viewType]) {
            ChatAttributeType.STRING,
            ChatAttributeType.PLACEHOLDER -> R.layout.nchat_questionnaire_attribute_string

            ChatAttributeType.EMAIL -> R.layout.nchat_questionnaire_attribute_email

            ChatAttributeType.PHONE,
            ChatAttributeType.NUMBER -> R.layout.nchat_questionnaire_attribute_phone

            ChatAttributeType.STRING_COLLECTION,
            ChatAttributeType.COLLECTION -> R.layout.nchat_questionnaire_attribute_multiselect

            ChatAttributeType.RATING,
            ChatAttributeType.SELECT,
            ChatAttributeType.STRING_SELECT -> R.layout.nchat_questionnaire_attribute_string_multiselect
        }
    }

    override fun getItemViewType(position: Int): Int {
        // indexOf gives the declaration position of the type, the same index that getAttributeView
        // reads back through values().
        return ChatAttributeType.values().indexOf(attributesList[position].type)
    }

    /**
     * Keeps its coroutine job and text watcher across binds, so a recycled row can detach from the
     * attribute it showed before.
     */
    class AttributeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private var multiSelectObserveJob: Job? = null
        private var textWatcher: TextWatcher? = null

        /**
         * Layouts without a title view skip this step.
         */
        private fun setupTitle(context: Context, attribute: ChatAttribute) {
            val textView = itemView.findViewById<TextView>(R.id.title) ?: return
            // A required "Email" becomes "Email *", with only the asterisk tinted in the
            // required-attribute color.
            if (attribute.isRequired) {
                val ssb = SpannableStringBuilder().append(attribute.title).append(" ")
                val spannableString = SpannableString("*")
                val color = context.resources.getColor(R.color.nchat_required_attribute)
                // The span covers index 0 to 1, the single asterisk, and uses no span flags.
                spannableString.setSpan(ForegroundColorSpan(color), 0, spannableString.length, 0)
                ssb.append(spannableString)

                textView.setText(ssb, TextView.BufferType.SPANNABLE)
            } else {
                textView.text = attribute.title
            }
        }

        /**
         * The error shows whenever the key is present, even if its message is empty, and is hidden
         * and blanked otherwise, so a recycled row never keeps another attribute's error.
         */
        private fun setupError(attribute: ChatAttribute, currentAnswersErrorsMap: Map<String, String>) {
            val textView = itemView.findViewById<TextView>(R.id.input_error_text) ?: return
            if (currentAnswersErrorsMap.containsKey(attribute.key)) {
                textView.visibility = View.VISIBLE
                textView.text = currentAnswersErrorsMap[attribute.key]
            } else {
                textView.visibility = View.GONE
                textView.text = ""
            }
        }

        /**
         * Sets the title and error first, then wires the input that matches the attribute type
         * into the shared answers map. For the cast branches, the attribute is expected to be a
         * ChatCollectionAttribute.
         */
        fun bind(
            context: Context,
            attribute: ChatAttribute,
            currentAnswersMap: MutableMap<String, String>,
            currentAnswersErrorsMap: Map<String, String>
        ) {
            setupTitle(context, attribute)
            setupError(attribute, currentAnswersErrorsMap)

            when (attribute.type) {
                ChatAttributeType.RATING,
                ChatAttributeType.SELECT,
                ChatAttributeType.STRING_SELECT -> {
                    val spinner = itemView.findViewById<Spinner>(R.id.chat_attribute_select)
                    if (spinner != null) {
                        val adapter = StringSpinnerAdapter(
                            context,
                            -1,
                            (attribute as ChatCollectionAttribute).attributeAvailableValues,
                            R.layout.nchat_questionnaire_dropdown_item,
                            R.layout.nchat_questionnaire_dropdown_selected
                        )
                        spinner.adapter = adapter
                        // A rebound row shows the answer already chosen, which its first laid
                        // out selection then reports again.
                        val position = adapter.getPositionByKey(currentAnswersMap[attribute.key].orEmpty())
                        // -1 means no available value matches the stored key, for example the
                        // empty starting answer, so the spinner keeps its default selection.
                        if (position != -1) spinner.setSelection(position)
                        // The listener is set after setSelection, so a selection reported later
                        // also writes the chosen key into the answers.
                        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(
                                parentView: AdapterView<*>?,
                                selectedView: View?,
                                position: Int,
                                id: Long
                            ) {
                                // The answer is the value's key, not its shown text. The position
                                // indexes the same list the spinner adapter was built from.
                                currentAnswersMap[attribute.key] =
                                    attribute.attributeAvailableValues[position].key
                            }

                            // Clearing the selection leaves the stored answer as it was.
                            override fun onNothingSelected(parentView: AdapterView<*>?) {
                            }
                        }
                    }
                }
                ChatAttributeType.STRING_COLLECTION,
                ChatAttributeType.COLLECTION -> {
                    val multiSelectView = itemView.findViewById<MultiSelectView>(R.id.multiselect_view)
                    if (multiSelectView != null) {
                        val adapter = MultiSelectAdapter(
                            context, -1, (attribute as ChatCollectionAttribute).attributeAvailableValues
                        )
                        multiSelectView.setAdapter(adapter)
                        // Each emission from observeSelectedKeysResult is a single String that
                        // becomes the whole answer for this attribute.
                        val attributesHolder = MultiSelectAttributesHolder(
                            attribute.attributeAvailableValues,
                            keysDivider = context.resources.getString(
                                R.string.nchat_questionnaire_multiselect_attributes_divider
                            )
                        )
                        // Stop observing the attribute this holder was previously bound to
                        multiSelectObserveJob?.cancel()
                        // A fresh Job per bind lets the cancel above stop only this holder's
                        // previous collection. Collection runs on Dispatchers.Main, where the
                        // answers are read and written too.
                        multiSelectObserveJob = Job()
                        // Every emission overwrites the previous answer, so the map holds the
                        // latest selection only.
                        attributesHolder.observeSelectedKeysResult().onEach { selectedValues ->
                            currentAnswersMap[attribute.key] = selectedValues
                        }.launchIn(CoroutineScope(Dispatchers.Main + multiSelectObserveJob!!))
                        // The holder goes to the view after collection has started, so changes
                        // made through the view reach the answers map.
                        multiSelectView.setAttributesHolder(attributesHolder)
                    }
                }
                else -> {
                    val editText = itemView.findViewById<EditText>(R.id.input)
                    if (editText != null) {
                        // A recycled row stops writing to the attribute it showed before and
                        // shows this attribute's answer.
                        editText.removeTextChangedListener(textWatcher)
                        // Text is set while no watcher is attached, so it is not written back. A
                        // key with no entry shows as empty text.
                        editText.setText(currentAnswersMap[attribute.key])
                        textWatcher = object : TextWatcher {
                            override fun afterTextChanged(s: Editable?) {
                                // A null Editable leaves the stored answer untouched. Otherwise
                                // every edit replaces the whole answer with the field's full text.
                                s?.let { currentAnswersMap[attribute.key] = it.toString() }
                            }

                            override fun beforeTextChanged(
                                s: CharSequence?,
                                start: Int,
                                count: Int,
                                after: Int
                            ) {
                            }

                            override fun onTextChanged(
                                s: CharSequence?,
                                start: Int,
                                before: Int,
                                count: Int
                            ) {
                            }
                        }
                        // The watcher is kept in a field so that the next bind can remove this
                        // exact instance.
                        editText.addTextChangedListener(textWatcher)
                    }
                }
            }
        }
    }
}
