package app.lannetro

/**
 * Which of the joined challenges ChallengeStore returns, by whether they have expired.
 */
enum class ChallengeStatusFilter {
    ON_GOING_ONLY,
    EXPIRED_ONLY,
    ON_GOING_AND_EXPIRED
}
