/*
 * Collects event JSON strings into batch files for one write key and queue. storeEvent appends to
 * the open file held in current, and finish closes that file's JSON and renames it. The file index
 * kept in FileStorage names the next file. finish is private and is called only from storeEvent
 * and rollover, so every change to current goes through the synchronized public methods.
 */
package app.analytics2

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Queues events as JSON batch files in dir. Events are appended to an open ".tmp" file; rollover
 * closes it into a finished batch, which listFilePaths returns until removeFile deletes it. A file
 * that would outgrow MAX_FILE_SIZE is rolled over first.
 */
class EventQueue(
    private val dir: File,
    private val writeKey: String,
    private val fileStorage: FileStorage,
    queueName: String?
) {
    /**
     * This is the counter key for each write key and queue: writeKey k with queueName q gives
     * segment.events.file.index.k.q, and a null queueName leaves the suffix off.
     */
    private val indexKey = "segment.events.file.index.$writeKey" + (queueName?.let { ".$it" } ?: "")
    private var current: File? = null

    private fun index(): Int {
        return fileStorage.getString(indexKey, "0")?.toIntOrNull() ?: 0
    }

    @Synchronized
    fun storeEvent(event: String) {
        var file = current
        // Example: a file 474,990 long and an event of 20 characters give 475,010, which is over
        // the limit, so the file is finished before the event is written.
        if (file != null && file.length() + event.length > MAX_FILE_SIZE) {
            finish(file)
            file = null
        }
        if (file == null) {
            dir.mkdirs()
            file = File(dir, "$writeKey-${index()}.tmp")
            val header = "{\"batch\":["
            // A .tmp file left from before that holds events past its header is continued after a
            // comma; otherwise writeText starts it over with the header.
            if (file.exists() && file.length() > header.length) {
                file.appendText(",")
            } else {
                file.writeText(header)
            }
            current = file
        } else {
            file.appendText(",")
        }
        file.appendText(event)
    }

    @Synchronized
    fun rollover() {
        current?.let { finish(it) }
    }

    private fun finish(file: File) {
        val sentAt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())
        file.appendText("],\"sentAt\":\"$sentAt\",\"writeKey\":\"$writeKey\"}")
        file.renameTo(File(dir, file.name.removeSuffix(".tmp")))
        // Advancing the index makes the next storeEvent open a new file name instead of reopening
        // the renamed one.
        fileStorage.putString(indexKey, (index() + 1).toString())
        current = null
    }

    @Synchronized
    fun listFilePaths(): List<String> {
        return dir.listFiles { file -> file.name.startsWith(writeKey) && !file.name.endsWith(".tmp") }
            ?.map { it.absolutePath }
            ?: emptyList()
    }

    @Synchronized
    fun removeFile(filePath: String): Boolean {
        return File(filePath).delete()
    }

    companion object {
        const val MAX_FILE_SIZE = 475_000
    }
}
