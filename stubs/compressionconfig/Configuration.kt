// Stand-in for the video compressor library's configuration classes (not served): where the result is saved
// and under which names; the stand-in compressor does not re-encode, so it reads nothing else.
package compressionconfig

import android.os.Environment

class Configuration(val isMinBitrateCheckEnabled: Boolean = true, val videoNames: List<String>)

enum class StorageLocation(val directory: String) { movies(Environment.DIRECTORY_MOVIES) }

class SharedStorageConfiguration(val saveAt: StorageLocation)
