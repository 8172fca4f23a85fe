/*
 * start passes the promise to prepare before showing the session's sheet; a null session shows
 * nothing.
 */
package app.lannetro

import app.media.MediaPickerSheet
import com.facebook.react.bridge.Promise

interface PromiseSession {
    fun getSession(): MediaPickerSheet?
    fun prepare(promise: Promise?)

    object PromiseSessionDefaults {
        fun start(p: PromiseSession, promise: Promise) {
            p.prepare(promise)
            p.getSession()?.showSheet()

        }
    }
}
