/*
 * Builds the pre-chat form inside an AttributesView from a list of ChatAttribute, with one wrapper
 * row per attribute and the input layout chosen by attribute type. It always adds a required main
 * question textarea last, which takes its hint and default value from a PLACEHOLDER attribute.
 * Field values are read from an optional AttributeConnector while rows are built and written back
 * to it on every edit or selection. setAttributes clears the form and rebuilds it at once, so the
 * connector must be set first for stored values to be prefilled. Validation errors are matched to
 * rows by attribute key.
 */
package ru.weldalix.chat.chatsdk.ui.attribute

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import androidx.annotation.LayoutRes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.chatapi.model.attribute.ChatAttributeClassifier
import ru.weldalix.chat.chatsdk.chatapi.model.attribute.ChatAttributeType
import ru.weldalix.chat.chatsdk.model.attributes.ChatAttribute
import ru.weldalix.chat.chatsdk.model.attributes.ChatCollectionAttribute
import ru.weldalix.chat.chatsdk.ui.internal.AttributesView
import ru.weldalix.chat.chatsdk.ui.internal.ChatAttributeWrapperView
import ru.weldalix.chat.chatsdk.ui.view.multiselectspinner.MultiSelectAdapter
import ru.weldalix.chat.chatsdk.ui.view.multiselectspinner.MultiSelectAttributesHolder
import ru.weldalix.chat.chatsdk.ui.view.multiselectspinner.MultiSelectView

class AttributeController(private val context: Context, private val attributesView: AttributesView) {

    /**
     * Value store for the form. getAttribute is called only while rows are built, to prefill them.
     * setAttribute receives the value on each change: text as a String, NUMBER text as an Int or
     * null, a single-select classifier key, or a multiselect keys result.
     */
    interface AttributeConnector {

        fun getAttribute(attribute: ChatAttribute): Any?
        fun setAttribute(attribute: ChatAttribute, value: Any?)
    }

    /**
     * While null, rows start without stored values and every edit is dropped.
     */
    private var attributeConnector: AttributeConnector? = null

    /**
     * Replaced wholesale by setAttributes; each rebuild walks it in order.
     */
    private var attributes: List<ChatAttribute> = mutableListOf()

    /**
     * Parent of the multiselect collectors of the current views; a rebuild cancels it, so only the
     * shown items keep reporting selections.
     */
    private var multiSelectObserveJob: Job? = null

    /**
     * Rebuilds synchronously, so any connector set after this call supplies no prefilled values
     * until the next setAttributes.
     */
    fun setAttributes(attributes: List<ChatAttribute>) {
        this.attributes = attributes
        refresh()
    }

    /**
     * Does not rebuild. Listeners read this field at event time, so later edits reach the new
     * connector, but rows already built keep their old prefilled values.
     */
    fun setAttributeConnector(attributeConnector: AttributeConnector?) {
        this.attributeConnector = attributeConnector
    }

    /**
     * Every row gets a call: a row whose key is missing from the map receives null, which clears
     * its previous error. The main textarea is matched by MAIN_ATTRIBUTE_KEY.
     */
    fun setErrors(attributeValuesErrors: Map<String, String>) {
        attributesView.attributeWrapperViews.forEach { attributeWrapperView ->
            attributeWrapperView.setError(attributeValuesErrors[attributeWrapperView.attributeKey])
        }
    }

    fun removeErrors() {
        attributesView.attributeWrapperViews.forEach { attributeWrapperView ->
            attributeWrapperView.setError(null)
        }
    }

