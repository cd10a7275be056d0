package com.quamera.offlinemessenger

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows short status messages in the chat screen's snackbar.
 *
 * @param scope            Coroutine scope used to post snackbar events without
 *                         blocking callback threads.
 * @param snackbarHostState Host that renders the short status message on the
 *                         chat screen.
 */
class SnackbarMessageHandler(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : (String) -> Unit {
    /** Displays [message] in the shared Compose snackbar host. */
    override fun invoke(message: String) { scope.launch { snackbarHostState.showSnackbar(message) } }
}
