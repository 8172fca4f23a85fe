package app.lannetro

/**
 * Switches fixed for this build.
 */
object BuildFlags {
    /**
     * Subscriptions are sold as the 2023 product rather than the original one.
     */
    fun useUpdatedSubscriptionProduct(): Boolean {
        return true
    }
}
