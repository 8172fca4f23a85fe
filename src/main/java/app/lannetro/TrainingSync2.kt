/*
 * Reads and writes the app's Firebase data for trainings, stables, favorite horses, calendar items
 * and friends, and uploads stored trainings. Most reads wrap a Task in suspendCoroutine and pass
 * the continuation to a small listener class. That listener resumes it once, with the mapped
 * object on success or with null, false or an empty list on failure. Stable and favorite-horse
 * changes go through commitUserBatch, which writes one merge map to both the private and the
 * public user document, and a callback class turns the outcome into a null or an error string.
 * uploadTrainingsWhenOnline sends each stored training through handleTrainingUpload in turn, emits
 * a React Native event per training, and then sweeps any remaining unsynced files.
 */
package app.lannetro

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log

import app.training.TrainingFileParser
import app.training.TrainingFileType
import app.training.TrainingFilesManager
import app.training2.TrainingUploader

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.SetOptions
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.storage.FirebaseStorage

import horse.schvung.equilab.R
import horse.schvung.equilab.models.CalendarItem
import horse.schvung.equilab.models.Horse
import horse.schvung.equilab.models.PublicUserData
import horse.schvung.equilab.models.Stable
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.PremiumCache
import horse.schvung.equilab.ReactCommunicator

import java.io.File
import java.util.Date

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

import training.Training

/**
 * Nested helper classes are not inner classes, so those that must call back into this instance
 * receive it as the synchronizer parameter.
 */
class TrainingSync2 {
    /**
     * Local training files are looked up here by file type and training id, both for
     * single-training uploads and for the final sweep of unsynced files.
     */
    private val store = TrainingFilesManager(App.getInstance())
    /**
     * Shared uploader; LocationUploadFallback reaches it through its synchronizer to chain the
     * steps upload after the location upload.
     */
    private val uploader = TrainingUploader()

    /**
     * Checked first by fetchTrainingById, so a cached training needs no Firestore read.
     */
    private val trainingCache = TrainingRepository()

    /**
     * Used only to look up the current React context when an upload event is sent; that lookup is
     * a null-safe call.
     */
    private val reactManager = App.getInstance().reactNativeHost.reactInstanceManager
    /**
     * Module built on its own ReactApplicationContext; here it is used only to emit
     * onTrainingUploaded.
     */
    private val reactModule = ReactCommunicator().ReactCommunicatorModule(ReactApplicationContext(App.getInstance().applicationContext))

    /**
     * Downloads trails/<routeId>/<routeId>.csv from the bucket named in resources into filesDir
     * under the same file name, then parses it into locations; resumes with null and records a
     * non-fatal when the download fails.
     */
    suspend fun downloadTrailCsv(routeId: String): List<*>? {
        return suspendCoroutine { cont ->
            val fileName = "$routeId.csv"
            val storage = FirebaseStorage.getInstance()
            val ref = storage.getReferenceFromUrl(App.getInstance().getString(R.string.bucket_ref))
            val localFile = File(App.getInstance().filesDir, fileName)
            val remoteRef = ref.child("trails/$routeId/$fileName")
            // Parsing runs inside the success listener, so the coroutine resumes only after the
            // download task has completed.
            remoteRef.getFile(localFile).addOnSuccessListener {
                val locations = TrainingFileParser().readLocations(localFile)
                cont.resume(locations)
            }.addOnFailureListener { exception ->
                cont.resume(null)

                // The coroutine is already resumed with null here; the report carries the route id
                // and does not change the result.
                CrashReporter.recordNonFatal(
                    Throwable("Failed to download route locations", exception),
                    mapOf("routeId" to routeId)
                )
            }
        }
    }


    /**
     * Returns the training from the in-memory repository when it is present; otherwise reads its
     * Firestore document and resumes with the mapped object, or with null for a missing document
     * or a failed read.
     */
    suspend fun fetchTrainingById(trainingId: String): Training? {
        return suspendCoroutine { cont ->
            val training = trainingCache.getTraining(trainingId)
            if (training != null) {
                cont.resume(training)
            } else {
                Training.documentRef(trainingId)
                    .get()
                    .addOnSuccessListener(TrainingListener(cont))
                    .addOnFailureListener(TrainingFailureListener(trainingId, cont))
            }
        }
    }

