package horse.schvung.equilab.models.enums

/**
 * Subscription offer ids that represent regular Premium pricing. Any other offer id is treated as
 * an occasional/promotional offer.
 */
val ANDROID_NON_OCCASIONAL_OFFER_IDS =
        listOf(
                "monthly-premium-free-trial",
                "6month-premium-free-trial",
                "annual-premium-free-trial",
                "resubscription-offer-annual",
                "updated-monthly-resubscription-4mo",
                "monthly-free-trial",
                "6-monthly-free-trial",
                "annual-monthly-free-trial",
                "freetrial",
                "freetrial-introprice",
        )

/**
 * The Premium base plans; id is the base plan id in Play Billing, and the first word of it names
 * the plan's promotion key in Remote Config; duration is the plan's length in months.
 */
enum class SubscriptionType(val id: String, val duration: Int) {
    MONTH_ONE("monthly-premium", 1),
    MONTH_TWELVE("annual-premium", 12)
}
