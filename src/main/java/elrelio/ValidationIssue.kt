/*
 * Lists data-quality checks on a recorded training, each with a text id that findById maps back to
 * its constant. Four properties sort issues into major or minor training and location groups.
 * These groups share no member, and many issues fall in none. idWithPrefix and fullLogName build
 * display and log keys from an issue.
 */
package elrelio

enum class ValidationIssue(val id: String) {
    FEW_LOCATION_POINTS("Validation Location: Almost no location points"),
    FEW_DETAILED_STRIDES("Almost no detailedStrides"),
    LONG_TIME_BETWEEN_LOCATION_POINTS("Long time between location points"),
    IRREGULAR_STRIDE_FREQUENCY("Irregular detailedStride frequency"),
    NEGATIVE_STEP_TIME("Negative StepTime"),
    SENSOR_STOPPED("Sensor Stopped for more than 40 seconds"),
    MOTION_STOPPED("Motion Sensor Stopped for more than 40 seconds"),
    LONG_DETAILED_STRIDES("Long detailedStrides"),
    LONG_DETAILED_STRIDES_WITH_ENDTIME("Long detailedStrides with endtime "),
    TRAINING_NO_ID("valID"),
    TRAINING_NO_DETAILED_TRAINING_ID("valDetailTrainingId"),
    TRAINING_NO_DATE("valDate"),
    TRAINING_NO_USER("valUser"),
    HORSE_PERFORMANCE("valHorsePerformance"),
    RIDER_PERFORMANCE("valRiderPerformance"),
    GPS_QUALITY("valGps_quality"),
    HORSE_ENERGY("valHorse_energy_mj"),
    RIDER_ENERGY("valRider_energy"),
    TRAINING_TYPES("valTraining_types"),
    TOTAL_LONGER_THAN_MOVING_GAITS("total longer than moving gaits"),
    TRAINING_INTERRUPTED("interrupted"),
    ACC_NORMALIZED("Acc normalized"),
    REPEATED_ACCS("Repeated accs"),
    MINOR_MOTION_DROPS("Minor motion drops"),
    MAJOR_MOTION_DROPS("Major motion drops"),
    MOSTLY_20_MS("Mostly 20 ms delay"),
    GOOGLE_PIXEL_FIX("Google pixel fix triggered"),
    POOR_GPS("Poor GPS accuracy"),
    TERRIBLE_GPS("Terrible GPS accuracy"),
    HALF_MOTION_VALUES_MISSING("Half motion values missing"),
    GAIT_EXISTS("exists"),
    BEAT("valBeat"),
    STRIDE("valStride"),
    COUNTER("valCounter"),
    DISTANCE("valDistance"),
    PACE("valPace")
    ;

    companion object {
        /**
         * Scans every constant with exact, case-sensitive comparison, so ids with a trailing space
         * must include it. A null or unmatched id gives null.
         */
        fun findById(id: String?): ValidationIssue? {
            for (issue in values()) {
                if (id == issue.id) {
                    return issue
                }
            }
            return null
        }
    }

    /**
     * Covers stride, sensor, repeated-acceleration and major motion-drop failures; none of these
     * is also minor.
     */
    val isMajorTrainingIssue: Boolean
        get() {
            return when (this) {
                FEW_DETAILED_STRIDES,
                IRREGULAR_STRIDE_FREQUENCY,
                SENSOR_STOPPED,
                MOTION_STOPPED,
                REPEATED_ACCS, 
                MAJOR_MOTION_DROPS -> true
                else -> false
            }
        }

    val isMinorTrainingIssue: Boolean
        get() {
            return when (this) {
                LONG_DETAILED_STRIDES,
                NEGATIVE_STEP_TIME,
                MINOR_MOTION_DROPS,
                ACC_NORMALIZED,
                LONG_DETAILED_STRIDES_WITH_ENDTIME,
                MOSTLY_20_MS -> true
                else -> false
            }
        }

    val isMajorLocationIssue: Boolean
        get() {
            return when (this) {
                FEW_LOCATION_POINTS,
                TERRIBLE_GPS,
                LONG_TIME_BETWEEN_LOCATION_POINTS -> true
                else -> false
            }
        }

    /**
     * Only POOR_GPS is a minor location issue; TERRIBLE_GPS counts as major.
     */
    val isMinorLocationIssue: Boolean
        get() {
            return when (this) {
                POOR_GPS -> true
                else -> false
            }
        }

    /**
     * Joins with one space, so prefix "x" with PACE gives "x valPace".
     */
    fun idWithPrefix(prefix: String): String {
        return "$prefix $id"
    }

    fun fullLogName(): String {
        // Uses the constant name, not the id: POOR_GPS gives "debug_tr_poor_gps".
        return "debug_tr_${this.name.lowercase()}"
    }
}
