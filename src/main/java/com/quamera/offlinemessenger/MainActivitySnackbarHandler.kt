/*
 * Displays a reason text as a snackbar on the given coroutine scope.
 */
package com.quamera.offlinemessenger

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MainActivitySnackbarHandler(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) : (String, String) -> Unit {

    override fun invoke(id: String, reason: String) {
        // Для id == "local" Snackbar не показываем
        if (id != "local") {
            // showSnackbar suspends while shown and queues overlapping calls, so each reason gets
            // its own coroutine.
            scope.launch {
                snackbarHostState.showSnackbar(reason)
            }
        }
    }
}
