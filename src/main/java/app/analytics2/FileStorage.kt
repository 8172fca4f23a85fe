package app.analytics2

import java.io.File
import java.util.Properties

/**
 * Key/value settings of one write key, kept in a properties file in dir. Every change is saved at
 * once.
 */
class FileStorage(dir: File, writeKey: String) {
    private val file = File(dir, "analytics-kotlin-$writeKey.properties")
    private val properties = Properties()

    @Synchronized
    fun load() {
        if (file.exists()) file.inputStream().use { properties.load(it) }
    }

    @Synchronized
    fun getString(key: String, defaultValue: String?): String? {
        return properties.getProperty(key, defaultValue)
    }

    @Synchronized
    fun putString(key: String, value: String) {
        properties.setProperty(key, value)
        save()
    }

    @Synchronized
    fun remove(key: String) {
        properties.remove(key)
        save()
    }

    private fun save() {
        file.parentFile?.mkdirs()
        file.outputStream().use { properties.store(it, null) }
    }
}
