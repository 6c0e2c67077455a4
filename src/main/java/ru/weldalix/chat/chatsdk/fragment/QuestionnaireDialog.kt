/*
 * Shows a questionnaire in a dialog, using a view model that is built from the fragment's
 * arguments. newInstance packs the showcase id, the conversation id, the Config and optional
 * prefilled fields into a Bundle, and initViewModel reads them back under the same keys. The view
 * model's LiveData streams switch between a progress bar, the answer list, an error panel with a
 * reload button and a thanks panel. The buttons send answers, cancellation or reloads to the view
 * model. Every dismissal ends in onDismissAction.
 */
package ru.weldalix.chat.chatsdk.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ru.weldalix.chat.chatsdk.R
import ru.weldalix.chat.chatsdk.chatapi.ChatApi
import ru.weldalix.chat.chatsdk.chatapi.config.Config
import ru.weldalix.chat.chatsdk.chatapi.dto.response.ExtraInfo
import ru.weldalix.chat.chatsdk.chatapi.model.ChatInitField
import ru.weldalix.chat.chatsdk.datasources.QuestionnaireAttributesAdapter
import ru.weldalix.chat.chatsdk.datasources.QuestionnaireDataSource
import ru.weldalix.chat.chatsdk.interactors.QuestionnaireInteractor
import ru.weldalix.chat.chatsdk.model.adapter.ChatInitFieldAdapter
import ru.weldalix.chat.chatsdk.ui.questionnaire.QuestionnaireAdapter
import ru.weldalix.chat.chatsdk.viewmodels.QuestionnaireSubmitType
import ru.weldalix.chat.chatsdk.viewmodels.QuestionnaireViewError
import ru.weldalix.chat.chatsdk.viewmodels.QuestionnaireViewModel

/**
 * Диалоговое окно с опросом
 */