    /**
     * Adds stableId to, or deletes it from, the user's stables map. A null isAlreadyMember counts
     * as false, so the user joins. The callback gets null on success or an error message; a null
     * stableId fails before any write.
     */
    fun setStableMembership(
        stableId: String?,
        isAlreadyMember: Boolean?,
        activity: Activity?,
        callback: ((String?) -> Unit)?
    ) {
        if (stableId == null) {
            val error = "Missing stableId"
            CrashReporter.recordNonFatal(Throwable("Could not join or left stable 'cause missing stableId"))
            callback?.invoke(error)
            return
        }

        var action = "join"
        // Join writes stables.{stableId} = true; with merge, the other keys in stables stay
        // untouched.
        var stableChange: Map<String, Any> = mapOf("stables" to mapOf(stableId to true))
        if (isAlreadyMember == true) {
            // action only feeds the error text, e.g. "Unable to left stable".
            action = "left"
            // Deleting the entry removes the stable from the user's stables
            stableChange =
                mapOf("stables" to mapOf(stableId to FieldValue.delete()))
        }

        // Passing this lets the callback fetch the stable name for the premium alert.
        commitUserBatch(stableChange, StableJoinCallback(stableId, action, callback, this, activity))
    }

    /**
     * Turns the batch result into the caller's string callback and, after a successful join or
     * leave, checks whether the change granted premium.
     */
    class StableJoinCallback(
        private val stableId: String,
        private val action: String,
        private val callback: ((String?) -> Unit)?,
        private val synchronizer: TrainingSync2,
        private val activity: Activity?
    ) : (Exception?) -> Unit {
        override fun invoke(result: Exception?) {
            if (result == null) {
                // The launched coroutine is not awaited: callback is invoked right after launch,
                // usually before the premium check has finished.
                CoroutineScope(Dispatchers.Default).launch {
                    // Premium is read before and after a forced cache refresh, and only a
                    // false-to-true change shows the alert. Example: false before and true after
                    // shows it; true before and after shows nothing. A missing state counts as
                    // false.
                    val wasPremium =
                        PremiumCache.getInstance().getCurrentPremiumState()?.hasPremium ?: false
                    PremiumCache.getInstance().updateCache(false)
                    val isPremiumAfterUpdate =
                        PremiumCache.getInstance().getCurrentPremiumState()?.hasPremium ?: false

                    if (!wasPremium && isPremiumAfterUpdate) {
                        val stable = synchronizer.fetchStable(stableId)
                        // Falls back to a placeholder resource when the stable cannot be read;
                        // this stays null when there is also no activity.
                        val stableName =
                            stable?.name ?: activity?.getString(R.string.stable_premium_join_alert_placeholder)

                        // The dialog is built on the UI thread, while this coroutine runs on
                        // Dispatchers.Default.
                        activity?.runOnUiThread {
                            StablePremiumAlert.showJoinAlert(activity, stableName)
                        }
                    }
                }
                callback?.invoke(null)
            } else {
                // Used only when the exception has no localized message.
                val error = "Unable to $action stable"
                callback?.invoke(result.localizedMessage ?: error)
            }
        }
    }