    /**
     * Old rows are removed and their multiselect collectors cancelled before anything new is
     * built, so stale items stop writing to the connector.
     */
    private fun refresh() {
        attributesView.clearAttributeViews()
        multiSelectObserveJob?.cancel()
        // A fresh Job per build, so cancelling it stops these collectors without affecting the
        // dispatcher.
        multiSelectObserveJob = Job()

        val inflater = LayoutInflater.from(context)

        // Created anew on each rebuild. If several PLACEHOLDER attributes arrive, the last one's
        // hint and valueObject win.
        val mainAttribute = ChatAttribute(MAIN_ATTRIBUTE_KEY, context.getString(R.string.nchat_main_question_label))
        attributes.forEach { attribute ->
            when (attribute.type) {
                ChatAttributeType.STRING -> {
                    createSimpleAttributeItem(inflater, attribute, R.layout.nchat_item_chat_attribute_string)
                }
                ChatAttributeType.EMAIL -> createSimpleAttributeItem(
                    inflater,
                    attribute,
                    R.layout.nchat_item_chat_attribute_email
                )
                // PHONE and NUMBER share one layout; only NUMBER is parsed to Int later, in
                // PrechatTextChangeListener.
                ChatAttributeType.PHONE, ChatAttributeType.NUMBER ->
                    createSimpleAttributeItem(inflater, attribute, R.layout.nchat_item_chat_attribute_phone)
                // These types must arrive as ChatCollectionAttribute instances, or the cast
                // throws.
                ChatAttributeType.STRING_SELECT, ChatAttributeType.SELECT, ChatAttributeType.RATING -> {
                    createStringSelectionAttributeItem(
                        inflater,
                        attribute as ChatCollectionAttribute,
                        R.layout.nchat_item_chat_attribute_string_selection
                    )
                }
                ChatAttributeType.STRING_COLLECTION, ChatAttributeType.COLLECTION -> {
                    createMultiSelectionItem(
                        inflater,
                        attribute as ChatCollectionAttribute,
                        R.layout.nchat_item_chat_attribute_multiselect
                    )
                }
                // PLACEHOLDER gets no row of its own; it only configures the main textarea.
                ChatAttributeType.PLACEHOLDER -> {
                    mainAttribute.hint = attribute.title
                    mainAttribute.valueObject = attribute.valueObject
                }
                else -> {
                    // The attribute is logged and skipped, so the form still builds without it.
                    Log.w(TAG, "Trying to inflate unknown attribute: ${attribute.type}")
                }
            }
        }
        // Forced to STRING so its listener forwards the raw text; isRequired makes setTitle add
        // the asterisk.
        mainAttribute.type = ChatAttributeType.STRING
        mainAttribute.isRequired = true
        // the main question textarea always comes last
        createSimpleAttributeItem(inflater, mainAttribute, R.layout.nchat_item_chat_attribute_textarea)
    }

    private fun createSimpleAttributeItem(
        inflater: LayoutInflater,
        attribute: ChatAttribute,
        @LayoutRes inputLayoutId: Int
    ) {
        // Inflated with attachToRoot false and added only after setup, via addAttributeView at the
        // end.
        val attributeView =
            inflater.inflate(R.layout.nchat_item_chat_attribute_wrapper, attributesView, false)
                as ChatAttributeWrapperView
        attributeView.attributeKey = attribute.key
        attributeView.inflateInputView(inputLayoutId)
        setTitle(attribute, attributeView)
        (attributeView.inputView as EditText?)?.let { input ->
            input.filters = arrayOf(InputFilter.LengthFilter(2000))
            // The connector value is applied first; a non-empty String valueObject below is the
            // default only when the connector holds no value.
            val attributeValue = attributeConnector?.getAttribute(attribute)
            // Non-String values are shown through toString, e.g. a stored Int 42 appears as "42".
            // Input is capped at 2000 characters by the filter above.
            if (attributeValue != null) {
                input.setText(attributeValue.toString())
            }

            // hint
            if (attribute.hint != null && attribute.hint!!.isNotEmpty()) {
                input.hint = attribute.hint
            }

            // Added after the connector prefill, so that setText does not echo the stored value
            // back. It is added before the default below, so the default does reach the connector.
            input.addTextChangedListener(PrechatTextChangeListener(attribute))
            // The default is used only when the connector gave null. For example, valueObject
            // "abc" with nothing stored: the field shows "abc" and the connector receives "abc"
            // through afterTextChanged.
            if (attributeValue == null && attribute.valueObject is String) {
                val value = attribute.valueObject as String
                if (value.isNotEmpty()) {
                    input.setText(value)
                }
            }
        }
        attributesView.addAttributeView(attributeView)
    }

