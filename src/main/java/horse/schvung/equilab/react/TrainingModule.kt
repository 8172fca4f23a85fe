/*
 * Serves React Native requests for training, horse and owner data, answering each through a bridge
 * Promise with a native map, array or JSON string. Most training calls start with loadTraining,
 * which fetches the training by id on a background coroutine and hands it to a callback.
 * Repository loads of locations and strides follow, and the results are trimmed or converted into
 * bridge maps. Each call opens its own unscoped coroutine, so nothing is cancelled when the caller
 * goes away. Besides answering the caller, buildTrainingSummary replaces the App data source and
 * getStrides writes transition counts to Firestore.
 */
package horse.schvung.equilab.react

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.google.firebase.firestore.FirebaseFirestore
import horse.schvung.equilab.models.Horse
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.DataCache
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.lannetro.TrainingRepository as LocalTrainingStore
import app.lannetro.TrainingMapper
import app.lannetro.TrainingSync2
import app.lannetro.TrainingTrimmer
import location.stride.LocationCustom
import training.GaitTransitionCounter
import training.Training
import training.TrainingPoint
import training.TrainingSession
import training.map.TrainingRepository
import horse.schvung.equilab.ReactCommunicator

class TrainingModule {
    /**
     * encodeDefaults = true makes getTrainingDetails' JSON include properties that still hold
     * their default values.
     */
    private val json = Json { encodeDefaults = true }
    /**
     * fetchTrainingDetails and getExistingLocationFile share this repository, while
     * buildTrainingSummary creates its own.
     */
    private var locationRepository: TrainingRepository = TrainingRepository();

    /**
     * Runs synchronously on the calling thread. A training whose map cannot be converted is
     * reported as non-fatal and skipped, so the array can be shorter than the store. An empty
     * store resolves an empty array.
     */
    fun getUnsyncedTrainings(promise: Promise) {
        val unsyncedTrainings = Arguments.createArray();
        val trainingMapper = TrainingMapper();
        val trainings = LocalTrainingStore().getAllTrainings();
        trainings.forEach {
            val trainingMap = trainingMapper.toMap(it);
            try {
                unsyncedTrainings.pushMap(Arguments.makeNativeMap(trainingMap))
            } catch (e: Exception) {
                CrashReporter.recordNonFatal(Throwable("Failed to convert unsynced training to calendar item"), mapOf("userId" to AppUtils.getCurrentUserId(), "training" to trainingMap))
            }
        }

        promise.resolve(unsyncedTrainings)
    }

    /**
     * A null promise still builds the summary, including the data source side effect, but nothing
     * is returned.
     */
    fun getTrainingSummary(trainingId: String, promise: Promise?) {
        CoroutineScope(Dispatchers.Default).launch {
            val trainingSummary = buildTrainingSummary(trainingId)
            promise?.resolve(trainingSummary)
        }
    }

    /**
     * Wraps the callback-based loadTraining in a suspend call. The map is prefilled with the id
     * and empty arrays, so each early exit (no training, no gait-adjusted locations) still resumes
     * a map of the same shape. Each path resumes the continuation exactly once.
     */
    private suspend fun buildTrainingSummary(trainingId: String): WritableMap =
        suspendCoroutine { continuation ->
            val repository = TrainingRepository()
            val trainingSummary = Arguments.createMap();
            trainingSummary.putString("trainingId", trainingId)
            trainingSummary.putArray("locations", Arguments.makeNativeArray(emptyList<Any>()))
            trainingSummary.putArray("strides", Arguments.makeNativeArray(emptyList<Any>()))
            loadTraining(trainingId) { training ->
                if (training == null) {
                    continuation.resume(trainingSummary)
                    return@loadTraining
                }

                // All three loads start concurrently. Locations are awaited first so an empty
                // result can resume before the other two are awaited.
                CoroutineScope(Dispatchers.Default).launch {
                    val locationsDeferred =
                        async { repository.loadGaitAdjustedLocations(training) }
                    val latLongDeferred =
                        async { repository.loadLocations(training) }
                    val trainingPointsDeferred = async {
                        repository.loadGaitAdjustedStrides(
                            training
                        )
                    }

                    val locations = locationsDeferred.await()
                    if (locations.isNullOrEmpty()) {
                        continuation.resume(trainingSummary)
                        return@launch
                    }

                    val trainingPoints = trainingPointsDeferred.await()
                    val latLongs = latLongDeferred.await()

                    var responseLocations =  emptyList<LocationCustom>()
                    val trainingSession = TrainingSession()
                    trainingSession.id = training.id
                    // Example: with trimmedSecondsStart 10, trimmedSecondsEnd 5 and
                    // originalTotalTime() 100, only samples with 10 < t < 95 are kept, so samples
                    // at exactly 10 or 95 are dropped.
                    if (training.trimmedSecondsStart > 0 || training.trimmedSecondsEnd > 0) {
                        // Keep only samples strictly inside the trimmed time window
                        val endTimestamp =
                            training.originalTotalTime() - training.trimmedSecondsEnd
                        val startTimestamp = training.trimmedSecondsStart
                        trainingSession.latlong = ArrayList(latLongs.orEmpty().filter {
                            it.timestamp > startTimestamp && it.timestamp < endTimestamp
                        })
                        responseLocations = locations.filter {
                            it.time > startTimestamp && it.time < endTimestamp
                        }
                        trainingSession.training_points = ArrayList(trainingPoints.orEmpty().filter {
                            it.timestamp > startTimestamp && it.timestamp < endTimestamp
                        })
                    } else {
                        responseLocations = locations
                        trainingSession.latlong = ArrayList(latLongs.orEmpty())
                        trainingSession.training_points = ArrayList(trainingPoints.orEmpty())
                    }
                    // Runs whenever locations are non-empty, before the response maps are built,
                    // so getTrainingSummary changes shared App state as well as returning data.
                    App.getInstance()

                        .setDataSource(trainingSession);

                    val locationMaps = AppUtils.toLocationMaps(responseLocations, null)

                    // Strides come from the unfiltered trainingPoints, so with trimming they can
                    // span more time than the returned locations.
                    val strideMaps = trainingPoints?.map { point ->
                        AppUtils.strideToMap(point)
                    } ?: emptyList()

                    trainingSummary.putArray("locations", Arguments.makeNativeArray(locationMaps))
                    trainingSummary.putArray("strides", Arguments.makeNativeArray(strideMaps))
                    continuation.resume(trainingSummary)
                }
            }
        }