    /**
     * The message resource takes the stable name as its format argument.
     */
    object StablePremiumAlert {
        fun showJoinAlert(activity: Activity, stableName: String?) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(activity.getString(R.string.stable_premium_join_alert_title))
            builder.setMessage(activity.getString(R.string.stable_premium_join_alert_text, stableName))
            builder.create().show()
        }
    }

    /**
     * Calls the addOrRemoveCorider Cloud Function with isRemove fixed to true. The callback gets
     * null on success or a message on failure; a null horseId fails at once without a call.
     */
    fun addOrRemoveCorider(coriderId: String, horseId: String?, callback: ((String?) -> Unit)? = null) {
        if (horseId == null) {
            callback?.invoke("Missing horseId")
            return
        }

        val params = hashMapOf(
            "coriderId" to coriderId,
            "horseId" to horseId,
            "isRemove" to true
        )

        FirebaseFunctions.getInstance()
            .getHttpsCallable("addOrRemoveCorider")
            .call(params)
            .addOnSuccessListener { callback?.invoke(null) }
            .addOnFailureListener { e ->
                CrashReporter.recordNonFatal(Throwable("Failed to remove corider, Reason: " + e.message))
                // The failure is recorded first, then the localized message, or a fixed text, goes
                // to the callback.
                callback?.invoke(e.localizedMessage ?: "Unable to remove corider")
            }
    }

    // Deletes this device's FCM token from the user document
    fun removeFcmToken(completion: (() -> Unit)? = null) {
        // Without a stored token or a signed-in user this returns early, and completion is not
        // invoked.
        val token = AppPrefs.fcmToken ?: return
        val userId = AppUtils.getCurrentUserId() ?: return
        // Merging FieldValue.delete removes only this token's key from fcmTokens. Completion runs
        // after success and failure alike.
        FirebaseFirestore.getInstance().collection("users").document(userId)
            .set(
                mapOf("fcmTokens" to mapOf(token to FieldValue.delete())),
                SetOptions.merge()
            ).addOnCompleteListener { completion?.invoke() }
    }

    /**
     * Writes the same merge map to the private and the public user document in one batch, so both
     * commit or neither does. The callback gets null on success or the task's exception on
     * failure.
     */
    private fun commitUserBatch(userData: Map<String, Any>, callback: ((Exception?) -> Unit)?) {
        val userId = AppUtils.getCurrentUserId()
        // With no signed-in user nothing is written, and the callback gets an Exception carrying
        // "Missing userId".
        if (userId == null) {
            val error = "Missing userId"
            CrashReporter.recordNonFatal(Throwable("Missing userId"))
            callback?.invoke(Exception(error))
            return
        }

        val batch = FirebaseFirestore.getInstance().batch()
        val user = UserData.documentRef(userId)
        val publicUser = PublicUserData.documentRef(userId)

        batch.set(user, userData, SetOptions.merge())

        // The public document gets the identical map, so stables and favorite horses stay mirrored
        // there.
        batch.set(publicUser, userData, SetOptions.merge())

        batch.commit().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                callback?.invoke(null)
            } else {
                callback?.invoke(task.exception)
            }
        }
    }

    /**
     * Starts only when the active network reports internet capability; with no active network the
     * capabilities are null and it returns at once.
     */
    fun uploadTrainingsWhenOnline() {
        val cm = App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = cm.getNetworkCapabilities(cm.activeNetwork)
        if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return

        CoroutineScope(Dispatchers.Default).launch {
            // Reads from a new repository instance, not from the trainingCache field.
            val trainings = TrainingRepository().getAllTrainings()
            for (training in trainings) {
                // async followed directly by await runs one training at a time; the next starts
                // only after handleTrainingUpload resumes.
                async { handleTrainingUpload(training) }.await()

                // The event carries only the training id and is sent after every training,
                // whatever Boolean the upload returned.
                val eventMap = Arguments.createMap()
                eventMap.putString("trainingId", training.id)
                reactModule.sendEvent(
                    reactManager?.currentReactContext,
                    "onTrainingUploaded",
                    eventMap
                )
            }

            // Runs after all trainings have been handled and picks up files of any type that the
            // store still lists as unsynced.
            uploadPendingFiles()
        }
    }

    /**
     * Walks every TrainingFileType and starts an upload for each unsynced file with a null
     * callback, so results are not awaited here.
     */
    private fun uploadPendingFiles() {
        val fileTypes = TrainingFileType.values()
        for (type in fileTypes) {
            val files = store.getUnsyncedFilesOfType(type)
            for (file in files) uploader.uploadFile(file, type, null)
        }
    }

    /**
     * The location file goes first, and LocationUploadFallback then chains the steps file. With
     * only a steps file, that file is uploaded; with neither, the callback gets null at once,
     * which counts as success.
     */
    private fun uploadTrainingFiles(training: Training, callback: TrainingUploader.UploadResultCallback?) {
        val locationFile = store.getFile(TrainingFileType.LocationFiltered, training.id)
        val stepsFile = store.getFile(TrainingFileType.Steps, training.id)
        when {
            // Example: both files exist, so the location file uploads, then the steps file, and
            // the callback receives the steps result.
            locationFile.exists() -> uploader.uploadFile(locationFile, TrainingFileType.LocationFiltered, LocationUploadFallback(stepsFile, this, callback))
            stepsFile.exists() -> uploader.uploadFile(stepsFile, TrainingFileType.Steps, ForwardFailure(callback))
            else -> callback?.onResult(null)
        }
    }

    /**
     * Resumes true when the upload path reports no error. Manual trainings upload only the record;
     * others upload their files first, and UploadFailureHandler then uploads the record.
     */
    private suspend fun handleTrainingUpload(training: Training): Boolean {
        return suspendCoroutine { cont ->
            if (training.isManualTraining == true) {
                uploadTrainingRecord(training, ManualCheckListener(cont))
            } else {
                uploadTrainingFiles(training, UploadFailureHandler(cont, this, training))
            }
        }
    }

    /**
     * Private, yet reachable from the nested UploadFailureHandler through its synchronizer
     * reference.
     */
    private fun uploadTrainingRecord(training: Training, callback: TrainingUploader.UploadResultCallback?) {
        uploader.uploadTraining(training, callback)
    }

    /**
     * Merges the training's mapped fields into users/{user}/posts/{feedPost}; returns without
     * writing when the training has no user or no feed post id.
     */
    fun writeFeedPost(training: Training) {
        val userId = training.user ?: return
        val postId = training.feedPost ?: return
        val db = FirebaseFirestore.getInstance()
        val data = TrainingMapper().toDocumentFields(training)
        db.collection("users").document(userId).collection("posts").document(postId)
            .set(data, SetOptions.merge())
            .addOnSuccessListener(IgnoreResult())
            .addOnFailureListener { e ->
                Log.w("Post", "Error writing posts", e)
                // Failures are logged and recorded only; no caller is notified.
                CrashReporter.recordNonFatal(Throwable("Error writing posts", e))
            }
    }

    /**
     * Same flow as setStableMembership on the horses map: true adds the horse, FieldValue.delete
     * removes it. A null isFavorite counts as false, so the horse is added.
     */
    fun setFavoriteHorse(horseId: String?, isFavorite: Boolean?, callback: ((String?) -> Unit)? = null) {
        if (horseId == null) {
            val error =  "Missing horseId"
            CrashReporter.recordNonFatal(Throwable("Could not add or remove favorite horse horse 'cause missing horseId"))
            callback?.invoke(error)
            return
        }

        var action = "add"
        var horseChange: Map<String, Any> = mapOf("horses" to mapOf(horseId to true))
        if (isFavorite == true) {
            action = "remove"
            // Deleting the entry removes the horse from the user's favorites
            horseChange = mapOf("horses" to mapOf(horseId to FieldValue.delete()))
        }

        // The batch writes to both user documents, so favorites are mirrored in public data as
        // well.
        commitUserBatch(horseChange, FavoriteHorseCallback(horseId, action, callback))
    }

    /**
     * Maps the batch outcome to null or a message for the caller's string callback.
     */
    class FavoriteHorseCallback(
        private val horseId: String,
        private val action: String,
        private val callback: ((String?) -> Unit)? = null
    ) : (Exception?) -> Unit {
        override fun invoke(result: Exception?) {
            if (result == null) {
                callback?.invoke(null)
            } else {
                // Example: a failed removal without a localized message gives "Unable to remove a
                // horse from favorites".
                val error = "Unable to $action a horse from favorites"
                callback?.invoke(result.localizedMessage ?: error)
            }
        }
    }

    /**
     * Reads calendar items dated from startDate to endDate, ordered by date, from the horse's
     * subcollection when a horse is given, else from the user's. Returns null when no user is
     * signed in or the query fails.
     */
    suspend fun fetchCalendarItems(horse: Horse?,
                                   startDate: Date,
                                   endDate: Date,
                                   onlyTrainings: Boolean): List<CalendarItem>? {
        // The Task is awaited inside IO, and withContext returns whatever the try or catch block
        // yields.
        return withContext(Dispatchers.IO) {
            val userId = AppUtils.getCurrentUserId() ?: return@withContext null
            // Create a query against the collection.
            val collection = if (horse != null) {
                Horse.documentRef(horse.id).collection("calendarItems")
            } else {
                UserData.documentRef(userId).collection("calendarItems")
            }
            // startAt and endAt are both inclusive, so items dated exactly on either bound are
            // included.
            val query = collection.orderBy("date").startAt(startDate).endAt(endDate)
            val items = mutableListOf<CalendarItem>()
            try {
                val snapshot = query.get().await()
                for (document in snapshot.documents) {
                    // The raw field is read because training items are told apart only by a
                    // non-null trainingId.
                    val isTraining = document.get("trainingId") != null
                    // A document that maps to null is skipped rather than ending the loop.
                    val item = document.toObject(CalendarItem::class.java) ?: continue
                    // Example: three items, one of which has a trainingId; onlyTrainings false
                    // returns all three, true returns one.
                    if (!onlyTrainings) {
                        items.add(item)
                    } else if (isTraining) {
                        items.add(item)
                    }
                }
                items
            } catch (e: Exception) {
                // The horse id in the report is null when the user's collection was queried.
                CrashReporter.recordNonFatal(
                    Throwable("Failed to fetch calendar items between specific dates", e),
                    mapOf(
                        "StartDate" to startDate.toString(),
                        "EndDate" to endDate.toString(),
                        "HorseID" to horse?.id
                    )
                )
                null
            }
        }
    }

    /**
     * Completion gets the ids of accepted friends whose relationship document toward this user
     * allows live tracking. It runs on a Default thread, or synchronously with an empty list when
     * no user is signed in.
     */
    fun fetchAcceptedFriendsList(completion: (List<String>) -> Unit) {
        val userId = AppUtils.getCurrentUserId()
        if (userId == null) {
            completion.invoke(emptyList())
            return
        }

        CoroutineScope(Dispatchers.Default).launch {
            val friendIds = getAcceptedFriendIds(userId)
            // Friend lookups run concurrently, and awaitAll keeps the results in the order of
            // friendIds.
            val liveTrackingStatuses = friendIds.map { friendId ->
                async { fetchLiveTrackingFlag(userId, friendId) }
            }.awaitAll()

            // Example: friends A and B, where A's flag is false and B's document lacks the field,
            // gives [B].
            completion.invoke(liveTrackingStatuses.filter { it.second }.map { it.first })
        }
    }

    /**
     * Finds the user's earliest training by date; resumes null when there is none, when it cannot
     * be mapped, or when the query fails.
     */
    suspend fun fetchFirstTrainingDate(userId: String): Date? {
        return suspendCoroutine { continuation ->
            FirebaseFirestore.getInstance().collection("trainings")
                .whereEqualTo("user", userId)
                .orderBy("date", Query.Direction.ASCENDING)
                .limit(1)
                .get()
                .addOnSuccessListener(TrainingDateLookup(continuation))
                .addOnFailureListener { continuation.resume(null) }
        }
    }

    /**
     * Relationship document ids are used directly as friend user ids; a failed query yields an
     * empty list.
     */
    private suspend fun getAcceptedFriendIds(userId: String): List<String> {
        return suspendCoroutine { continuation ->
            FirebaseFirestore.getInstance().collection("users").document(userId).collection("relationships")
                .whereEqualTo("status", "accepted")
                .get()
                .addOnCompleteListener(RelationshipIdsListener(continuation))
        }
    }

    /**
     * Reads relationships/{userId} under the friend's own user document, so the flag is the one
     * stored on the friend's side.
     */
    private suspend fun fetchLiveTrackingFlag(userId: String, friendId: String): Pair<String, Boolean> {
        return suspendCoroutine { continuation ->
            FirebaseFirestore.getInstance().collection("users").document(friendId)
                .collection("relationships")
                .document(userId)
                .get()
                .addOnCompleteListener(LiveTrackingListener(friendId, continuation))
        }
    }

    /**
     * Resumes with the mapped horse, or with null for a missing document or a failed read.
     */
    suspend fun fetchHorse(id: String): Horse? {
        return suspendCoroutine { cont ->
            FirebaseFirestore.getInstance().collection("horses").document(id).get()
                .addOnSuccessListener(HorseListener(cont))
                .addOnFailureListener(HorseFailureListener(id, cont))
        }
    }

    /**
     * Same pattern for public user data; the failure listener reports every failure.
     */
    suspend fun fetchPublicUser(id: String): PublicUserData? {
        return suspendCoroutine { cont ->
            PublicUserData.documentRef(id).get()
                .addOnSuccessListener(PublicUserListener(cont))
                .addOnFailureListener(PublicUserFailureListener(id, cont))
        }
    }

    /**
     * Same pattern for stables; setStableMembership's callback uses it for the alert name.
     */
    suspend fun fetchStable(id: String): Stable? {
        return suspendCoroutine { cont ->
            FirebaseFirestore.getInstance().collection("stables")
                .document(id).get()
                .addOnSuccessListener(StableListener(cont))
                .addOnFailureListener(StableFailureListener(id, cont))
        }
    }

    /**
     * limit(1) yields at most one document; an empty result, a failed mapping or a training
     * without a date all resume null.
     */
    class TrainingDateLookup(
        private val continuation: Continuation<Date?>
    ) : OnSuccessListener<QuerySnapshot> {
        override fun onSuccess(snapshot: QuerySnapshot) {
            val docs = snapshot.documents
            val firstDoc = docs.firstOrNull()
            val training = firstDoc?.toObject(Training::class.java)
            val firstDate = training?.date?.toDate()
            continuation.resume(firstDate)
        }
    }

    /**
     * Resumes exactly once: with an empty list on failure, otherwise with the ids of the returned
     * documents.
     */
    class RelationshipIdsListener(
        private val continuation: Continuation<List<String>>
    ) : OnCompleteListener<QuerySnapshot> {
        override fun onComplete(task: Task<QuerySnapshot>) {
            if (!task.isSuccessful) {
                continuation.resume(emptyList())
                return
            }
            val relationships = task.result.documents
            continuation.resume(relationships.map { relationship ->
                relationship.id
            })
        }
    }

    /**
     * A missing or non-Boolean liveTracking field counts as true; only an explicit false or a
     * failed read excludes the friend.
     */
    class LiveTrackingListener(
        private val friendId: String,
        private val continuation: Continuation<Pair<String, Boolean>>
    ) : OnCompleteListener<DocumentSnapshot> {
        override fun onComplete(task: Task<DocumentSnapshot>) {
            if (!task.isSuccessful) {
                continuation.resume(friendId to false)
                return
            }
            val snapshot = task.result
            continuation.resume(
                friendId to (snapshot.get("liveTracking") as? Boolean ?: true)
            )
        }
    }

    class HorseListener(private val continuation: Continuation<Horse?>) : OnSuccessListener<DocumentSnapshot> {
        override fun onSuccess(doc: DocumentSnapshot) {
            val horse = doc.toObject(Horse::class.java)
            continuation.resume(horse)
        }
    }

    /**
     * Reports only while the device has internet; the coroutine resumes null either way.
     */
    class HorseFailureListener(
        private val id: String,
        private val continuation: Continuation<Horse?>
    ) : OnFailureListener {
        override fun onFailure(it: Exception) {
            if (AppUtils.hasInternet(App.getInstance())) {
                CrashReporter.recordNonFatal(Throwable("Failed to fetch horse", it),
                    mapOf("id" to id))
            }
            continuation.resume(null)
        }
    }

    class PublicUserListener(
        private val continuation: Continuation<PublicUserData?>
    ) : OnSuccessListener<DocumentSnapshot> {
        override fun onSuccess(doc: DocumentSnapshot) {
            val user = doc.toObject(PublicUserData::class.java)
            continuation.resume(user)
        }
    }

    /**
     * Unlike the horse, stable and training failure listeners, this one reports every failure
     * without checking connectivity.
     */
    class PublicUserFailureListener(
        private val userId: String,
        private val continuation: Continuation<PublicUserData?>
    ) : OnFailureListener {
        override fun onFailure(exception: Exception) {
            CrashReporter.recordNonFatal(Throwable("Failed to fetch public user data", exception),
                mapOf("userId" to userId))
            continuation.resume(null)
        }
    }

    class StableListener(private val continuation: Continuation<Stable?>) : OnSuccessListener<DocumentSnapshot> {
        override fun onSuccess(doc: DocumentSnapshot) {
            val stable = doc.toObject(Stable::class.java)
            continuation.resume(stable)
        }
    }

    class StableFailureListener(
        private val id: String,
        private val continuation: Continuation<Stable?>
    ) : OnFailureListener {
        override fun onFailure(it: Exception) {
            if (AppUtils.hasInternet(App.getInstance())) {
                CrashReporter.recordNonFatal(Throwable("Failed to fetch stable", it),
                    mapOf("id" to id))
            }
            continuation.resume(null)
        }
    }

    /**
     * Second step of a file-based upload: a file error resumes false, and on success the training
     * record is uploaded, whose result decides the final Boolean.
     */
    class UploadFailureHandler(
        private val continuation: Continuation<Boolean>,
        private val synchronizer: TrainingSync2,
        private val training: Training
    ) : TrainingUploader.UploadResultCallback {
        override fun onResult(error: Exception?) {
            if (error != null) {
                continuation.resume(false)
            } else {
                synchronizer.uploadTrainingRecord(training, SetupDoneListener(continuation))
            }
        }

        /**
         * Maps the record upload result to true on no error, false otherwise.
         */
        class SetupDoneListener(
            private val continuation: Continuation<Boolean>
        ) : TrainingUploader.UploadResultCallback {
            override fun onResult(error: Exception?) {
                continuation.resume(error == null)
            }
        }
    }

    /**
     * Used for manual trainings, where only the record is uploaded; no error maps to true.
     */
    class ManualCheckListener(
        private val continuation: Continuation<Boolean>
    ) : TrainingUploader.UploadResultCallback {
        override fun onResult(error: Exception?) {
            continuation.resume(error == null)
        }
    }

    // Nothing to do once the feed post is written
    class IgnoreResult : OnSuccessListener<Any?> {
        override fun onSuccess(result: Any?) {

        }
    }

    /**
     * Passes the steps upload result straight through; a null callback is tolerated.
     */
    class ForwardFailure(
        private val callback: TrainingUploader.UploadResultCallback?
    ) : TrainingUploader.UploadResultCallback {
        override fun onResult(error: Exception?) {
            callback?.onResult(error)
        }
    }

    /**
     * Keeps the steps file and the synchronizer so the steps upload can start from the location
     * upload's result.
     */
    class LocationUploadFallback(
        private val stepsFile: File,
        private val synchronizer: TrainingSync2,
        private val callback: TrainingUploader.UploadResultCallback?
    ) : TrainingUploader.UploadResultCallback {
        override fun onResult(error: Exception?) {
            // A location error is passed to the callback at once. Otherwise, when a steps file
            // exists, its upload result is passed to the callback.
            if (error != null) {
                callback?.onResult(error)
            } else if (stepsFile.exists()) {
                synchronizer.uploader.uploadFile(
                    stepsFile,
                    TrainingFileType.Steps,
                    callback
                )
            } else {
                // error is null on this branch, so the callback sees success.
                callback?.onResult(error)
            }
        }
    }

    /**
     * Resumes with the mapped training, which is null when the document does not exist.
     */
    class TrainingListener(private val continuation: Continuation<Training?>) : OnSuccessListener<DocumentSnapshot> {
        override fun onSuccess(doc: DocumentSnapshot) {
            val training = doc.toObject(Training::class.java)
            continuation.resume(training)
        }
    }

    class TrainingFailureListener(
        private val id: String,
        private val continuation: Continuation<Training?>
    ) : OnFailureListener {
        /**
         * Reports only while the device has internet; the coroutine resumes null either way.
         */
        override fun onFailure(it: Exception) {
            if (AppUtils.hasInternet(App.getInstance())) {
                CrashReporter.recordNonFatal(Throwable("Failed to fetch training", it),
                    mapOf("id" to id))
            }
            continuation.resume(null)
        }
    }
}
