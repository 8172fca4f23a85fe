/*
 * Keeps a rider's progress in joined challenges in step with their trainings and decides when a
 * completion celebration is shown or withdrawn. updateChallengeProgress fans out over the joined
 * ongoing challenges, and for each one updateRiderProgress writes the training's amount into the
 * rider document. It then calls markChallengeGoalAchieved or markChallengeCompleted to switch the
 * celebration state. AppPrefs.challengeCelebrations is the shared set of challenge ids with a
 * pending celebration: the mark methods and dismissChallengeCelebration change it, and
 * loadOngoingChallenges reads it. The user document's challengeAchievements map holds a timestamp
 * per reached milestone, which loadExpiredChallenges checks. The open helpers read challenge and
 * rider documents to choose between summary, paywall and goal-setting screens.
 */
package horse.schvung.equilab.duringTraining

import android.app.Activity
import android.content.Context
import app.lannetro.AppPrefs
import app.lannetro.AppUtils
import app.lannetro.ChallengeMatch
import app.lannetro.ChallengeStatusFilter
import app.lannetro.ChallengeStore
import app.lannetro.CrashReporter
import app.lannetro.PremiumNavigator
import time.Clock as AppClock
import app.social.SocialFeedFragment.SocialTab
import com.google.android.gms.tasks.Task
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import horse.schvung.equilab.models.Challenge
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.models.enums.TabFragment
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import horse.schvung.equilab.network.segmentAnalytics.SubscriptionReason
import horse.schvung.equilab.reactActivities.ChallengeSummaryActivity
import horse.schvung.equilab.reactActivities.GoalSettingsActivity
import horse.schvung.equilab.reactActivities.PremiumActivity
import horse.schvung.equilab.tabs.TabActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import training.Training
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Only a holder for the ChallengeHelper companion; every shown member is on the companion and none
 * uses instance state.
 */
