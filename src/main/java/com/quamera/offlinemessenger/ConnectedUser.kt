/*
 * Describes a peer by id, display name, optional avatar bytes and category tags.
 */
package com.quamera.offlinemessenger

data class ConnectedUser(
    val id: String,
    val name: String,
    val avatar: ByteArray? = null,
    val categories: Set<String> = emptySet()
)
