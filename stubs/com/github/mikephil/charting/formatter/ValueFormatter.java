// Stand-in for MPAndroidChart's ValueFormatter (published on JitPack only, not served). Java, so that
// subclasses may take the axis as nullable or not, as with the library.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public abstract class ValueFormatter {
    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }

    public String getAxisLabel(float value, AxisBase axis) {
        return getFormattedValue(value);
    }
}
