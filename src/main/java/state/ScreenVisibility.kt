package state

import androidx.lifecycle.MutableLiveData

/**
 * True while a screen that sets it is resumed, false once it is paused. Set on the main thread.
 */
class ScreenVisibility private constructor() : MutableLiveData<Boolean>(false) {
    companion object {
        private val instance = ScreenVisibility()

        @JvmStatic
        fun getInstance(): ScreenVisibility {
            return instance
        }
    }
}