    fun fetchTrainingDetails(
        trainingId: String,
        onDetails: (List<TrainingPoint>?) -> Unit
    ) {
        // When the training is missing, onDetails is never called. The rejection goes to
        // ReactCommunicator.pendingSelectPromise instead of any caller's promise.
        loadTraining(trainingId) { training ->
            if (training == null) {
                ReactCommunicator.pendingSelectPromise?.reject(Throwable("Training not found"))
                return@loadTraining
            }

            CoroutineScope(Dispatchers.Default).launch {
                // Awaiting right after async makes this a sequential load on the same dispatcher.
                val points = CoroutineScope(Dispatchers.Default).async {
                    locationRepository.loadGaitAdjustedStrides(training)
                }.await()

                // Null and empty results both reach onDetails as null, so callers handle one "no
                // data" case.
                if (points.isNullOrEmpty()) {
                    onDetails(null)
                } else {
                    onDetails(points)
                }
            }
        }
    }

    /**
     * Resolves with a JSON string of the whole training, not a bridge map.
     */
    fun getTrainingDetails(trainingId: String, promise: Promise?) {
        loadTraining(trainingId) { training ->
            if (training != null) {
                promise?.resolve(json.encodeToString(Training.serializer(), training))
            } else {
                promise?.reject(Throwable("Training not found"))
            }
        }
    }

    /**
     * Every training lookup in this module goes through here with a fresh fetch and no caching.
     * The callback runs on a Default-dispatcher thread and receives null when the fetch yields
     * nothing.
     */
    fun loadTraining(
        trainingId: String,
        onGetTrainingDone: (Training?) -> Unit
    ) {
        CoroutineScope(Dispatchers.Default).launch {
            val trainingRemote = TrainingSync2().fetchTrainingById(trainingId)

            onGetTrainingDone(trainingRemote)
        }
    }

    fun getHorse(horseId: String, promise: Promise?) {
        CoroutineScope(Dispatchers.IO).launch {
            val horseMap = fetchHorse(horseId)
            promise?.resolve(horseMap)
        }
    }

    /**
     * Never fails. A missing document or a failed read both resume with the empty map, and a
     * failure is also reported as non-fatal. A null picture becomes "".
     */
    private suspend fun fetchHorse(horseId: String): WritableMap =
        suspendCoroutine { continuation ->
            val horseMap = Arguments.createMap()
            AppUtils.getFirestore()
                .document("horses/$horseId").get()
                .addOnSuccessListener {
                    val horseData = it.toObject(Horse::class.java);
                    if (horseData != null) {
                        horseMap.putString("id", horseData.id)
                        horseMap.putString("picture", horseData.picture ?: "")
                        horseMap.putString("name", horseData.name)
                        horseMap.putString("category", horseData.category)
                    }
                    continuation.resume(horseMap)
                }
                .addOnFailureListener { e ->
                    CrashReporter.recordNonFatal(Throwable("Could not fetch horse", e))
                    continuation.resume(horseMap)
                }
        }

