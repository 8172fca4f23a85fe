/*
 * Sums DirectionPoint durations into right and left turn time, both overall and per moving gait,
 * and does the same separately for the optional tracks direction. Everything is computed once in
 * init and exposed as results.
 */
package direction

import com.google.firebase.crashlytics.FirebaseCrashlytics
import elrelio.Gait

/**
 * Analyzes the results of a direction analysis. The totals and totals for each gait type are
 * calculated and stored in a DirectionResults object.
 */
class TurnSummarizer(mutableList: List<DirectionAnalyzer.DirectionPoint>) {
    val results: DirectionResults

    data class DirectionResults(
            val gaitTurns: Map<Gait, TurnTime>,
            val gaitTracks: Map<Gait, TurnTime>,
            val totalTurns: TurnTime,
            val totalTracks: TurnTime
    )

    data class TurnTime(var right: Double = 0.0, var left: Double = 0.0)

    init {
        FirebaseCrashlytics.getInstance().log("TurnSummarizer init")
        val totalTurns = TurnTime()
        val gaitTurns = mutableMapOf<Gait, TurnTime>()
        val totalTracks = TurnTime()
        val gaitTracks = mutableMapOf<Gait, TurnTime>()

        // Initialize maps with gait keys to 0 value
        for (type in Gait.values().filter { it.isMoving }) {
            // Every moving gait is preloaded here, so the !! lookups below cannot miss for a point
            // that passed the isMoving filter.
            gaitTurns[type] = TurnTime()
            gaitTracks[type] = TurnTime()
        }

        /**
         * Points whose gait is not moving add nothing to any total.
         */
        for (gaitPoint in mutableList.filter(
                { gaitPoint -> gaitPoint.gait.isMoving }
        )) {
            // Left is checked first, so a direction for which both isLeft and isRight hold counts
            // only as left, and one for which neither holds adds nothing.
            if (gaitPoint.direction.isLeft()) {
                totalTurns.left += gaitPoint.duration
                gaitTurns[gaitPoint.gait]!!.left += gaitPoint.duration
            } else if (gaitPoint.direction.isRight()) {
                totalTurns.right += gaitPoint.duration
                gaitTurns[gaitPoint.gait]!!.right += gaitPoint.duration
            }

            // A null tracks value fails both checks. The points built by DirectionAnalyzer all
            // carry null, so they leave the track totals at zero.
            if(gaitPoint.tracks?.isLeft() == true) {
                totalTracks.left += gaitPoint.duration
                val time = gaitTracks[gaitPoint.gait]!!
                time.left += gaitPoint.duration
            } else if(gaitPoint.tracks?.isRight() == true) {
                totalTracks.right += gaitPoint.duration
                val time = gaitTracks[gaitPoint.gait]!!
                time.right += gaitPoint.duration
            }
        }

        results = DirectionResults(gaitTurns, gaitTracks, totalTurns, totalTracks)
    }
}
