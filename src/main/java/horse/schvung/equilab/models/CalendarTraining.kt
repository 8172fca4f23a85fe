/*
 * Per-gait statistics plus a total, ground, performance ratings and training-type flags for one
 * calendar session.
 */
package horse.schvung.equilab.models

import training.GaitData as GaitStats

data class CalendarTraining(
    var total : GaitStats = GaitStats(),
    var walk : GaitStats = GaitStats(),
    var trot : GaitStats = GaitStats(),
    var canter : GaitStats = GaitStats(),
    var tolt : GaitStats = GaitStats(),
    val ground: String? = "",
    var horsePerformance : Int? = null,
    var riderPerformance : Int? = null,
    var trainingTypes : HashMap<String, Boolean>? = HashMap()
)
