package auth

import org.joda.time.DateTime

object AuthUtils {
    /**
     * The key a rating request is stored under: the start of the current day in epoch
     * milliseconds, so requests on one day share a key.
     */
    fun requestKey(): Long {
        return DateTime().withTimeAtStartOfDay().millis
    }
}
