/*
 * Resolves the promise with whether the id has incomplete challenges, or rejects it with any
 * thrown exception.
 */
package horse.schvung.equilab.react

import app.lannetro.ChallengeStore
import com.facebook.react.bridge.Promise

suspend fun booleanQueryCoroutine(id: String, promise: Promise) {
    try {
        val isOpen = ChallengeStore.getInstance().hasIncompleteChallenges(id)
        promise.resolve(isOpen)
    } catch (e: java.lang.Exception) {
        promise.reject(e)
    }
}