    fun getExistingLocationFile(trainingId: String, promise: Promise?) {
        loadTraining(trainingId) { training ->

            if (training == null) {
                promise?.reject(Throwable("Training not found"))
                return@loadTraining
            }

            CoroutineScope(Dispatchers.Default).launch {
                val locations = CoroutineScope(Dispatchers.Default).async {
                    locationRepository.loadGaitAdjustedLocations(training)
                }.await()

                if (locations.isNullOrEmpty()) {
                    promise?.reject("", "There was no existing location file")
                    return@launch
                }

                var strides: List<TrainingPoint>? = null
                // Only the first location's gait is checked. When it is present, strides stay null
                // and are not loaded.
                if (locations.first().gait == null) {
                    strides = CoroutineScope(Dispatchers.Default).async {
                        locationRepository.loadGaitAdjustedStrides(training)
                    }.await()
                }

                // strides is null here unless the first location lacked a gait.
                val locationMaps = AppUtils.toLocationMaps(locations, strides)
                promise?.resolve(Arguments.makeNativeArray(locationMaps))
            }
        }
    }

    fun getOwnerSummary(ownerId: String, promise: Promise?) {
        CoroutineScope(Dispatchers.IO).launch {
            val userSummary = buildUserSummary(ownerId)
            promise?.resolve(userSummary)
        }
    }

    /**
     * The signed-in user is answered from DataCache without a network call; anyone else goes
     * through fetchPublicUser. An unknown public user yields an empty map.
     */
    private suspend fun buildUserSummary(userId: String): WritableMap {
        val dataCache = DataCache.getInstance()
        val userData = dataCache.getUserData()
        if (userData != null && userId == userData.id) {
            val userMap = Arguments.createMap()
            userMap.putString("id", userData.id)
            userMap.putString("picture", userData.picture ?: "")
            userMap.putString(
                "name",
                "${userData.firstName ?: ""} ${userData.lastName ?: ""}".trim()
            )
            // This branch reads premium from AppUtils under "hasPremium"; the public-user branch
            // reads it from the fetched user under "has_premium".
            userMap.putBoolean("hasPremium", AppUtils.hasPremium())
            return userMap
        }

        val userMap = Arguments.createMap()
        val trainingSync = TrainingSync2()

        val publicUser = trainingSync.fetchPublicUser(userId)
        if (publicUser != null) {
            userMap.putString("id", userId)
            userMap.putString("picture", publicUser.picture ?: "")
            userMap.putString(
                "name",
                "${publicUser.firstName ?: ""} ${publicUser.lastName ?: ""}".trim()
            )
            userMap.putBoolean("has_premium", publicUser.hasPremium ?: false)
        }

        return userMap
    }

    /**
     * Despite the name, it resolves stride maps from fetchTrainingDetails, not location maps.
     */
    fun getLocations(trainingId: String, promise: Promise?) {
        fetchTrainingDetails(trainingId) { trainingDetails ->
            if (trainingDetails != null) {
                val strideMaps = trainingDetails.map { detail ->
                    AppUtils.strideToMap(detail);
                }

                promise?.resolve(Arguments.makeNativeArray(strideMaps))
            } else {
                promise?.reject("", "There was no existing location file");
            }
        }
    }

    /**
     * The training is fetched here for its trim seconds, and fetchTrainingDetails fetches it again
     * by id to get the strides. Trimmed strides are counted into gait transitions, then stored and
     * returned.
     */
    fun getStrides(trainingId: String, promise: Promise?) {
        loadTraining(trainingId) { training ->
            if (training == null) {
                promise?.reject(Throwable("Training not found"))
                return@loadTraining;
            }

            fetchTrainingDetails(trainingId) { trainingDetails ->
                if (trainingDetails != null) {
                    // Trim values come from the first fetch, so both fetches are assumed to
                    // describe the same training.
                    val filteredTrainingDetails = TrainingTrimmer().filterStrides(
                        training,
                        trainingDetails,
                        training.trimmedSecondsStart,
                        training.trimmedSecondsEnd
                    )
                    val strideTransitions = GaitTransitionCounter().fromStrideSegments(filteredTrainingDetails)
                    storeTransitionData(trainingId, promise, strideTransitions)
                } else {
                    promise?.reject("", "There was no existing location file");
                }
            }
        }
    }

    companion object {
        /**
         * The Firestore update is not awaited. The promise resolves at once with the same nested
         * map of string keys to counts, whatever the outcome of the write.
         */
        private fun storeTransitionData(trainingId: String, promise: Promise?, strideTransitions: HashMap<String, HashMap<String, Int>>) {
            val firestore= FirebaseFirestore.getInstance()

            firestore.collection("trainings")
                .document(trainingId)
                .update("transitionData", strideTransitions)

            promise?.resolve(Arguments.makeNativeMap(strideTransitions));
        }
    }
}
