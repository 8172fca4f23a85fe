// Stand-in for MPAndroidChart's XAxisRenderer (published on JitPack only, not served): draws the x axis labels,
// one per granularity step, through drawLabel, which subclasses override. Java, as the subclass reads the
// protected paint field and overrides drawLabel with nullable parameters.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class XAxisRenderer {
    protected final ViewPortHandler mViewPortHandler;
    protected final XAxis mXAxis;
    protected final Transformer mTrans;
    protected final Paint mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        mViewPortHandler = viewPortHandler;
        mXAxis = xAxis;
        mTrans = trans;
    }

    public void renderAxisLabels(Canvas c, float min, float max) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled()) return;
        mAxisLabelPaint.setColor(mXAxis.getTextColor());
        mAxisLabelPaint.setTextSize(Utils.convertDpToPixel(mXAxis.getTextSize()));
        mAxisLabelPaint.setTypeface(mXAxis.getTypeface());
        float step = mXAxis.getGranularity() > 0 ? mXAxis.getGranularity() : 1f;
        for (float v = (float) Math.ceil(min / step) * step; v <= max; v += step) {
            MPPointF p = mTrans.xLabelPosition(v);
            drawLabel(c, mXAxis.getValueFormatter().getAxisLabel(v, mXAxis), p.x, p.y, mTrans.xLabelAnchor(), 0f);
        }
    }

    protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
        Utils.drawXAxisValue(c, formattedLabel, x, y, mAxisLabelPaint, anchor, angleDegrees);
    }
}
