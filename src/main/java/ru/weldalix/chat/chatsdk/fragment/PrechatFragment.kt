/*
 * Shows the pre-chat form, a load error view and a blocked-showcase message, switching which is
 * visible from callbacks of the PrechatController taken from the chat controller once it connects.
 * On each resume setListeners wires the attribute connector, the controller's listeners and a
 * showcase-blocked flow collection, and onPause removes them all through clearListeners. The form
 * is rendered from the controller once, on the first load seen, and later field changes and
 * validation errors refresh only the attributes view. Submitting clears old errors, then asks the
 * controller to submit; it is triggered by the button or by an outer first message.
 */
package ru.weldalix.chat.chatsdk.fragment

import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.controller.ChatController
import ru.weldalix.chat.chatsdk.controller.PrechatController
import ru.weldalix.chat.chatsdk.model.attributes.ChatAttribute
import ru.weldalix.chat.chatsdk.ui.attribute.AttributeController
import ru.weldalix.chat.chatsdk.ui.common.ShowcaseBlockedType
import ru.weldalix.chat.chatsdk.ui.conversation.binder.HtmlHelper
import ru.weldalix.chat.chatsdk.ui.internal.AttributesView
import ru.weldalix.chat.chatsdk.util.ErrorMessage
import ru.weldalix.chat.chatsdk.util.ext.trySetMovementMethod

internal class PrechatFragment : BaseChatFragment() {

    private lateinit var attributesView: AttributesView
    private lateinit var errorView: ViewGroup
    private lateinit var showcaseBlockedView: ViewGroup
    private lateinit var showcaseBlockedTextView: TextView
    private lateinit var reloadPrechat: Button
    private lateinit var prechatView: ViewGroup
    private lateinit var welcomeTextView: TextView
    private lateinit var submitPrechatButton: Button
    /**
     * Null until the chat controller connects. Every method using !! runs only after that, through
     * listeners set in setListeners.
     */
    private var prechatController: PrechatController? = null
    /**
     * Set true in onPrechatLoaded and never reset here, so after the first render a later resume
     * neither re-renders the form nor installs the loaded listener again.
     */
    private var prechatShown: Boolean = false
    private var showcaseBlockedJob: Job? = null

