/*
 * Holds one chat entry (text, media, location, SOS, poll or reactions) with read state; omitted id
 * and timestamp are generated fresh for each construction.
 */
package com.quamera.offlinemessenger

import java.util.UUID

/**
 * The generated equals compares ByteArray fields by reference, so two messages with equal bytes in
 * separate arrays are unequal.
 */
data class Message(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    val senderName: String,
    val isFromMe: Boolean,
    val imageData: ByteArray? = null,
    val audioData: ByteArray? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val fileName: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val isSOS: Boolean = false,
    val isPoll: Boolean = false,
    val pollOptions: List<String> = emptyList(),
    val pollVotes: Map<Int, Int> = mutableMapOf(), // MapPosizione -> Numero Voti
    val reactions: Map<String, Int> = mutableMapOf(), // MapEmoji -> Conteggio
    val senderAvatar: ByteArray? = null,
    val isRead: Boolean = false
)
