/*
 * Runs a callback for each pair a flow emits, collecting on the default dispatcher under a job
 * that the next setup or clear() cancels, so only one subscription stays active.
 */
package ru.weldalix.chat.chatsdk.controller

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Контролирует подписку на поток внешних сообщений и вызывает переданную функцию-колбэк.
 */
class OuterMessageObserver {
    private var job: Job? = null

    fun setupObserveOuterMessage(
        observe: Flow<Pair<String, String>>,
        callback: (Pair<String, String>) -> Unit
    ) {
        // Cancels the previous collection first, so a repeated setup doesn't deliver each pair to
        // two callbacks.
        clear()
        // A fresh job is needed because coroutines launched in a cancelled job never run.
        job = Job()
        observe
            .onEach { callback(it) }
            .launchIn(CoroutineScope(Dispatchers.Default + job!!))
    }

    fun clear() {
        job?.cancel()
    }
}