    companion object {
        /**
         * The argument bundle is empty; the fragment reads nothing from it.
         */
        fun newInstance(): PrechatFragment {
            val args = Bundle()
            val fragment = PrechatFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.nchat_fragment_prechat, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        attributesView = findViewById(R.id.attributes_view)
        errorView = findViewById(R.id.error_view)
        showcaseBlockedView = findViewById(R.id.showcase_blocked_view)
        showcaseBlockedTextView = findViewById(R.id.common_showcase_blocked_text)
        reloadPrechat = findViewById(R.id.reload_prechat)

        prechatView = findViewById(R.id.prechat_view)
        welcomeTextView = findViewById(R.id.welcome_text)
        submitPrechatButton = findViewById(R.id.submit_prechat)
        submitPrechatButton.setOnClickListener {
            submitPrechat()
        }
        reloadPrechat.setOnClickListener {
            // Does nothing until the controller has connected; otherwise restarts loading, whose
            // outcome arrives through the loaded or load-failed listener.
            prechatController?.start()
        }
    }

    override fun onChatControllerConnected() {
        prechatController = chatController.prechatController
        // Collected on the view lifecycle scope, so collection stops with the view; a true value
        // submits exactly as the button does, and false is ignored.
        prechatController!!.observeOuterFirstMessage()
            .onEach { wasFirstMessage ->
                if (wasFirstMessage) {
                    submitPrechat()
                }
            }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    override fun onResumeWithChatController(chatController: ChatController) {
        setListeners()
    }

    override fun onPause() {
        super.onPause()
        clearListeners()
    }

    private fun setListeners() {
        prechatController?.let {
            attributesView.controller.setAttributeConnector(object :
                AttributeController.AttributeConnector {
                override fun setAttribute(attribute: ChatAttribute, value: Any?) {
                    // Null values are dropped, so clearing a field in the view leaves the
                    // controller's stored value unchanged.
                    if (prechatController != null && value != null) {
                        prechatController?.setAttributeValue(attribute, value)
                    }
                }

                override fun getAttribute(attribute: ChatAttribute): Any? =
                    prechatController?.getValueObject(attribute)
            })

            val prechatLoaded = it.isPrechatLoaded
            val loadFailed = it.isPrechatLoadFailed
            // Only the first successful load renders the form; the listeners set below still run
            // on every resume.
            if (!prechatShown) {
                if (prechatLoaded) {
                    onPrechatLoaded()
                } else {
                    // A failed first attempt shows the error view, yet the loaded listener is
                    // still installed so a successful reload switches to the form.
                    if (loadFailed) {
                        onPrechatLoadFailed()
                    }
                    it.setLoadedListener { onPrechatLoaded() }
                }
            }

            it.setPrechatChangedListener { onPrechatFieldsChanged() }
            it.setPrechatValidationErrorListener { onPrechatValidationError() }
            it.setLoadFailedListener { onPrechatLoadFailed() }
            it.setPrechatSubmitFailureListener { onPrechatSubmitFailed() }

            // Launched on every resume and cancelled in clearListeners; the flow replays the latest
            // state to the new collector.
            showcaseBlockedJob = it.observePrechatShowcaseBlocked()
                .onEach {
                    // Any other ShowcaseBlockedType leaves every view as it is.
                    when (it) {
                        is ShowcaseBlockedType.None -> onPrechatShowcaseUnblocked()
                        is ShowcaseBlockedType.Blocked -> onPrechatShowcaseBlocked(it.blockedMessage)
                        else -> {}
                    }
                }
                .launchIn(lifecycleScope)
        }
    }

    /**
     * Mirrors setListeners so no callback touches views while paused; the connector is detached
     * even when the controller is null.
     */
    private fun clearListeners() {
        prechatController?.apply {
            setLoadedListener(null)
            setPrechatChangedListener(null)
            setPrechatValidationErrorListener(null)
            setLoadFailedListener(null)
            setPrechatSubmitFailureListener(null)
        }
        // Without this cancel, each resume would add another collector, since a new job is
        // launched every time.
        showcaseBlockedJob?.cancel()
        attributesView.controller.setAttributeConnector(null)
    }

    private fun onPrechatLoaded() {
        prechatShown = true
        errorView.visibility = View.GONE
        prechatView.visibility = View.VISIBLE
        // Linkified HTML replaces the layout text only when the welcome text is non-null and
        // non-empty.
        prechatController!!.showcase?.welcomeText?.let {
            if (!TextUtils.isEmpty(it)) {
                welcomeTextView.text = HtmlHelper.linkifyHtml(context, it, Linkify.ALL)
                welcomeTextView.trySetMovementMethod(LinkMovementMethod.getInstance())
            }
        }
        // Fills the attributes view with the controller's current fields, the same path used when
        // fields change later.
        onPrechatFieldsChanged()
    }

    private fun onPrechatValidationError() {
        // Hands the controller's per-attribute errors to the attributes view for display.
        attributesView.controller.setErrors(prechatController!!.attributeValuesErrors)
    }

    private fun onPrechatSubmitFailed() {
        ErrorMessage.show(
            requireContext(),
            getString(R.string.nchat_error_try_again_later)
        )
    }

    private fun onPrechatFieldsChanged() {
        attributesView.controller.setAttributes(prechatController!!.currentFields)
    }

    private fun onPrechatLoadFailed() {
        errorView.visibility = View.VISIBLE
        prechatView.visibility = View.GONE
    }

    private fun onPrechatShowcaseBlocked(blockedMessage: String?) {
        errorView.visibility = View.GONE
        prechatView.visibility = View.GONE
        // A null blocked message falls back to the default string resource.
        showcaseBlockedTextView.text = blockedMessage ?: getDefaultShowcaseBlockedText()
        showcaseBlockedView.visibility = View.VISIBLE
    }

    private fun onPrechatShowcaseUnblocked() {
        showcaseBlockedView.visibility = View.GONE
        errorView.visibility = View.GONE
        // Shows the form whenever the showcase is unblocked, even if the last load attempt failed
        // and the error view was visible.
        prechatView.visibility = View.VISIBLE
    }

    private fun getDefaultShowcaseBlockedText(): String {
        return resources.getString(R.string.nchat_blocked_showcase_default_message)
    }

    private fun submitPrechat() {
        prechatController?.apply {
            // Old errors are cleared first, so only errors reported by this submission's
            // validation listener appear afterwards.
            attributesView.controller.removeErrors()
            this.submitPrechat()
        }
    }
}
