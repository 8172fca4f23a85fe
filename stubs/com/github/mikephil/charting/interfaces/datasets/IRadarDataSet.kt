// Stand-in for MPAndroidChart's IRadarDataSet (published on JitPack only, not served): what the radar chart draws of a set.
package com.github.mikephil.charting.interfaces.datasets

import com.github.mikephil.charting.data.RadarEntry

interface IRadarDataSet {
    val entries: List<RadarEntry>
    val color: Int
    val fillColor: Int
    val fillAlpha: Int
    val lineWidth: Float
    val isDrawFilledEnabled: Boolean
}
