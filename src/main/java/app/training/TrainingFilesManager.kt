/*
 * Finds per-training files in the app's internal files directory and tracks which ones still need
 * syncing in private SharedPreferences. Each key is a file name, and its value is the time
 * markNotSynced was called. Every query for unsynced files first drops entries whose file no
 * longer exists, and deleting a file also removes its entry. Type filtering compares the part of a
 * name from its first dot onward with a type's suffix.
 */
package app.training

import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import time.Clock as TimestampUtils

class TrainingFilesManager(@JvmField val context: Context) {
    @JvmField
    val crashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()

    fun getFileName(type: TrainingFileType, trainingId: String) : String{
        return type.getFileName(trainingId)
    }

    fun getFile(type: TrainingFileType, trainingId: String): File {
        return File(context.filesDir, getFileName(type,trainingId))
    }

    /**
     * commit writes synchronously; marking the same file again only replaces the stored time.
     */
    fun markNotSynced(type: TrainingFileType, trainingId: String) {
        getPrefs().edit().putString(getFileName(type, trainingId), TimestampUtils.now()).commit()
    }

    fun getPrefs(): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    // Entries whose file is gone are reported and dropped before the names are returned.
    fun findUnsyncedFileNames(): Set<String> {
        val files = getPrefs().all
        for (filename in files.keys) {
            val file = File(context.filesDir, filename)
            if (!file.exists()) {
                crashlytics.log("Filename is $filename")
                crashlytics.recordException(Exception("File was not synced properly"))
                deleteFileByName(filename!!)
            }
        }
        // Reads the preferences again, so entries removed during pruning are not returned.
        return getPrefs().all.keys
    }

    fun getUnsyncedFiles(): MutableList<File> {
        val files = mutableListOf<File>()
        for (filename in findUnsyncedFileNames()) {
            files.add(File(context.filesDir, filename))
        }
        return files
    }

    fun getUnsyncedFilesOfType(fileType : TrainingFileType): MutableList<File> {
        val files = mutableListOf<File>()
        for (filename in findUnsyncedFileNames()) {
            // "abc.strides.csv" gives ".strides.csv" and matches Steps, but "a.b.strides.csv"
            // gives ".b.strides.csv" and matches no type.
            val strippedFileName = stripLeadingDots(filename)
            if(strippedFileName == fileType.suffix) files.add(File(context.filesDir, filename))
        }
        return files
    }

    // Returns the text from the first dot onwards, or an empty string if there is no dot.
    fun stripLeadingDots(text: String): String {
        for (i in text.indices) {
            val c = text[i]
            if (c == '.') {return text.substring(i)}
        }
        return ""
    }

    /**
     * Counts distinct training ids that have at least one unsynced file of a type not requiring
     * Wi-Fi. For example, abc.strides.csv, abc.filteredlocations.csv and abc.motion.csv count as
     * 1, since the motion file is skipped and the other two share the id abc.
     */
    fun countUnsyncedTrainings(): Int {
        val combinedFileNames : MutableMap<String, Boolean> = mutableMapOf()
        for (filename in findUnsyncedFileNames()) {
            for (fileType in TrainingFileType.values()) {
                if (fileType.uploadRequiresWifi()) continue
                val fileNameSuffix = fileType.suffix
                val strippedFileName = stripLeadingDots(filename)
                if(strippedFileName == fileNameSuffix) combinedFileNames.put(filename.removeSuffix(fileNameSuffix),true)
            }
        }
        return combinedFileNames.count()
    }

    fun fileExists(type: TrainingFileType, trainingId: String): Boolean {
        val file = File(context.filesDir, getFileName(type, trainingId))
        return file.exists()
    }

    fun deleteTraining(type: TrainingFileType, trainingId: String) {
        deleteFileByName(getFileName(type, trainingId))
    }

    /**
     * The preference entry is removed whether or not the delete succeeds.
     */
    fun deleteFileByName(filename: String) {
        val file = File(context.filesDir, filename)
        file.delete()
        getPrefs().edit().remove(filename).commit()
    }

    companion object {
        private const val PREFS_NAME = "TrainingFilesManagerNotSynced"
    }
}
