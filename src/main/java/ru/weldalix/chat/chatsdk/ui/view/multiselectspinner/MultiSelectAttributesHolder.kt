/*
 * Tracks which classifiers of a fixed list are selected, in selection order, and publishes the
 * joined keys and titles on two flows after every change. Each flow replays its latest string, so
 * a new collector gets the current result at once; nothing replays before the first change.
 */
package ru.weldalix.chat.chatsdk.ui.view.multiselectspinner

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import ru.weldalix.chat.chatsdk.chatapi.model.attribute.ChatAttributeClassifier

class MultiSelectAttributesHolder(
    private val allAttributesList: List<ChatAttributeClassifier>,
    private val keysDivider: String = "|",
    private val titlesDivider: String = ", "
) {
    private val selectedAttributes = mutableListOf<ChatAttributeClassifier>()
    /**
     * A one-slot replay with DROP_OLDEST makes tryEmit always succeed without suspending, and a
     * newer string replaces the older one.
     */
    private val selectedTitlesSharedFlow = MutableSharedFlow<String>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private val selectedKeysSharedFlow = MutableSharedFlow<String>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    fun observeSelectedKeysResult(): Flow<String> = selectedKeysSharedFlow
    fun observeSelectedTitlesResult(): Flow<String> = selectedTitlesSharedFlow

    /**
     * The position indexes allAttributesList and throws if out of range. Selecting an already
     * selected classifier emits nothing.
     */
    fun onSelectItem(position: Int) {
        allAttributesList[position].also {
            if (!selectedAttributes.contains(it)) {
                selectedAttributes.add(it)
                refreshSelectedList()
            }
        }
    }

    fun onUnselectItem(position: Int) {
        allAttributesList[position].also {
            if (selectedAttributes.contains(it)) {
                selectedAttributes.remove(it)
                refreshSelectedList()
            }
        }
    }

    private fun refreshSelectedList() {
        // Selecting key "a" with title "Alpha", then "b" with "Beta", emits "a|b" and "Alpha,
        // Beta". Unselecting everything emits empty strings.
        selectedKeysSharedFlow.tryEmit(selectedAttributes.joinToString(keysDivider) { it.key })
        selectedTitlesSharedFlow.tryEmit(selectedAttributes.joinToString(titlesDivider) { it.title })
    }
}
