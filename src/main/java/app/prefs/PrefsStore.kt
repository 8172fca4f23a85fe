package app.prefs

import android.content.SharedPreferences
import app.analytics2.IntStore

/**
 * Integer preferences backed by [SharedPreferences]; writes are committed synchronously.
 */
class PrefsStore(@JvmField val sharedPreferences: SharedPreferences) : IntStore {
    /**
     * commit() blocks the caller until written and returns whether the write succeeded.
     */
    override fun putInt(key: String, value: Int) = sharedPreferences.edit().putInt(key, value).commit()
    override fun getInt(key: String, defValue: Int) = sharedPreferences.getInt(key, defValue)
}
