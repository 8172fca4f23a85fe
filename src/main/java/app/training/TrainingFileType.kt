/*
 * Lists the kinds of per-training files, giving each a name suffix appended to the training id and
 * a Firebase folder. Boolean checks decide deletion, per-user sorting, Wi-Fi-only upload and
 * whether to upload at all; only Location and Motion are deletable, sorted per user and
 * Wi-Fi-only.
 */
package app.training

enum class TrainingFileType () {
    Training,
    LocationFiltered,
    Steps,
    Location,
    Motion;

    private val FILE_TRAINING_SUFFIX = ".training.csv"
    private val FILE_UPLOAD_MOTION_NAME_SUFFIX = ".motion.csv"
    private val FILE_UPLOAD_LOCATION_NAME_SUFFIX = ".rawlocations.csv"
    private val FILE_UPLOAD_LOCATION_FILTERED_NAME_SUFFIX = ".filteredlocations.csv"
    private val FILE_UPLOAD_STEP_NAME_SUFFIX = ".strides.csv"
    private val FOLDER_ML_SENSOR_FILES = "ml_sensorfiles"
    private val FOLDER_TRACKING_DATA = "tracking-data"

    /**
     * shouldBeDeleted, sortFilesPerUser, uploadRequiresWifi and getWifiUploadTypes each name the
     * same two types separately, so changing one leaves the others as they are.
     */
    fun shouldBeDeleted():Boolean{
        return (this == Location || this == Motion)
    }

    fun sortFilesPerUser():Boolean{
        return (this == Location || this == Motion)
    }

    fun uploadRequiresWifi(): Boolean {
        return ((this == Location) || (this == Motion))
    }

    /**
     * True for every type except Training.
     */
    fun fileShouldBeUploaded():Boolean{
        return (this != Training)
    }

    /**
     * For example, "abc" with Steps gives "abc.strides.csv".
     */
    fun getFileName(trainingId: String) : String{
        return trainingId + this.suffix
    }
    val suffix: String
        get() = when (this) {
            LocationFiltered -> FILE_UPLOAD_LOCATION_FILTERED_NAME_SUFFIX
            Location -> FILE_UPLOAD_LOCATION_NAME_SUFFIX
            Steps -> FILE_UPLOAD_STEP_NAME_SUFFIX
            Motion -> FILE_UPLOAD_MOTION_NAME_SUFFIX
            Training -> FILE_TRAINING_SUFFIX
        }
    val firebaseFolder: String
        get() = when (this) {
            LocationFiltered -> FOLDER_TRACKING_DATA
            Location -> FOLDER_ML_SENSOR_FILES
            Steps -> FOLDER_TRACKING_DATA
            Motion -> FOLDER_ML_SENSOR_FILES
            Training -> FOLDER_ML_SENSOR_FILES
        }

    companion object {
        fun getWifiUploadTypes(): List<TrainingFileType> {
            return listOf(Location, Motion)
        }
    }
}
