/*
 * Wraps the main activity UI in a Material 3 Scaffold whose snackbar slot shows the shared host
 * state and whose body renders the activity content with the scaffold's padding values.
 */
package com.quamera.offlinemessenger

import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope

internal class MainActivityScaffold(
    private val snackbarHostState: SnackbarHostState,
    private val activity: MainActivity,
    private val scope: CoroutineScope
) {
    @Composable
    fun Content() {
        Scaffold(
            snackbarHost = { SnackbarHostContent(snackbarHostState) },
            content = { paddingValues ->
                ScaffoldContent(activity, scope, snackbarHostState, paddingValues)
            }
        )
    }
}
