// Stand-in for MPAndroidChart's Easing (the library is published on JitPack only, not served): the one
// easing curve the code animates with.
package com.github.mikephil.charting.animation

import android.animation.TimeInterpolator

object Easing {
    interface EasingFunction : TimeInterpolator

    /** Pulls back a little, runs past the end and settles, over both halves of the animation. */
    val EaseInOutBack: EasingFunction = object : EasingFunction {
        override fun getInterpolation(input: Float): Float {
            val s = 1.70158f * 1.525f
            var t = input * 2
            if (t < 1) return 0.5f * (t * t * ((s + 1) * t - s))
            t -= 2
            return 0.5f * (t * t * ((s + 1) * t + s) + 2)
        }
    }
}
