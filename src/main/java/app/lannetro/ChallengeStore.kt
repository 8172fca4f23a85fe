/*
 * Keeps one lazily created store that reads the signed-in user's joined challenges and their
 * per-rider progress. Challenge metadata comes from the joined challenges held in DataCache's user
 * data and is filtered by its start and end times. For each challenge that is kept, the rider
 * document is read from Firestore (cache first, then server) and copied onto a Challenge.
 * Construction registers snapshot listeners on the rider documents of ongoing challenges, and
 * refreshListeners replaces them. Analytics events along the way record which steps were reached.
 */
package app.lannetro

import app.lannetro.AppUtils as UserSession
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Source
import horse.schvung.equilab.models.Challenge
import horse.schvung.equilab.models.ChallengeMetadata
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class ChallengeStore private constructor() {
    /**
     * Registrations are kept so that refreshListeners can remove them before adding new ones;
     * otherwise old listeners would stay attached.
     */
    private val listeners = ArrayList<ListenerRegistration>()

    companion object {
        private var instance: ChallengeStore? = null

        fun getInstance(): ChallengeStore {
            // The first call constructs the store, and its init block registers listeners; later
            // calls return that same object.
            return instance ?: ChallengeStore().also { instance = it }
        }

        private fun onListenerError(
            snapshot: DocumentSnapshot?,
            error: FirebaseFirestoreException?
        ) {
            // Snapshot events are not acted on
        }
    }

    /**
     * Always returns a ChallengeMatch. When no rider document could be read,
     * foundMatchingRiderDocument is false and the challenge keeps only what its metadata
     * constructor set.
     */
    suspend fun getJoinedChallenge(
        challengeMetadata: ChallengeMetadata,
        userId: String
    ): ChallengeMatch {
        SegmentAnalyticsEvent.ChallengeProgressCodePathReached.trackEvent(
            mapOf("place" to "getJoinedChallenge - 1")
        )

        val challengeId = challengeMetadata.id

        val challenge = Challenge(challengeMetadata)

        // Any exception from the cache read, for example when the document is not cached, falls
        // through to a server read; the snapshot is null only when both reads throw.
        val riderDocSnapshot = try {
            Challenge.riderDocumentRef(challengeId, userId)
                .get(Source.CACHE)
                .await()
        } catch (ex: Exception) {
            CrashReporter.recordError(
                Throwable("Could not get rider document from Source.CACHE in getJoinedOnGoingChallenges"),
                mapOf("challengeId" to challengeId)
            )

            try {
                Challenge.riderDocumentRef(challengeId, userId)
                    .get(Source.SERVER)
                    .await()
            } catch (ex: Exception) {
                CrashReporter.recordError(
                    Throwable("Could not get rider document from Source.SERVER in getJoinedOnGoingChallenges"),
                    mapOf("challengeId" to challengeId)
                )

                null
            }
        }

        SegmentAnalyticsEvent.ChallengeProgressCodePathReached.trackEvent(
            mapOf("place" to "getJoinedChallenge - 2")
        )

        // Missing fields get defaults: goal and progress become 0.0, the timestamps stay null, and
        // countedTrainingIds becomes an empty map when absent or not a map.
        riderDocSnapshot?.also {
            challenge.apply {
                this.countedTrainingIds = it.get("countedTrainingIds") as? MutableMap<String, Double> ?: mutableMapOf()
                this.goal = it.getDouble("goal") ?: 0.0
                this.completedAt = it.getTimestamp("completedAt")
                this.seenCelebrationScreenAt = it.getTimestamp("seenCelebrationScreenAt")

                this.DEPRECATED_progress = it.getDouble("progress") ?: 0.0
            }
        }

        return ChallengeMatch(
            foundMatchingRiderDocument = riderDocSnapshot != null,
            challenge
        )
    }

    /**
     * Ids come back in the same order as the filtered metadata.
     */
    fun getJoinedChallengeIds(option: ChallengeStatusFilter): List<String> {
        return getJoinedChallengeMetadata(option).map { it.id }
    }

    /**
     * Returns an empty list when there is no user data or no joined challenges; only the entry
     * values (the metadata) are returned.
     */
    fun getJoinedChallengeMetadata(option: ChallengeStatusFilter): List<ChallengeMetadata> {
        SegmentAnalyticsEvent.ChallengeProgressCodePathReached.trackEvent(
            mapOf("place" to "getJoinedChallengeMetadata - 1")
        )

        return DataCache.getInstance().userData?.joinedChallenges?.mapNotNull {
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            // The trailing 'Z' marks the timestamps as UTC
            format.timeZone = TimeZone.getTimeZone("UTC")

            val startsAt = format.parse(it.value.startsAt)
                ?: return@mapNotNull null

            val endsAt = format.parse(it.value.endsAt)
                ?: return@mapNotNull null

            val now = Date()

            SegmentAnalyticsEvent.ChallengeProgressCodePathReached.trackEvent(
                mapOf(
                    "place" to "getJoinedChallengeMetadata - 2",
                    "option" to option.name,
                    "startsAt" to startsAt,
                    "endsAt" to endsAt,
                    "now" to now,
                )
            )

            // A challenge is ongoing while now lies inside its window, ends included, and expired
            // only once now is strictly after the end; so when now equals endsAt it is still
            // ongoing, and no challenge is in both sets. The combined option needs now strictly
            // after startsAt.
            when (option) {
                ChallengeStatusFilter.ON_GOING_ONLY -> {
                    if (now >=startsAt && now <= endsAt) {
                        it.value
                    } else {
                        null
                    }
                }

                ChallengeStatusFilter.EXPIRED_ONLY -> {
                    if (now.after(endsAt)) {
                        it.value
                    } else {
                        null
                    }
                }

                ChallengeStatusFilter.ON_GOING_AND_EXPIRED -> {
                    if (now.after(startsAt)) {
                        it.value
                    } else {
                        null
                    }
                }
            }
        } ?: listOf()
    }

    /**
     * Returns an empty list when no user is signed in. The results keep the metadata order because
     * awaitAll returns results in the order of its deferreds.
     */
    suspend fun getJoinedChallenges(
        option: ChallengeStatusFilter
    ): List<ChallengeMatch> {
        SegmentAnalyticsEvent.ChallengeProgressCodePathReached.trackEvent(
            mapOf("place" to "getJoinedChallenges - 1")
        )

        val userId = UserSession.getCurrentUserId() ?: return listOf()

        SegmentAnalyticsEvent.ChallengeProgressCodePathReached.trackEvent(
            mapOf("place" to "getJoinedChallenges - 2")
        )

        val joinedChallengeMetadata = getJoinedChallengeMetadata(option)

        val joinedChallengeIdsFromMetadata = joinedChallengeMetadata.map { it.id }

        SegmentAnalyticsEvent.ChallengeProgressCodePathReached.trackEvent(
            mapOf(
                "place" to "getJoinedChallenges - 3",
                "joinedChallengeIdsFromMetadata" to joinedChallengeIdsFromMetadata,
            )
        )

        // Suspends the caller until a coroutine on the Default dispatcher has fetched every
        // challenge and resumed with the list.
        return suspendCoroutine { continuation ->
            CoroutineScope(Dispatchers.Default).launch {
                SegmentAnalyticsEvent.ChallengeProgressCodePathReached.trackEvent(
                    mapOf("place" to "getJoinedChallenges - 4")
                )

                // Each challenge's rider document is fetched in its own async block, so the reads
                // run concurrently.
                val joinedChallenges = joinedChallengeMetadata.map {
                    async {
                        getJoinedChallenge(it, userId)
                    }
                }.awaitAll()

                SegmentAnalyticsEvent.ChallengeProgressCodePathReached.trackEvent(
                    mapOf(
                        "place" to "getJoinedChallenges - 5"
                    )
                )

                continuation.resume(joinedChallenges)
            }
        }
    }

    /**
     * True when any ongoing challenge has no completedAt; false when there are no ongoing
     * challenges. Each challenge's metadata is looked up again by id, and the challenges are
     * fetched one after another.
     */
    suspend fun hasIncompleteChallenges(
        userId: String
    ): Boolean {
        val challenges = getJoinedChallengeIds(ChallengeStatusFilter.ON_GOING_ONLY).map { id ->
            getJoinedChallenge(
                DataCache.getInstance().userData?.joinedChallenges?.get(id)!!,
                userId
            ).challenge
        }

        return challenges.any { it.completedAt == null }
    }

    /**
     * Only challenges that are ongoing at call time get a listener, so a challenge that starts
     * later is covered only after another call. When no user is signed in, old listeners are still
     * removed and an error is recorded.
     */
    fun refreshListeners() {
        listeners.forEach {
            it.remove()
        }
        listeners.clear()

        val userId = UserSession.getCurrentUserId()

        if (userId != null) {
            getJoinedChallengeIds(ChallengeStatusFilter.ON_GOING_ONLY).forEach { id ->
                val listener = Challenge.riderDocumentRef(id, userId)
                    .addSnapshotListener { snapshot, error ->
                        onListenerError(snapshot, error)
                    }

                listeners.add(listener)
            }
        } else {
            CrashReporter.recordError(
                Throwable("User id is null in ChallengeStore#refreshListeners")
            )
        }
    }

    /**
     * Runs once, when getInstance first constructs the store.
     */
    init {
        refreshListeners()
    }
}