    /**
     * Inner class, so it reads the controller's current attributeConnector on each change rather
     * than the one present at build time.
     */
    private inner class PrechatTextChangeListener(
        private val attribute: ChatAttribute
    ) : TextWatcher {

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            /* do nothing */
        }

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            /* do nothing */
        }

        /**
         * Reports the whole field text after every change, not a delta.
         */
        override fun afterTextChanged(editable: Editable) {
            val newValue = editable.toString()
            var attributeValue: Any? = newValue
            when (attribute.type) {
                // For example, "42" becomes 42, while "", "4a" or a number beyond Int range
                // becomes null.
                ChatAttributeType.NUMBER -> {
                    attributeValue = try {
                        newValue.toInt()
                    } catch (e: NumberFormatException) {
                        null
                    }
                }
                else -> {
                }
            }

            // With no connector, the change is silently lost.
            attributeConnector?.setAttribute(attribute, attributeValue)
        }
    }

    /**
     * The connector is never read for this type, so a rebuild does not restore earlier selections
     * from it.
     */
    private fun createMultiSelectionItem(
        inflater: LayoutInflater,
        attribute: ChatCollectionAttribute,
        @LayoutRes inputLayoutId: Int
    ) {
        val attributeView = inflater.inflate(R.layout.nchat_item_chat_attribute_wrapper, attributesView, false)
                as ChatAttributeWrapperView
        attributeView.attributeKey = attribute.key
        attributeView.inflateInputView(inputLayoutId)
        setTitle(attribute, attributeView)

        val multiselectView = attributeView.findViewById<MultiSelectView>(R.id.multiselect_view)
        multiselectView.setAdapter(MultiSelectAdapter(
            multiselectView.context,
            -1,
            attribute.attributeAvailableValues
        ))
        // The collector below runs under the Job made in refresh, so this method depends on
        // refresh having created that Job. Each keysResult the holder emits is written to the
        // connector.
        val holder = MultiSelectAttributesHolder(
            allAttributesList = attribute.attributeAvailableValues,
            keysDivider = multiselectView.context.resources.getString(
                R.string.nchat_prechat_multiselect_attributes_divider
            )
        )

        // Collected on the main thread, where the connector is read and written too.
        holder.observeSelectedKeysResult()
            .onEach { keysResult ->
                attributeConnector?.setAttribute(attribute, keysResult)
            }
            .launchIn(CoroutineScope(Dispatchers.Main + multiSelectObserveJob!!))

        multiselectView.setAttributesHolder(holder)

        attributesView.addAttributeView(attributeView)
    }

    private fun createStringSelectionAttributeItem(
        inflater: LayoutInflater,
        attribute: ChatCollectionAttribute,
        @LayoutRes inputLayoutId: Int
    ) {
        val attributeView =
            inflater.inflate(R.layout.nchat_item_chat_attribute_wrapper, attributesView, false)
                as ChatAttributeWrapperView
        attributeView.attributeKey = attribute.key
        attributeView.inflateInputView(inputLayoutId)
        setTitle(attribute, attributeView)

        (attributeView.inputView as Spinner?)?.let { spinner ->
            val attributeValues = attribute.attributeAvailableValues

            val adapter = StringSpinnerAdapter(
                context,
                -1,
                attributeValues,
                R.layout.nchat_prechat_dropdown_item,
                R.layout.nchat_prechat_dropdown_selected
            )
            spinner.adapter = adapter

            // The stored value is matched as a string against classifier keys; a key that is not
            // found leaves the spinner at its default position.
            val attributeValueKey = attributeConnector?.getAttribute(attribute)
            if (attributeValueKey != null) {
                val position = adapter.getPositionByKey(attributeValueKey.toString())
                if (position != -1) spinner.setSelection(position)
            }

            // Spinner may also report its initial selection after layout, so the connector can
            // receive a key without any user action.
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                    // pos indexes the same list the adapter shows, so the position maps straight
                    // to that item's key.
                    attributeConnector?.setAttribute(attribute, attributeValues[pos].key)
                }

                override fun onNothingSelected(adapterView: AdapterView<*>?) {
                    /* do nothing */
                }
            }
        }

        attributesView.addAttributeView(attributeView)
    }

    /**
     * Required rows get the title followed by a space and an asterisk; the color span covers only
     * the asterisk, range 0 to 1.
     */
    private fun setTitle(attribute: ChatAttribute, attributeView: ChatAttributeWrapperView) {
        if (attribute.isRequired) {
            val spannableStringBuilder = SpannableStringBuilder()
            spannableStringBuilder
                .append(attribute.title)
                .append(" ")

            val asteriskSpannableString = SpannableString("*")
            asteriskSpannableString.setSpan(
                ForegroundColorSpan(
                    context.resources.getColor(
                        R.color.nchat_required_attribute
                    )
                ), 0, asteriskSpannableString.length, 0
            )
            spannableStringBuilder.append(asteriskSpannableString)
            attributeView.setSpannableTitle(spannableStringBuilder)
        } else {
            attributeView.setTitle(attribute.title)
        }
    }

    companion object {
        /**
         * Key of the trailing main textarea, used by the connector and by setErrors.
         */
        const val MAIN_ATTRIBUTE_KEY = "#main"

        private val TAG = AttributeController::class.java.canonicalName
    }
}
