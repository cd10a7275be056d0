/*
 * Lists every interest from Category.all as a toggle chip, then the connected users who share at
 * least one selected interest, with each row showing the overlap. The screen holds no state of its
 * own. Chip taps go to onToggle, the caller passes the new set back as selectedCategories, and the
 * next composition recomputes chips and matches from it. A tapped match row hands its user to
 * onUserSelect.
 */
package com.quamera.offlinemessenger

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Page 1 of the pager: the user's interests as toggles, and the connected users who share one of
 * them; tapping a match opens a private chat.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CategoriesScreen(
    selectedCategories: Set<String>,
    onToggle: (String) -> Unit,
    connectedUsers: SnapshotStateList<ConnectedUser>,
    onUserSelect: (ConnectedUser) -> Unit
) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.my_interests), style = MaterialTheme.typography.titleMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Chips come only from the fixed list, so a selected value that is not in Category.all
            // gets no chip but still counts toward matches.
            Category.all.forEach { cat ->
                FilterChip(selected = cat in selectedCategories, onClick = { onToggle(cat) }, label = { Text(cat) })
            }
        }
        Text(stringResource(R.string.matches_title), style = MaterialTheme.typography.titleMedium)
        // Recomputed on each composition from the snapshot list, so users joining, leaving or
        // changing interests update the matches. Nobody matches while nothing is selected, and a
        // user with no categories never matches.
        val matches = connectedUsers.filter { user -> user.categories.any { it in selectedCategories } }
        if (matches.isEmpty()) Text(stringResource(R.string.no_matches_yet))
        matches.forEach { user ->
            Row(Modifier.fillMaxWidth().clickable { onUserSelect(user) }.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                AvatarImage(user.avatar, user.name.take(1), 40)
                Column(Modifier.padding(start = 8.dp)) {
                    Text(user.name)
                    // Only the overlap is listed, in the user's own order: categories [Music,
                    // Tech, Gaming] with Gaming and Music selected gives "Music, Gaming".
                    val shared = user.categories.filter { it in selectedCategories }.joinToString(", ")
                    Text(stringResource(R.string.matches_label, shared), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
