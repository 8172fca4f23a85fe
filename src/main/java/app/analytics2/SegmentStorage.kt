package app.analytics2

import aj.c
import aj.d
import com.segment.analytics.kotlin.core.System
import com.segment.analytics.kotlin.core.UserInfo
import com.segment.analytics.kotlin.core.g_2
import java.io.File
import mh.h0

class SegmentStorage(
    val store: c,
    writeKey: String,
    val ioDispatcher: h0,
    baseDir: String? = null,
    queueName: String? = null
) : d, g_2 {

    /**
     * With no baseDir, storage lives in a directory under /tmp named by the write key, so each key
     * gets its own directory.
     */
    private val storageDir: File = File(baseDir ?: ("/tmp/analytics-kotlin/" + writeKey))

    val eventsDir: File = File(getStorageDir(), "events")

    val fileStorage = FileStorage(getStorageDir(), writeKey)

    val eventQueue = EventQueue(eventsDir, writeKey, fileStorage, queueName)

    init {
        // Loads stored values at construction, so getString reads work before any write.
        fileStorage.load()
    }

    override fun a(key: g_2.b_2): String? {
        return when (key) {
            // For Events, returns the queued event file paths joined into one string with
            // joinToString's default ", " separator.
            g_2.b_2.Events -> eventQueue.listFilePaths().joinToString()
            else -> fileStorage.getString(key.rawVal, null)
        }
    }

    override fun b(filePath: String): Boolean {
        return eventQueue.removeFile(filePath)
    }


    override suspend fun c(
        key: g_2.b_2,
        text: String
    ) {

        when (key) {
            g_2.b_2.Events -> {
                // Rejects payloads of 32000 or more characters. This counts UTF-16 chars, not
                // encoded bytes.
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

    override suspend fun d() {
        store.l<UserInfo>(this, UserInfo::class, true, ioDispatcher, this::userInfoUpdate)
        store.l<System>(this, System::class, true, ioDispatcher, this::systemUpdate)
    }

    override fun e(key: g_2.b_2): Boolean {
        when (key) {
            // Events are never removed here, yet true is still returned.
            g_2.b_2.Events -> {}
            else -> fileStorage.remove(key.rawVal)
        }
        return true
    }


    override suspend fun f() {
        eventQueue.rollover()
    }

    fun getStorageDir(): File {
        return storageDir
    }

}
