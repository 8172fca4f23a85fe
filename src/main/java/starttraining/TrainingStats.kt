/*
 * Computes summary figures over a list of trainings: counts, distance and time totals, durations
 * per gait and per turn direction, rating averages and counts of training types. When both a start
 * and an end are given, the constructor first keeps only the trainings strictly between them. It
 * then fills exactly one of four bucket maps (day, week, month or year), chosen from the unit
 * AppUtils reports for the range. The by-period methods read one of those maps and build a fresh
 * TrainingStats for each bucket, with no range, so the plain totals and averages are reused per
 * bucket. Without a range every bucket map stays empty, so every by-period result is an empty map.
 */
package starttraining

import app.lannetro.AppUtils
import elrelio.Gait
import horse.schvung.equilab.models.enums.GroundType
import org.joda.time.DateTime
import training.Training

/**
 * trainings is a var because init may replace it with the filtered list, and every method reads
 * that filtered list afterwards.
 */
class TrainingStats(
    private var trainings: List<Training>,
    private val start: DateTime? = null,
    private val end: DateTime? = null
) {
    /**
     * Keys are the start-of-day millis of each day in the default time zone.
     */
    private val byDay = mutableMapOf<Long, List<Training>>()
    /**
     * Each key is two local dates joined by a hyphen: the Monday of the week and the last day of
     * that bucket.
     */
    private val byWeek = mutableMapOf<String, List<Training>>()
    /**
     * Each key is the month number followed directly by the year, so month 3 of year N gives "3"
     * then N.
     */
    private val byMonth = mutableMapOf<String, List<Training>>()
    private val byYear = mutableMapOf<Int, List<Training>>()

    init {
        if (start != null && end != null) {
            // Both bounds are exclusive, so a training exactly at start or exactly at end is
            // dropped.
            trainings = trainings.filter {
                val dat = DateTime(it.date.toDate())
                dat.isAfter(start) && dat.isBefore(end)
            }
            // Any unit other than week, month or year is grouped by day
            when (AppUtils.getPeriodUnit(start, end)) {
                "week" -> {
                    val groupByWeek = mutableMapOf<String, List<Training>>()
                    // Buckets begin on Monday at midnight, the ISO first day of the week, even
                    // when start falls mid-week.
                    var current = DateTime(start).withDayOfWeek(
                        1
                    ).withTimeAtStartOfDay()
                    // This is the Sunday of the week holding end, and it keeps end's time of day.
                    val endWeek = DateTime(end).dayOfWeek().withMaximumValue()
                    while (!current.isAfter(endWeek)) {
                        // The last bucket is cut at endWeek, so no bucket runs past it.
                        val endDay = if (current.plusDays(6).isAfter(endWeek)) endWeek else current.plusDays(
                            6
                        )

                        val trainingsForWeek = trainings
                            .filter {
                                val trainingDate = DateTime(it.date.toDate())
                                trainingDate.isAfter(current) && trainingDate.isBefore(
                                    endDay.withTime(23, 59, 59, 999)
                                )
                            }
                        // A week with no trainings still gets a key with an empty list.
                        groupByWeek["${current.toLocalDate()}-${endDay.withTime(23, 59, 59, 999).toLocalDate()}"] =
                            trainingsForWeek.toList()

                        current = current.plusDays(7)
                    }
                    byWeek.clear()
                    byWeek.putAll(groupByWeek)
                }
                "month" -> {
                    // Grouping once up front lets the day walk below look up each month directly.
                    val byMonthAll = trainings
                        .groupBy {
                            val date = DateTime(it.date.toDate())
                            "${date.monthOfYear}${date.year}"
                        }
                    var current: DateTime? = start
                    // The walk moves one day at a time from start through end inclusive, so every
                    // month the range touches gets a key, with an empty list if nothing fell in
                    // it. Repeated days only rewrite the same key. Because mutableMapOf keeps
                    // insertion order, the keys come out in chronological order.
                    while (current != null && (current.isBefore(end) || current.isEqual(end))) {
                        val key = "${current.monthOfYear}${current.year}"
                        byMonth[key] = byMonthAll[key] ?: emptyList()
                        current = current.plusDays(1)
                    }
                }
                "year" -> {
                    val byYearAll = trainings
                        .groupBy {
                            val date = DateTime(it.date.toDate())
                            date.year
                        }
                    var current: DateTime? = start
                    // This follows the same inclusive day walk as the month branch. Each year the
                    // range touches gets a key, and an empty year maps to an empty list.
                    while (current != null && (current.isBefore(end) || current.isEqual(end))) {
                        val key = current.year
                        byYear[key] = byYearAll[key] ?: emptyList()
                        current = current.plusDays(1)
                    }
                }
                else -> {
                    val byDayAll = trainings
                        .groupBy { DateTime(it.date.toDate()).withTimeAtStartOfDay().millis }
                    var current: DateTime? = start
                    while (current != null && (current.isBefore(end) || current.isEqual(end))) {
                        val key = current.withTimeAtStartOfDay().millis
                        byDay[key] = byDayAll[key] ?: emptyList()
                        // After the first step the cursor sits at midnight. So a start at 15:00 is
                        // keyed by its own day, and the next key is the following midnight.
                        current = current.plusDays(1).withTimeAtStartOfDay()
                    }
                }
            }
        }
    }

    /**
     * This counts the trainings left after the range filter, not the list that was passed in.
     */
    fun count(): Int {
        return trainings.size
    }

    fun averageHorsePerformance(): Double {
        // An empty list, or one with no rated training, gives -1.0. A training with no rating is
        // skipped. The sum is divided as a Double, so ratings 3 and 4 give 7 / 2 = 3.5.
        if (trainings.isEmpty()) return -1.0
        var acc = 0
        var rated = 0
        trainings.forEach {
            it.horsePerformance?.let { p -> acc += p; rated++ }
        }
        if (rated == 0) return -1.0
        return acc.toDouble() / rated
    }

    fun averageRiderPerformance(): Double {
        // This uses the same rules as the horse average. Empty gives -1.0, a missing rating is
        // skipped, and Double division keeps the fraction, so 3 and 4 give 3.5.
        if (trainings.isEmpty()) return -1.0
        var acc = 0
        var rated = 0
        trainings.forEach {
            it.riderPerformance?.let { p -> acc += p; rated++ }
        }
        if (rated == 0) return -1.0
        return acc.toDouble() / rated
    }

    /**
     * Any filter string other than the four units falls back to the day buckets. Each bucket is
     * summed by a range-less TrainingStats.
     */
    fun distanceByPeriod(filter: String): Map<Any, Double> {
        return when (filter) {
            "day" -> byDay
            "week" -> byWeek
            "month" -> byMonth
            "year" -> byYear
            else -> byDay
        }.mapValues { TrainingStats(it.value).totalDistance() }
    }

    /**
     * The per-bucket minutes come from gaitDuration, so driving trainings are left out here too.
     */
    fun gaitDurationByPeriod(gait: Gait, filter: String): Map<Any, Float> {
        return when (filter) {
            "day" -> byDay
            "week" -> byWeek
            "month" -> byMonth
            "year" -> byYear
            else -> byDay
        }.mapValues { TrainingStats(it.value).gaitDuration(gait).toFloat() }
    }

    fun groundDuration(groundType: GroundType): Double {
        // This matches trainings by ground id, sums their total time and divides by 60, so 5400
        // gives 90.0.
        val acc = trainings.filter { it.ground == groundType.getId() }
        return acc.fold(initial = 0.0) { b, e -> b + e.total.time } / 60f
    }

    /**
     * A bucket that is empty or has no rated training maps to -1.0, which comes from
     * averageHorsePerformance.
     */
    fun averageHorsePerformanceByPeriod(filter: String): Map<Any, Double> {
        return when (filter) {
            "day" -> byDay
            "week" -> byWeek
            "month" -> byMonth
            "year" -> byYear
            else -> byDay
        }.mapValues { TrainingStats(it.value).averageHorsePerformance() }
    }

    fun totalDistance(): Double {
        // Driving trainings are included here, unlike in the per-gait sums.
        return trainings.fold(initial = 0.0) { b, e -> b + e.total.distance }
    }

    fun gaitDuration(gait: Gait): Double {
        // Driving trainings are left out of every gait sum. A gait with no branch below gives 0.0.
        val onGround = trainings.filter { !it.isDriving }
        val acc = when (gait) {
            Gait.WALK -> onGround.fold(
                initial = 0.0
            ) { b, e -> b + e.walk.time }

            Gait.TROT -> onGround.fold(
                initial = 0.0
            ) { b, e -> b + e.trot.time }

            Gait.CANTER -> onGround.fold(
                initial = 0.0
            ) { b, e -> b + e.canter.time }

            Gait.STAND -> onGround.fold(
                initial = 0.0
            ) { b, e -> b + e.stand.time }

            Gait.TOLT -> onGround.fold(
                initial = 0.0
            ) { b, e -> b + e.tolt.time }

            Gait.UNKNOWN -> onGround.fold(
                initial = 0.0
            ) { b, e -> b + e.unknown.time }

            Gait.JUMP -> onGround.fold(
                initial = 0.0
            ) { b, e -> b + e.jumps.time }

            else -> 0.0
        }
        // Dividing by 60 turns the sum into minutes-style units, so a sum of 150 gives 2.5.
        return acc / 60f
    }

    fun totalDuration(): Double {
        return trainings.fold(initial = 0.0) { b, e -> b + e.total.time } / 60f
    }

    fun totalTrailDistance(): Double {
        return trainings.fold(initial = 0.0) { b, e -> b + e.total.trailDistance }
    }

    /**
     * As with the horse ratings, an empty or unrated bucket maps to -1.0.
     */
    fun averageRiderPerformanceByPeriod(filter: String): Map<Any, Double> {
        return when (filter) {
            "day" -> byDay
            "week" -> byWeek
            "month" -> byMonth
            "year" -> byYear
            else -> byDay
        }.mapValues { TrainingStats(it.value).averageRiderPerformance() }
    }

    /**
     * A null gait sums the total turn time of all trainings, driving ones included. A named gait
     * leaves driving out, and a gait without a branch gives 0.0. The result is divided by 60.
     */
    fun leftTurnsDuration(gait: Gait?): Double {
        val acc = when (gait) {
            Gait.WALK -> trainings.filter { !it.isDriving }
                .fold(initial = 0.0) { b, e -> b + e.walk.leftTurnsDuration }

            Gait.TROT -> trainings.filter { !it.isDriving }
                .fold(initial = 0.0) { b, e -> b + e.trot.leftTurnsDuration }

            Gait.CANTER -> trainings.filter { !it.isDriving }
                .fold(initial = 0.0) { b, e -> b + e.canter.leftTurnsDuration }

            Gait.TOLT -> trainings.filter { !it.isDriving }
                .fold(initial = 0.0) { b, e -> b + e.tolt.leftTurnsDuration }

            null -> trainings.fold(initial = 0.0) { b, e -> b + e.total.leftTurnsDuration }
            else -> 0.0
        }
        return acc / 60f
    }

    /**
     * This works like leftTurnsDuration, reading the right-turn durations instead.
     */
    fun rightTurnsDuration(gait: Gait?): Double {
        val acc = when (gait) {
            Gait.WALK -> trainings.filter { !it.isDriving }
                .fold(initial = 0.0) { b, e -> b + e.walk.rightTurnsDuration }

            Gait.TROT -> trainings.filter { !it.isDriving }
                .fold(initial = 0.0) { b, e -> b + e.trot.rightTurnsDuration }

            Gait.CANTER -> trainings.filter { !it.isDriving }
                .fold(initial = 0.0) { b, e -> b + e.canter.rightTurnsDuration }

            Gait.TOLT -> trainings.filter { !it.isDriving }
                .fold(initial = 0.0) { b, e -> b + e.tolt.rightTurnsDuration }

            null -> trainings.fold(initial = 0.0) { b, e -> b + e.total.rightTurnsDuration }
            else -> 0.0
        }
        return acc / 60f
    }

    fun trainingTypeCounts(): Map<String, Int> {
        val data = mutableMapOf<String, Int>()
        // A null type map counts nothing. Map keys are distinct, so each training adds at most one
        // per type: type maps {A, B} and {A} give A=2 and B=1.
        trainings.forEach {
            (it.trainingTypes ?: hashMapOf()).keys.forEach { t ->
                val currentValue = data[t]
                data[t] = if (currentValue != null) {
                    1 + currentValue
                } else {
                    1
                }
            }
        }
        return data
    }
}
