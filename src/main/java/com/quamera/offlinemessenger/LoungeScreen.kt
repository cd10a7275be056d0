/*
 * Builds the public feed page: a header with the online count, an optional pinned banner, the feed
 * newest first, typing notices, an attachment toolbar and a message field, plus dialogs for polls,
 * the peer list and profile editing. The caller owns the feed, users, distances, typing names and
 * pin and passes them in as snapshot collections or values. Within this file the caller's
 * collections are changed only by updateMessage, when a vote or reaction is counted. Each send
 * path is an action object built with the managers, scope, messages and the sender's name and
 * avatar. Draft text, recording state and dialog visibility are local remembered state, lost when
 * the page leaves composition.
 */
package com.quamera.offlinemessenger

import android.graphics.BitmapFactory
import android.media.MediaRecorder
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.Poll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.android.gms.location.LocationServices
import java.io.File
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * Fixed choices of the long-press reaction menu. The chosen string becomes the key under which a
 * message's reaction count is raised.
 */
private val Emojis = listOf("👍", "❤️", "😂")

/** Page 0 of the pager: the public feed of nearby users, with every way of posting to it. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LoungeScreen(
    nearbyManager: NearbyManager,
    onlineManager: OnlineManager,
    myName: String,
    myAvatar: ByteArray?,
    myCategories: Set<String>,
    connectedUsers: SnapshotStateList<ConnectedUser>,
    messages: SnapshotStateList<Message>,
    userDistances: SnapshotStateMap<String, String>,
    typingUsers: SnapshotStateMap<String, String>,
    pinnedMessage: Pair<String, String>?,
    onPinMessage: (Pair<String, String>?) -> Unit,
    onSaveProfile: (String, ByteArray?, Set<String>) -> Unit,
    onShowMessage: (String) -> Unit
) {
    val context = LocalContext.current
    // Coroutines launched from this scope, including picker work, are cancelled once the page
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Draft of the message field. Only its emptiness, not its text, feeds the typing broadcasts.
    val messageText = remember { mutableStateOf("") }
    val showPollDialog = remember { mutableStateOf(false) }
    // The poll fields live here rather than inside the dialog, so SendPollAction is handed them
    // when the dialog is built.
    val pollQuestion = remember { mutableStateOf("") }
    val pollOption1 = remember { mutableStateOf("") }
    val pollOption2 = remember { mutableStateOf("") }
    val showNetworkMap = remember { mutableStateOf(false) }
    val showProfile = remember { mutableStateOf(false) }
    // These three holders are passed to RecordVoiceNoteClick so its taps share them, and
    // isRecording also drives the icon color.
    val isRecording = remember { mutableStateOf(false) }
    val audioFile = remember { mutableStateOf<File?>(null) }
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    // Animates between red while recording and the theme primary color, rather than switching at
    // once.
    val recordingColor = animateColorAsState(if (isRecording.value) Color.Red else MaterialTheme.colorScheme.primary, label = "recording")
    // remember keeps one location client for the life of the page instead of a new one per
    // recomposition.
    val fusedLocationClient = remember { LocationServices.getFusedLocationProviderClient(context) }
    // GetContent yields null when the picker is cancelled, and then nothing is launched. Otherwise
    // the photo work runs in the page scope.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { PhotoPickedCoroutine(context, uri, myAvatar, nearbyManager, scope, messages, onlineManager, myName)() }
    }
    val pickDocument = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { DocumentPickedCoroutine(context, uri, onShowMessage, myAvatar, nearbyManager, scope, messages, onlineManager, myName)() }
    }
    // Peers are told when the field starts holding text and when it empties again.
    LaunchedEffect(Unit) {
        // snapshotFlow emits only when the boolean changes, and drop(1) skips the value at start.
        // So "" to "h" sends true, "h" to "hi" sends nothing, "hi" to "" sends false, and nothing
        // is sent on first composition.
        snapshotFlow { messageText.value.isNotEmpty() }.drop(1).collect { nearbyManager.broadcastTyping(it) }
    }
    // The local count rises right after the broadcast, and a first vote for an option starts from
    // 0. For example, votes {0=2} plus a vote for 1 give {0=2, 1=1}. An id missing from messages
    // is only broadcast.
    val onVote: (String, Int) -> Unit = { id, option ->
        nearbyManager.broadcastPollVote(id, option)
        updateMessage(messages, id) { it.copy(pollVotes = it.pollVotes + (option to (it.pollVotes[option] ?: 0) + 1)) }
    }
    // Counted like votes but keyed by emoji. The first reaction with a new emoji adds it with
    // count 1, and a second of the same emoji makes it 2.
    val onReact: (Message, String) -> Unit = { msg, emoji ->
        nearbyManager.broadcastReaction(msg.id, emoji)
        updateMessage(messages, msg.id) { it.copy(reactions = it.reactions + (emoji to (it.reactions[emoji] ?: 0) + 1)) }
    }
    // Local pin state is set through the callback, with myName as owner, before the broadcast goes
    // out.
    val onPin: (Message) -> Unit = { msg ->
        onPinMessage(Pair(msg.id, myName))
        nearbyManager.broadcastPin(msg.id, myName)
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.app_title), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            // The count is connectedUsers.size, so it follows peers joining or leaving the
            // snapshot list.
            Text(stringResource(R.string.online_count, connectedUsers.size), style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = { showNetworkMap.value = true }) { Text(stringResource(R.string.network_map)) }
            TextButton(onClick = { showProfile.value = true }) { Text(stringResource(R.string.profile)) }
        }
        // Shown only while connectedUsers is empty.
        if (connectedUsers.isEmpty()) Text(stringResource(R.string.searching), Modifier.padding(horizontal = 8.dp))
        // The pair destructures into the pinned id or text and the name of whoever pinned it.
        pinnedMessage?.let { (id, by) ->
            Row(Modifier.fillMaxWidth().background(Color(0xFFFFF3C4)).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // A pin names a message of the feed; a pin from a private command carries its text.
                    Text(messages.find { it.id == id }?.text ?: id, color = Color.Black)
                    Text(stringResource(R.string.pinned_by, by), style = MaterialTheme.typography.bodySmall, color = Color.Black)
                }
                // Unpinning clears the local pin first, then broadcasts a pin with both id and
                // name null.
                TextButton(onClick = {
                    onPinMessage(null)
                    nearbyManager.broadcastPin(null, null)
                }) { Text(stringResource(R.string.unpin)) }
            }
        }
        // The list keeps its place by key: bring each new newest message (index 0) into view.
        val listState = rememberLazyListState()
        // Keyed on the first id, so it fires when a message is inserted at index 0 but not when a
        // vote or reaction replaces an entry that keeps its id. scrollToItem jumps without
        // animation.
        LaunchedEffect(messages.firstOrNull()?.id) { listState.scrollToItem(0) }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), listState) {
            // Keys let each bubble keep its remembered state, such as an open menu, when items
            // shift. Ids must be unique, since LazyColumn rejects duplicate keys.
            items(messages, key = { it.id }) { MessageBubble(it, onVote, onReact, onPin) }
        }
        // One notice per map value, so the values are what is shown as names.
        typingUsers.values.forEach { Text(stringResource(R.string.is_typing, it), Modifier.padding(horizontal = 8.dp), style = MaterialTheme.typography.bodySmall) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { pickPhoto.launch("image/*") }) { Icon(Icons.Default.Photo, stringResource(R.string.send_photo)) }
            IconButton(onClick = { pickDocument.launch("*/*") }) { Icon(Icons.Default.AttachFile, stringResource(R.string.send_document)) }
            // The click actions are rebuilt on every recomposition, so each tap uses the current
            // name, avatar and collections.
            IconButton(onClick = ShareLocationClick(context, fusedLocationClient, onShowMessage, myAvatar, nearbyManager, scope, messages, onlineManager, myName)) {
                Icon(Icons.Default.LocationOn, stringResource(R.string.share_location))
            }
            IconButton(onClick = RecordVoiceNoteClick(context, onShowMessage, isRecording, audioFile, recorder, myAvatar, nearbyManager, scope, messages, onlineManager, myName)) {
                RecordingIcon(isRecording, recordingColor)
            }
            IconButton(onClick = { showPollDialog.value = true }) { Icon(Icons.Default.Poll, stringResource(R.string.create_poll)) }
            Button(
                onClick = SendHelpClick(myAvatar, nearbyManager, scope, messages, onlineManager, myName),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC62828), contentColor = Color.White)
            ) { Text(stringResource(R.string.sos_btn)) }
        }
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The updater is remembered along with the state it writes, so the field keeps one
            // change callback across recompositions.
            OutlinedTextField(messageText.value, remember { MessageTextUpdater(messageText) }, Modifier.weight(1f), placeholder = { Text(stringResource(R.string.message_hint)) })
            // SendMessageAction receives the messageText holder itself, so it reads the draft at
            // the time of the tap.
            IconButton(onClick = SendMessageAction(myAvatar, nearbyManager, scope, messages, messageText, onlineManager, myName)) {
                Icon(Icons.AutoMirrored.Filled.Send, stringResource(R.string.message_hint))
            }
        }
    }

    if (showPollDialog.value) {
        // One hide action serves both an outside tap and Cancel. After Cancel the three fields
        // keep their text, since the hide action is given only showPollDialog.
        val hide = HidePollDialogAction(showPollDialog)
        AlertDialog(
            onDismissRequest = hide,
            title = { Text(stringResource(R.string.create_poll)) },
            text = {
                Column {
                    // Each state holder is paired with its label resource, so the three fields
                    // share one loop.
                    listOf(pollQuestion to R.string.question_label, pollOption1 to R.string.option_1, pollOption2 to R.string.option_2).forEach { (field, label) ->
                        OutlinedTextField(field.value, { field.value = it }, label = { Text(stringResource(label)) })
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = SendPollAction(myAvatar, nearbyManager, scope, messages, pollQuestion, pollOption1, pollOption2, onlineManager, myName, showPollDialog)) {
                    Text(stringResource(R.string.post_poll))
                }
            },
            dismissButton = { TextButton(onClick = hide) { Text(stringResource(R.string.cancel)) } }
        )
    }
    if (showNetworkMap.value) {
        val hide = HideNetworkMapAction(showNetworkMap)
        AlertDialog(
            onDismissRequest = hide,
            title = { Text(stringResource(R.string.network_map_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Shown only while no user is connected.
                    if (connectedUsers.isEmpty()) Text(stringResource(R.string.no_nodes_connected))
                    connectedUsers.forEach { user ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            AvatarImage(user.avatar, user.name.take(1), 32)
                            Text(user.name, Modifier.weight(1f).padding(horizontal = 8.dp))
                            // Distances are looked up by user id and shown as stored text. A user
                            // without an entry shows the unknown label.
                            Text(userDistances[user.id] ?: stringResource(R.string.user_unknown))
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = hide) { Text(stringResource(R.string.close)) } }
        )
    }
    if (showProfile.value) {
        // The dialog closes itself by writing false to showProfile.
        ProfileDialog(myName, myAvatar, myCategories, onSaveProfile, showProfile)
    }
}

/**
 * Replaces the element at its index with the changed copy rather than mutating it, so the snapshot
 * list records a write and bubbles recompose. Only the first entry with the id changes, and an
 * unknown id is ignored.
 */
private fun updateMessage(messages: SnapshotStateList<Message>, id: String, change: (Message) -> Message) {
    val index = messages.indexOfFirst { it.id == id }
    if (index != -1) messages[index] = change(messages[index])
}

/**
 * Draws one message with its sender, its content by kind, its reactions and, for own messages, the
 * ticks. A long press opens a menu to react or pin, and the choice goes back through onReact or
 * onPin.
 */
@Composable
private fun MessageBubble(message: Message, onVote: (String, Int) -> Unit, onReact: (Message, String) -> Unit, onPin: (Message) -> Unit) {
    val context = LocalContext.current
    val showMenu = remember { mutableStateOf(false) }
    // SOS is checked first, so one's own SOS message still gets the SOS color.
    val background = when {
        message.isSOS -> Color(0xFFC62828)
        message.isFromMe -> Color(0xFFDCF8C6)
        else -> Color(0xFFEEEEEE)
    }
    val textColor = if (message.isSOS) Color.White else Color.Black
    // Own messages sit at the end without an avatar; other messages start with the sender's avatar
    // and initial.
    Row(Modifier.fillMaxWidth().padding(4.dp), horizontalArrangement = if (message.isFromMe) Arrangement.End else Arrangement.Start) {
        if (!message.isFromMe) AvatarImage(message.senderAvatar, message.senderName.take(1), 32)
        Box {
            Column(
                Modifier.padding(horizontal = 4.dp).background(background, RoundedCornerShape(8.dp))
                    .pointerInput(message.id) { detectTapGestures(onLongPress = LongPressShowMenuAction(showMenu)) }
                    .padding(8.dp)
            ) {
                Text(if (message.isFromMe) stringResource(R.string.me_label) else message.senderName, style = MaterialTheme.typography.labelSmall, color = textColor)
                if (message.isSOS) Text(stringResource(R.string.sos_emergency), fontWeight = FontWeight.Bold, color = textColor)
                val data = message.imageData
                val audio = message.audioData
                // Branches are tried in order and only one is drawn: imageData with a fileName is
                // a file, imageData without one is an image, then audio, location, poll and plain
                // text.
                when {
                    message.fileName != null && data != null -> {
                        Text(message.text, color = textColor)
                        TextButton(onClick = SaveFileAction(context, message, data)) { Text(stringResource(R.string.download_file)) }
                    }
                    data != null -> {
                        // Decoding is remembered per byte array, so it does not repeat on each
                        // recomposition. decodeByteArray returns null for bytes that are not an
                        // image, which leaves only the save button.
                        val bitmap = remember(data) { BitmapFactory.decodeByteArray(data, 0, data.size) }
                        if (bitmap != null) Image(bitmap.asImageBitmap(), stringResource(R.string.send_photo), Modifier.size(160.dp))
                        TextButton(onClick = SaveImageAction(context, message, data)) { Text(stringResource(R.string.save_to_gallery)) }
                    }
                    audio != null -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.voice_note_label), color = textColor)
                        TextButton(onClick = PlayVoiceAction(context, audio)) { Text(stringResource(R.string.play_audio)) }
                    }
                    message.latitude != null && message.longitude != null -> {
                        Text(message.text, color = textColor)
                        Text(stringResource(R.string.gps_coords, message.latitude, message.longitude), style = MaterialTheme.typography.bodySmall, color = textColor)
                        TextButton(onClick = OpenLocationAction(message, context)) { Text(stringResource(R.string.view_on_maps)) }
                    }
                    message.isPoll -> {
                        Text(message.text, fontWeight = FontWeight.Bold, color = textColor)
                        // Votes are looked up by option index, so an option nobody chose shows as,
                        // for example, "Yes (0)".
                        message.pollOptions.forEachIndexed { index, option ->
                            OutlinedButton(onClick = VoteAction(onVote, message, index)) { Text("$option (${message.pollVotes[index] ?: 0})") }
                        }
                    }
                    else -> Text(message.text, color = textColor)
                }
                if (message.reactions.isNotEmpty()) {
                    // Each entry shows emoji then count, with two spaces between entries.
                    Text(message.reactions.entries.joinToString("  ") { "${it.key} ${it.value}" }, color = textColor)
                }
                // One tick when sent, two once a peer's read receipt arrives.
                if (message.isFromMe) Text(if (message.isRead) "✓✓" else "✓", style = MaterialTheme.typography.labelSmall, color = textColor)
            }
            // The menu anchors to the Box around the bubble, and each choice closes it before
            // being passed on.
            DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
                Text(stringResource(R.string.react), Modifier.padding(horizontal = 12.dp), style = MaterialTheme.typography.labelSmall)
                Emojis.forEach { emoji ->
                    DropdownMenuItem(text = { Text(emoji) }, onClick = {
                        showMenu.value = false
                        onReact(message, emoji)
                    })
                }
                DropdownMenuItem(text = { Text(stringResource(R.string.pin_message)) }, onClick = {
                    showMenu.value = false
                    onPin(message)
                })
            }
        }
    }
}