class QuestionnaireDialog : DialogFragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var questionnaireAdapter: QuestionnaireAdapter
    private lateinit var viewModel: QuestionnaireViewModel

    private lateinit var errorView: LinearLayout
    private lateinit var itemsView: FrameLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var thanksView: View
    private lateinit var reloadButton: Button
    private lateinit var headerText: TextView

    /**
     * Must be assigned before the dialog is dismissed, because onDismiss invokes it with no check
     * and an unset lateinit throws UninitializedPropertyAccessException.
     */
    lateinit var onDismissAction: () -> Unit

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.nchat_fragment_questionnaire, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        questionnaireAdapter = QuestionnaireAdapter(requireContext())
        recyclerView = view.findViewById(R.id.attributes_recycler)
        recyclerView.adapter = questionnaireAdapter
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        errorView = view.findViewById(R.id.questionnaire_error_view)
        itemsView = view.findViewById(R.id.questionnaire_view)
        progressBar = view.findViewById(R.id.questionnaire_progress)
        thanksView = view.findViewById(R.id.questionnaire_thanks_view)
        reloadButton = view.findViewById(R.id.reload_questionnaire)
        headerText = view.findViewById(R.id.questionnaire_title)

        // Views are looked up first because every observer writes to them. LiveData delivers to
        // viewLifecycleOwner observers only once the view is started, so the reload listener set
        // below is the first one, and the attributes observer replaces it later.
        initViewModel()

        setupClickListeners(view)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val typedValue = TypedValue()
        // Resolves the theme attribute to a style resource id from the host theme. With
        // resolveRefs set to true, a reference is followed to its final resource.
        requireContext().theme.resolveAttribute(R.attr.nchat_questionnaire_dialog_theme, typedValue, true)
        return Dialog(requireContext(), typedValue.resourceId).apply {
            // Removes the window title, so only the inflated layout is shown.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs for every dismissal: the close button on the thanks panel, a Cancel result and the
        // system dismissing the dialog.
        onDismissAction.invoke()
    }

    private fun setupClickListeners(view: View) {
        view.findViewById<Button>(R.id.questionnaire_submit)?.setOnClickListener {
            // The outcome comes back through the observers. InvalidInputError marks fields in the
            // list, and Confirm switches to the thanks panel.
            viewModel.onQuestionnaireConfirm(questionnaireAdapter.getCurrentAnswers())
        }
        view.findViewById<Button>(R.id.questionnaire_maybe_later)?.setOnClickListener {
            viewModel.onQuestionnaireCancel()
        }
        view.findViewById<Button>(R.id.thanks_close_button)?.setOnClickListener {
            dismiss()
        }
        reloadButton.setOnClickListener {
            // Calls initViewModel with no prefilled fields. This listener is only in effect until
            // the first attribute list arrives.
            viewModel.initViewModel()
        }
    }

    private fun initViewModel() {
        // The cast is unchecked. When newInstance got null, the key was never written, so this
        // reads null and passes it on to the view model.
        val questionnaireInfo: Pair<List<ChatInitField>, ExtraInfo>? =
            requireArguments().getSerializable(QUESTIONNAIRE_INFO_EXTRA) as Pair<List<ChatInitField>, ExtraInfo>?
        val showcaseId = requireArguments().getLong(SHOWCASE_ID_EXTRA)
        val conversationId = requireArguments().getLong(CONVERSATION_ID_EXTRA)
        // This key is a string literal rather than a companion constant, so it must match the one
        // written in newInstance.
        val config: Config = requireArguments().getParcelable<Config>("CONFIG_EXTRA") as Config

        val application = requireActivity().application
        val dataSource = QuestionnaireDataSource(requireContext(), ChatApi(requireContext(), config))
        val attributesAdapter = QuestionnaireAttributesAdapter()
        val questionnaireInteractor =
            QuestionnaireInteractor(showcaseId, conversationId, dataSource, attributesAdapter)

        val attributesMapper = ChatInitFieldAdapter()
        viewModel = QuestionnaireViewModel(application, questionnaireInteractor, attributesMapper)

        // Starting a load hides both the error panel and the list. Finishing a load only hides the
        // progress bar; the attributes or error observer decides which panel appears next.
        viewModel.observeLoadingState().observe(viewLifecycleOwner) { loading ->
            if (loading) {
                errorView.visibility = View.GONE
                itemsView.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
            } else {
                progressBar.visibility = View.GONE
            }
        }
        viewModel.observeQuestionnaireAttributes().observe(viewLifecycleOwner) { attributes ->
            errorView.visibility = View.GONE
            itemsView.visibility = View.VISIBLE
            questionnaireAdapter.submitList(attributes)

            // once attributes are loaded, reload only brings the list back
            reloadButton.setOnClickListener {
                errorView.visibility = View.GONE
                itemsView.visibility = View.VISIBLE
            }
        }
        viewModel.observeErrorLiveData().observe(viewLifecycleOwner) { error ->
            when (error) {
                is QuestionnaireViewError.InvalidInputError -> {
                    // The list stays visible so the adapter can show errors next to the answers
                    // that failed validation.
                    itemsView.visibility = View.VISIBLE
                    questionnaireAdapter.submitErrors(error.errors)
                }

                is QuestionnaireViewError.EmptyQuestionnaireError -> {
                    // An empty questionnaire ends the same way as a confirmed one: only the thanks
                    // panel is shown.
                    errorView.visibility = View.GONE
                    itemsView.visibility = View.GONE
                    thanksView.visibility = View.VISIBLE
                }

                is QuestionnaireViewError.UnknownError,
                QuestionnaireViewError.NetworkError -> {
                    // Both error types show the error panel, where the reload button is.
                    itemsView.visibility = View.GONE
                    errorView.visibility = View.VISIBLE
                }

                else -> {
                    // do nothing
                }
            }
        }
        viewModel.observeSubmitLiveData().observe(viewLifecycleOwner) { submit ->
            when (submit) {
                is QuestionnaireSubmitType.Confirm -> {
                    errorView.visibility = View.GONE
                    itemsView.visibility = View.GONE
                    thanksView.visibility = View.VISIBLE
                }

                is QuestionnaireSubmitType.Cancel -> {
                    // Dismissing also runs onDismiss and therefore onDismissAction.
                    dismiss()
                }
            }
        }
        viewModel.observeTitle().observe(viewLifecycleOwner) { title ->
            headerText.text = title
        }

        // Called after all observers are registered. Values are only delivered once the view is
        // started, and LiveData then hands each observer its latest value.
        viewModel.initViewModel(questionnaireInfo)
    }

    companion object {
        const val QUESTIONNAIRE_INFO_EXTRA = "QUESTIONNAIRE_INFO_EXTRA"
        const val CONVERSATION_ID_EXTRA = "CONVERSATION_ID_EXTRA"
        const val SHOWCASE_ID_EXTRA = "SHOWCASE_ID_EXTRA"
        /**
         * Builds the dialog with its arguments set before it is shown, because initViewModel calls
         * requireArguments and throws if they are missing. The prefilled pair is stored only when
         * it is not null, so the dialog reads null back when no pair is given.
         */
        fun newInstance(
            showcaseId: Long,
            conversationId: Long,
            config: Config,
            questionnaireAttributes: Pair<List<ChatInitField>, ExtraInfo>? = null
        ): QuestionnaireDialog {
            return QuestionnaireDialog().apply {
                arguments = Bundle().apply {
                    putLong(SHOWCASE_ID_EXTRA, showcaseId)
                    putLong(CONVERSATION_ID_EXTRA, conversationId)
                    putParcelable("CONFIG_EXTRA", config)
                    if (questionnaireAttributes != null) {
                        putSerializable(QUESTIONNAIRE_INFO_EXTRA, questionnaireAttributes)
                    }
                }
            }
        }
    }
}
