// Stand-in for Braze's BundleUtils (com.braze, not served): a map of strings as a Bundle.
package com.braze.support

import android.os.Bundle

object BundleUtils {
    @JvmStatic fun toBundle(map: Map<String, *>?) = Bundle().apply { map?.forEach { (k, v) -> putString(k, v?.toString()) } }

    @JvmName("toBundleExtension")
    fun Map<String, *>?.toBundle() = toBundle(this)
}