/**
 * Edits copies of the name, avatar and interests, so Cancel or an outside tap discards them. Save
 * needs a non-blank name and hands onSave the trimmed name, the newly picked avatar or null, and
 * the chosen set.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ProfileDialog(
    myName: String,
    myAvatar: ByteArray?,
    myCategories: Set<String>,
    onSave: (String, ByteArray?, Set<String>) -> Unit,
    showProfile: MutableState<Boolean>
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember reads myName only when the dialog enters composition, so edits start from the name
    // current at that moment.
    val name = remember { mutableStateOf(myName) }
    // Stays null unless a new avatar is picked, which keeps the saved one.
    val newAvatar = remember { mutableStateOf<ByteArray?>(null) }
    val categories = remember { mutableStateOf(myCategories) }
    // AvatarLoader is given newAvatar and runs in the dialog's scope, which is cancelled if the
    // dialog closes first.
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { AvatarLoader(context, uri, newAvatar).load() }
    }
    AlertDialog(
        onDismissRequest = { showProfile.value = false },
        title = { Text(stringResource(R.string.profile_settings)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Shows the picked avatar when there is one, else the saved avatar.
                AvatarImage(newAvatar.value ?: myAvatar, stringResource(R.string.tap_set_avatar), 72, Modifier.clickable { pickAvatar.launch("image/*") })
                OutlinedTextField(name.value, { name.value = it }, label = { Text(stringResource(R.string.display_name)) }, singleLine = true)
                Text(stringResource(R.string.my_interests))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each tap builds a new set instead of changing one, so the state sees a new
                    // value. {Music} tapping Tech gives {Music, Tech}, and tapping Music then
                    // gives {Tech}.
                    Category.all.forEach { cat ->
                        FilterChip(selected = cat in categories.value, onClick = {
                            categories.value = if (cat in categories.value) categories.value - cat else categories.value + cat
                        }, label = { Text(cat) })
                    }
                }
            }
        },
        confirmButton = {
            TextButton(enabled = name.value.isNotBlank(), onClick = {
                showProfile.value = false
                onSave(name.value.trim(), newAvatar.value, categories.value)
            }) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onClick = { showProfile.value = false }) { Text(stringResource(R.string.cancel)) } }
    )
}
