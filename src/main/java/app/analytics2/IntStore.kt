package app.analytics2

/**
 * Integer key/value storage.
 */
interface IntStore {
    /**
     * Returns whether the value was written.
     */
    fun putInt(key: String, value: Int): Boolean

    fun getInt(key: String, defValue: Int): Int
}