abstract class ChallengeProgressManager {
    companion object ChallengeHelper {
        /**
         * Returns expired joined challenges whose highest reached milestone is not yet recorded in
         * the cached user's challengeAchievements, so those achievements can still be handled; it
         * returns an empty list when no user data is cached.
         */
        suspend fun loadExpiredChallenges(): List<Challenge> {
            val userData = DataCache.getInstance().userData ?: return emptyList()
            val expiredChallenges = ChallengeStore.getInstance()
                .getJoinedChallenges(ChallengeStatusFilter.EXPIRED_ONLY)
                .filter { challengeMatch ->
                    challengeMatch?.isJoined == true
                }
                .map { challengeMatch -> challengeMatch.challenge }.toMutableList()

            // Returning true from filterNot drops the challenge, so a challenge with no reached
            // milestone is never returned.
            return expiredChallenges.filterNot { challenge ->
                val achievedMilestone =
                    ChallengeProgressManager.findAchievedMilestone(challenge, challenge.didStartBeforeOctober2023)
                        ?: return@filterNot true
                // For example, a milestone of 10.0 becomes the key "10", which is used to look up
                // an alternative achievement key in challenge.goals.
                val milestoneString = achievedMilestone.toInt().toString()
                (userData.challengeAchievements[challenge.id] as HashMap<String, String>?)?.let { achievements ->
                    if (achievements.keys.any { it.toDouble() >= achievedMilestone } || (challenge.goals[milestoneString] as? String)?.let {
                            achievements.keys.contains(
                                it
                            )
                        } == true) {
                        return@filterNot true
                    }
                }
                // No matching achievement was found, so the challenge stays in the result.
                return@filterNot false
            }
        }

        /**
         * Reads the pending-celebration ids first and returns early without querying the store
         * when there are none; expired challenges are included so that a celebration earned before
         * expiry can still be shown.
         */
        suspend fun loadOngoingChallenges(): List<Challenge> {
            val ongoingCelebrationsIds = AppPrefs.challengeCelebrations
            if (ongoingCelebrationsIds.isEmpty()) {
                return emptyList()
            }
            val ongoingChallenges =
                ChallengeStore.getInstance().getJoinedChallenges(ChallengeStatusFilter.ON_GOING_AND_EXPIRED).filter { challengeMatch ->
                    challengeMatch.isJoined && ongoingCelebrationsIds.contains(challengeMatch.challenge.id)
                }.map { challengeMatch -> challengeMatch.challenge }
            return ongoingChallenges
        }

        /**
         * Deletes the user's recorded achievements for every milestone the current progress no
         * longer reaches. Example: goals "5", "10", "20" with progress 8 delete "10" and "20" and
         * keep "5".
         */
        fun saveChallengeAchievements(
            challenge: Challenge,
            userId: String,
        ) {
            val goals = challenge.goals.keys.map { str -> str.toDouble() }

            val allNonAchievedGoals = goals.filter { goal -> challenge.convertedProgress < goal }

            val achievementData =
                allNonAchievedGoals.associateBy({ map -> map.toInt().toString() }, { FieldValue.delete() })

            val allAchievements = mapOf("challengeAchievements" to mapOf(challenge.id to achievementData))
            val userDocumentRef = UserData.documentRef(userId)
            // Merge semantics change only the listed nested fields, leaving other challenges'
            // achievements and other user fields as they are.
            userDocumentRef.set(allAchievements, SetOptions.merge())
        }

        /**
         * Stamps the current time on the highest reached milestone in the user document; nothing
         * is written when no milestone is reached yet.
         */
        fun saveChallengeGoalAchievement(
            challenge: Challenge,
            userId: String,
            includeDeprecatedValues: Boolean = false,
        ) {
            val achievedMilestone = findAchievedMilestone(challenge, includeDeprecatedValues) ?: return

            FirebaseFirestore.getInstance().collection("users").document(userId).set(
                mapOf("challengeAchievements" to mapOf(challenge.id to mapOf(achievedMilestone.toInt().toString() to AppClock.now()))),
                SetOptions.merge(),
            )
        }

        /**
         * Fire-and-forget: the user id comes from the session, or else from the training's owner,
         * and the method returns as soon as the background work is launched. The callers cannot
         * wait for or observe the Firestore writes.
         */
        fun updateChallengeProgress(
            training: Training,
            removing: Boolean = false,
        ) {
            SegmentAnalyticsEvent.ChallengeProgressCodePathReached.trackEvent(
                mapOf("place" to "updateChallengeProgress - 1", "training_id" to training.id),
            )

            val trainingId = training.id
            val userId = AppUtils.getCurrentUserId() ?: training.user
            // Without any user id there is no rider document to update, so the case is only
            // reported.
            if (userId == null) {
                CrashReporter.recordNonFatal(
                    Throwable("UserId was null when trying to update challenge progress"),
                    mapOf("trainingId" to trainingId),
                )
                return
            }

            val challengeStore = ChallengeStore.getInstance()
            // This scope is not tied to any lifecycle, so the updates keep running after the
            // caller has gone.
            CoroutineScope(Dispatchers.Default).launch {
                val joinedChallenges =
                    challengeStore.getJoinedChallenges(ChallengeStatusFilter.ON_GOING_ONLY)

                SegmentAnalyticsEvent.ChallengeProgressCodePathReached.trackEvent(
                    mapOf(
                        "place" to "updateChallengeProgress - 2",
                        "training_id" to training.id,
                        "joinedOnGoingChallengeIds" to joinedChallenges.map { challengeMatch -> challengeMatch.challenge.id },
                    ),
                )

                // Every joined ongoing challenge is updated concurrently. updateRiderProgress
                // returns null for skipped or failed writes instead of throwing, so one failure
                // does not cancel the others, and the nulls are dropped here.
                val updatedData = joinedChallenges.map { challengeData ->
                    async {
                        updateRiderProgress(training, challengeData, userId, removing)
                    }
                }.awaitAll().filterNotNull()
                val onGoingChallengeIds = challengeStore.getJoinedChallengeIds(ChallengeStatusFilter.ON_GOING_AND_EXPIRED)

                SegmentAnalyticsEvent.ChallengeProgressUpdated.trackEvent(
                    mapOf(
                        "joinedChallenges" to onGoingChallengeIds,
                        "onGoingChallenges" to joinedChallenges.map { challengeMatch -> challengeMatch.challenge.id },
                        "updatedData" to updatedData,
                    ),
                )
            }
        }

        /**
         * Bridges the Firestore callback to a suspend call and resumes exactly once: with a
         * Challenge built from the document data, or with null when the document is missing or the
         * read fails (the failure is reported).
         */
        private suspend fun fetchChallengeDocument(challengeId: String): Challenge? =
            suspendCoroutine { continuation ->
                FirebaseFirestore.getInstance()
                    .collection("challenges")
                    .document(challengeId)
                    .get()
                    .addOnSuccessListener { documentSnapshot ->
                        val challengeInfo = documentSnapshot.data
                        if (challengeInfo != null) {
                            val challenge = Challenge(challengeInfo)
                            continuation.resume(challenge)
                        } else {
                            continuation.resume(null)
                        }
                    }.addOnFailureListener {
                        CrashReporter.recordNonFatal(
                            Throwable("Error when getting challenge rider"),
                            mapOf("challengeId" to challengeId, "userId" to AppUtils.getCurrentUserId()),
                        )
                        continuation.resume(null)
                    }
            }

        /**
         * Needs a signed-in user; otherwise neither the preference nor Firestore is touched.
         */
        fun dismissChallengeCelebration(challengeId: String) {
            val userId = AppUtils.getCurrentUserId() ?: return
            val onGoingCelebrations = AppPrefs.challengeCelebrations
            onGoingCelebrations.remove(challengeId)
            // The changed set is assigned back so the preference setter receives the removal.
            AppPrefs.challengeCelebrations = onGoingCelebrations

            // Update the data in Firestore
            val firestore = FirebaseFirestore.getInstance()
            // Firestore update fails when the rider document does not exist; the returned task is
            // not awaited.
            firestore.collection("challenges").document(challengeId).collection("riders").document(userId).update(
                mapOf("seenCelebrationScreenAt" to Timestamp.now()),
            )
        }

        /**
         * Sets a new goal and clears seenCelebrationScreenAt and completedAt. Because
         * markChallengeGoalAchieved returns false while completedAt is set, clearing it lets the
         * new goal be celebrated again. The caller gets the pending Task, not a finished write.
         */
        suspend fun setChallengeGoal(
            challengeId: String,
            userId: String,
            goal: Double,
        ): Task<Void> =
            withContext(Dispatchers.IO) {
                FirebaseFirestore.getInstance()
                    .collection("challenges")
                    .document(challengeId)
                    .collection("riders")
                    .document(userId)
                    .update(
                        mapOf(
                            "goal" to goal,
                            "seenCelebrationScreenAt" to null,
                            "completedAt" to null,
                        ),
                    )
            }

        /**
         * Returns the current user's rider document data for the challenge, or null when signed
         * out, when the document does not exist, or when the read fails. Callers treat null as not
         * joined.
         */
        private suspend fun fetchRiderDocument(challengeId: String): Map<String, Any?>? {
            val currentUserId = AppUtils.getCurrentUserId() ?: return null
            return suspendCoroutine { continuation ->
                FirebaseFirestore.getInstance()
                    .collection("challenges")
                    .document(challengeId)
                    .collection("riders")
                    .document(currentUserId)
                    .get()
                    .addOnSuccessListener { snapshot ->
                        if (snapshot.exists()) {
                            continuation.resume(snapshot.data)
                        } else {
                            continuation.resume(null)
                        }
                    }
                    .addOnFailureListener { error ->
                        CrashReporter.recordNonFatal(
                            Throwable("Unable to determine if user has joined challenge", error),
                        )
                        continuation.resume(null)
                    }
            }
        }

        /**
         * Runs on Main because it starts activities. The social challenges tab is always opened
         * first, and the next screen is stacked on it: the summary when already joined, the
         * paywall when premium is required and missing, and goal settings otherwise.
         */
        fun openChallengeInvitation(
            activity: Activity,
            challengeId: String,
            subscriptionReason: SubscriptionReason,
        ) {
            CoroutineScope(Dispatchers.Main).launch {
                // Fetch both challenge and rider documents in parallel
                val challengeAsync =
                    async { fetchChallengeDocument(challengeId) }
                // Both reads start before either is awaited, so the wait is that of the slower
                // read.
                val riderAsync =
                    async { fetchRiderDocument(challengeId) }

                // Wait for both to complete
                val challenge = challengeAsync.await()
                val riderInfo = riderAsync.await()

                val intent =
                    TabActivity.newIntent(activity, TabFragment.SOCIAL, SocialTab.CHALLENGES)
                activity.startActivity(intent)

                // Without challenge data, only the challenges tab stays open.
                if (challenge == null) {
                    CrashReporter.recordNonFatal(
                        Throwable("Could not get challenge when handling challenge invitation"),
                        mapOf("challengeId" to challengeId),
                    )
                    return@launch
                }

                // An existing rider document means the user already joined, so the premium check
                // is skipped.
                if (riderInfo != null) {
                    // open summary
                    val summaryIntent = ChallengeSummaryActivity.createIntent(activity, challengeId)
                    activity.startActivity(summaryIntent)
                    return@launch
                }
                val requiresPremium = challenge.isPremium
                // The comparison with false makes a null isPremium count as requiring premium.
                if (requiresPremium != false && !AppUtils.hasPremium()) {
                    PremiumNavigator.launch(activity, subscriptionReason)

                    // The callback is set on a shared companion slot after the paywall is
                    // launched, so a later caller replaces it. Goal settings opens only when the
                    // callback receives true.
                    PremiumActivity.onResultCallback = { didShowPaywall ->
                        if (didShowPaywall) {
                            val goalSettingIntent =
                                GoalSettingsActivity.createIntent(
                                    activity,
                                    challengeId,
                                )
                            activity.startActivity(goalSettingIntent)
                        }
                    }
                    return@launch
                }

                // open goal setting
                val goalSettingIntent = GoalSettingsActivity.createIntent(activity, challengeId)
                activity.startActivity(goalSettingIntent)
            }
        }

        /**
         * Opens the challenges tab, then goal settings when there is no rider document, or the
         * summary when the rider has both a numeric goal and progress. In any other case only the
         * tab is opened.
         */
        fun openChallengeSummary(
            context: Context,
            challengeId: String,
        ) {
            CoroutineScope(Dispatchers.Default).launch {
                val currentUserInfo = fetchRiderDocument(challengeId)

                val intent =
                    TabActivity.newIntent(context, TabFragment.SOCIAL, SocialTab.CHALLENGES)
                context.startActivity(intent)
                if (currentUserInfo == null) {
                    val goalSettingIntent =
                        GoalSettingsActivity.createIntent(
                            context,
                            challengeId,
                        )
                    context.startActivity(goalSettingIntent)
                    return@launch
                }

                // Reading through Number accepts either integer or floating values stored in
                // Firestore.
                val goal = (currentUserInfo["goal"] as? Number)?.toDouble()
                val progress = (currentUserInfo["progress"] as? Number)?.toDouble()
                if (goal != null && progress != null) {
                    val challengeSummaryIntent =
                        ChallengeSummaryActivity.createIntent(
                            context,
                            challengeId,
                        )
                    context.startActivity(challengeSummaryIntent)
                }
            }
        }

        /**
         * True only when the firstChallengeProgress preference is set, previousProgress is
         * non-zero, and at least one joined ongoing challenge still has zero progress. Example:
         * previousProgress 3.0 and challenge progresses [0.0, 5.0] give true.
         */
        suspend fun hasOngoingChallengeProgress(previousProgress: Double): Boolean {
            if (!AppPrefs.firstChallengeProgress) {
                return false
            }
            if (previousProgress == 0.0) {
                return false
            }
            val onGoingChallenges =
                ChallengeStore.getInstance().getJoinedChallenges(ChallengeStatusFilter.ON_GOING_ONLY).filter {
                    it.isJoined
                }
            val previousProgressList = onGoingChallenges.map { it.challenge.convertedProgress }
            return previousProgressList.any { progress -> progress == 0.0 }
        }

        /**
         * Applies one training to one challenge's rider document. It returns null when the
         * challenge lacks start or end dates, when the training falls outside them, or when the
         * write fails; on success it returns a summary map used for analytics.
         */
        private suspend fun updateRiderProgress(
            training: Training,
            challengeData: ChallengeMatch,
            userId: String,
            removing: Boolean,
        ): Map<String, Any?>? {
            SegmentAnalyticsEvent.ChallengeProgressCodePathReached.trackEvent(
                mapOf("place" to "updateRiderProgress - 1", "training_id" to training.id, "challenge_id" to challengeData.challenge.id),
            )

            val isJoined = challengeData.isJoined
            val challenge = challengeData.challenge
            val startDate = challenge.startsAt?.toDate() ?: return null
            val endDate = challenge.endsAt?.toDate() ?: return null
            val trainingDate = training.date.toDate()

            // before and after are strict, so a training exactly at the start or end instant still
            // counts.
            if (trainingDate.before(startDate) || trainingDate.after(endDate)) {
                return null
            }

            SegmentAnalyticsEvent.ChallengeProgressCodePathReached.trackEvent(
                mapOf("place" to "updateRiderProgress - 2", "training_id" to training.id, "challenge_id" to challengeData.challenge.id),
            )

            val docRef = Challenge.riderDocumentRef(challenge.id, userId)

            // A challenge type not listed still gets an entry for the training, with the value
            // 0.0.
            val amountToIncrement =
                when (challenge.type) {
                    "distance" -> training.total.distance
                    "duration" -> training.total.time
                    "training_count" -> 1.0
                    else -> 0.0
                }

            val updateMap = mutableMapOf<String, Any?>()

            if (removing) {
                // The dotted path makes Firestore delete only this training's entry inside
                // countedTrainingIds.
                updateMap["countedTrainingIds.${training.id}"] = FieldValue.delete()

                if (isJoined) {
                    // The local challenge is edited before markChallengeCompleted reads it, so the
                    // completion check reflects this removal.
                    challenge.countedTrainingIds.remove(training.id)
                    // A challenge that was completed and has now dropped below its goal has its
                    // completion fields cleared in the same update.
                    if (markChallengeCompleted(challenge, userId)) {
                        updateMap["seenCelebrationScreenAt"] = null
                        updateMap["completedAt"] = null
                    }
                } else {
                    // Severe error
                    CrashReporter.recordSevereNonFatal(
                        Throwable(
                            "Could not get progress data for calculating challenge on removing training",
                        ),
                        mapOf("challengeId" to challenge.id),
                    )
                }
            } else {
                // The entry is keyed by training id, so applying the same training twice
                // overwrites its amount instead of adding it again.
                updateMap["countedTrainingIds.${training.id}"] = amountToIncrement

                if (isJoined) {
                    challenge.countedTrainingIds[training.id] = amountToIncrement
                    // completedAt is set only on the first crossing of the goal, because
                    // markChallengeGoalAchieved refuses when completedAt is already set.
                    if (markChallengeGoalAchieved(challenge, userId)) {
                        updateMap["completedAt"] = Timestamp.now()
                    }
                } else {
                    // Severe error
                    CrashReporter.recordSevereNonFatal(
                        Throwable(
                            "Could not get progress data for calculating challenge on creating training",
                        ),
                        mapOf("challengeId" to challenge.id),
                    )
                }
            }
            SegmentAnalyticsEvent.ChallengeProgressCodePathReached.trackEvent(
                mapOf("place" to "updateRiderProgress - 3", "training_id" to training.id, "challenge_id" to challengeData.challenge.id),
            )
            // Resumes once with either the summary map or null. Update fails if the rider document
            // is missing, which lands in the failure branch.
            return suspendCoroutine { continuation ->
                docRef.update(updateMap).addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        SegmentAnalyticsEvent.ChallengeProgressCodePathReached.trackEvent(
                            mapOf("place" to "updateRiderProgress - 4", "training_id" to training.id, "challenge_id" to challengeData.challenge.id),
                        )
                        continuation.resume(
                            mapOf(
                                "trainingId" to training.id,
                                "challengeType" to challenge.type,
                                "progress" to amountToIncrement,
                                "countedTrainingIds" to if (isJoined) challenge.countedTrainingIds else null,
                                "isRemoving" to removing,
                            ),
                        )
                    } else {
                        SegmentAnalyticsEvent.ChallengeProgressCodePathReached.trackEvent(
                            mapOf("place" to "updateRiderProgress - 5", "training_id" to training.id, "challenge_id" to challengeData.challenge.id),
                        )
                        CrashReporter.recordNonFatal(
                            Throwable("Failed to increase rider progress", task.exception),
                            mapOf(
                                "challengeId" to challenge.id,
                                "userId" to userId,
                                "progress" to amountToIncrement,
                            ),
                        )
                        continuation.resume(null)
                    }
                }
            }
        }

        /**
         * Both bounds are exclusive: total time must be below 64800 (18 * 3600) and distance below
         * 200000.
         */
        fun isEligibleTraining(training: Training): Boolean =
            training.total.time < 18 * 3600 &&
                training.total.distance < 200_000

        /**
         * Keeps goal keys at or below the rider's own goal, reverses their map order, and returns
         * the first one reached by progress (or by deprecated progress when allowed). With
         * ascending keys this is the highest. Example: keys 5, 10, 20, goal 10, progress 12 gives
         * [10, 5] and returns 10.0.
         */
        fun findAchievedMilestone(
            challenge: Challenge,
            includeDeprecatedValues: Boolean = false,
        ): Double? =
            challenge.goals.keys.map { it.toDouble() }
                .filter { it <= challenge.goal }
                .reversed()
                .find { goal ->
                    (challenge.convertedProgress >= goal) || (includeDeprecatedValues && challenge.getConvertedDeprecatedProgress() >= goal)
                }

        /**
         * True only on the first crossing: completedAt is still null and progress has reached the
         * goal. It then queues the celebration, records the milestone for the user and tracks the
         * finish. The caller persists completedAt; the local challenge is not changed here.
         */
        fun markChallengeGoalAchieved(
            challenge: Challenge,
            currentUserId: String,
        ): Boolean {
            if (challenge.completedAt != null) {
                // Already completed
                return false
            }
            if (challenge.convertedProgress < challenge.goal) {
                return false
            }
            val challengeId = challenge.id

            // Let`s show `Challenge completed` animation
            synchronized(this) {
                val onGoingCelebrations = AppPrefs.challengeCelebrations
                onGoingCelebrations.add(challengeId)
                AppPrefs.challengeCelebrations = onGoingCelebrations
            }

            // Update the data in global User too
            saveChallengeGoalAchievement(challenge, currentUserId)

            SegmentAnalyticsEvent.ChallengeFinished.trackEvent(
                mapOf(
                    "initial_goal_achieved" to true,
                    "goal" to challenge.goal,
                    "highest_achieved_milestone" to findAchievedMilestone(challenge),
                    "challenge_id" to challenge.id,
                    "type" to challenge.type,
                ),
            )
            return true
        }

        /**
         * The reverse of markChallengeGoalAchieved: true only when the challenge was completed and
         * progress has fallen below the goal. Example: goal 10, progress 12 falling to 9. It then
         * withdraws the pending celebration and removes milestone achievements above the new
         * progress.
         */
        fun markChallengeCompleted(
            challenge: Challenge,
            currentUserId: String,
        ): Boolean {
            if (challenge.completedAt == null) {
                return false
            }

            if (challenge.convertedProgress >= challenge.goal) {
                // Already the goal is achieved
                return false
            }

            val challengeId = challenge.id

            // Let`s hide `Challenge completed` animation
            synchronized(this) {
                val onGoingCelebrations = AppPrefs.challengeCelebrations
                onGoingCelebrations.removeIf { it == challengeId }
                AppPrefs.challengeCelebrations = onGoingCelebrations
            }

            // Remove achievements for goals above the current progress
            saveChallengeAchievements(challenge, currentUserId)

            return true
        }
    }
}
