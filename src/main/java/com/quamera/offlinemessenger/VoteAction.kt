/*
 * Casts a vote by passing the message id and the chosen option index to the vote callback.
 */
package com.quamera.offlinemessenger

internal class VoteAction(
    private val onVote: (messageId: String, optIndex: Int) -> Unit,
    private val message: Message,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        onVote(message.id, index)
    }
}
