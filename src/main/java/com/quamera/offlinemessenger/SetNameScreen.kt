package com.quamera.offlinemessenger

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** The first screen: the user's name (required) and an optional avatar. */
@Composable
fun SetNameScreen(initialName: String, initialAvatar: ByteArray?, onSave: (String, ByteArray?) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf(initialName) }
    val avatar = remember { mutableStateOf(initialAvatar) }
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { AvatarLoader(context, uri, avatar).load() }
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)
    ) {
        Text(stringResource(R.string.welcome), style = MaterialTheme.typography.headlineMedium)
        AvatarImage(avatar.value, stringResource(R.string.tap_set_avatar), 96, Modifier.clickable { pickAvatar.launch("image/*") })
        OutlinedTextField(value = name.value, onValueChange = { name.value = it }, label = { Text(stringResource(R.string.display_name)) }, singleLine = true)
        // A blank name is not accepted.
        Button(onClick = { onSave(name.value.trim(), avatar.value) }, enabled = name.value.isNotBlank()) {
            Text(stringResource(R.string.get_started))
        }
    }
}

/** A round avatar: the picture when there is one, else a grey disc with the given label. */
@Composable
fun AvatarImage(bytes: ByteArray?, label: String, sizeDp: Int, modifier: Modifier = Modifier) {
    val bitmap = remember(bytes) { bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } }
    val shape = modifier.size(sizeDp.dp).clip(CircleShape)
    if (bitmap != null) {
        Image(bitmap.asImageBitmap(), label, shape, contentScale = ContentScale.Crop)
    } else {
        Box(shape.background(Color.LightGray), contentAlignment = Alignment.Center) {
            Text(label, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall, color = Color.Black)
        }
    }
}
