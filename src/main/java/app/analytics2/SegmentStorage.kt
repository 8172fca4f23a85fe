/*
 * Persists analytics data under one directory, defaulting to a path built from the write key
 * unless a base directory is given. Event payloads go through an event queue of files in an
 * "events" subdirectory, and every other storage key is kept as a string in a key-value file
 * store. That store is loaded once at construction. Subscribing registers the user-info and system
 * handlers with the state store on the I/O dispatcher.
 */
package app.analytics2

import sovran.kotlin.Store
import sovran.kotlin.Subscriber
import com.segment.analytics.kotlin.core.System
import com.segment.analytics.kotlin.core.UserInfo
import com.segment.analytics.kotlin.core.Storage
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher

class SegmentStorage(
    val store: Store,
    writeKey: String,
    val ioDispatcher: CoroutineDispatcher,
    baseDir: String? = null,
    queueName: String? = null
) : Subscriber, Storage {

    private val storageDir: File = File(baseDir ?: ("/tmp/analytics-kotlin/" + writeKey))

    val eventsDir: File = File(getStorageDir(), "events")

    val fileStorage = FileStorage(getStorageDir(), writeKey)

    val eventQueue = EventQueue(eventsDir, writeKey, fileStorage, queueName)

    init {
        fileStorage.load()
    }

    override fun read(key: Storage.Constants): String? {
        return when (key) {
            // Events have no single value, so reading them returns the queued file paths joined
            // into one comma-separated string.
            Storage.Constants.Events -> eventQueue.listFilePaths().joinToString()
            else -> fileStorage.getString(key.rawVal, null)
        }
    }

    override fun removeFile(filePath: String): Boolean {
        return eventQueue.removeFile(filePath)
    }


    override suspend fun write(
        key: Storage.Constants,
        text: String
    ) {

        when (key) {
            Storage.Constants.Events -> {
                // A payload of 32000 characters or more throws before anything is queued.
                if (text.length >= 32000) {
                    throw Exception("enqueued payload is too large")
                }
                eventQueue.storeEvent(text)
            }
            else -> {
                fileStorage.putString(key.rawVal, text)
            }
        }
    }

    override suspend fun subscribeToStore() {
        store.subscribe<UserInfo>(this, UserInfo::class, true, ioDispatcher, this::userInfoUpdate)
        store.subscribe<System>(this, System::class, true, ioDispatcher, this::systemUpdate)
    }

    override fun remove(key: Storage.Constants): Boolean {
        when (key) {
            // Events are not removed by key here, and true is returned for every key.
            Storage.Constants.Events -> {}
            else -> fileStorage.remove(key.rawVal)
        }
        return true
    }


    override suspend fun rollover() {
        eventQueue.rollover()
    }

    fun getStorageDir(): File {
        return storageDir
    }

}
