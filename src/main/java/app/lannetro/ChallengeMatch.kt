package app.lannetro

import horse.schvung.equilab.models.Challenge

/**
 * A challenge from the user's joined list, and whether the user's rider document for it was
 * found.
 */
data class ChallengeMatch(
    val foundMatchingRiderDocument: Boolean,
    val challenge: Challenge
) {
    /**
     * The user has joined only when the rider document exists.
     */
    val isJoined: Boolean
        get() = foundMatchingRiderDocument
}
