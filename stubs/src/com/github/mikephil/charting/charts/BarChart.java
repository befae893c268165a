// Stand-in for MPAndroidChart's BarChart: one bar per entry, from zero to its value.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

public class BarChart extends BarLineChartBase<BarData> {
    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawValues(Canvas canvas, DataSet<? extends Entry> dataSet) {
        // Bar width here follows the entry count, not BarData's bar width in x units as in
        // MPAndroidChart.
        float half = Math.max(1f, slotWidth(dataSet.getEntries().size()) / 2f);
        paint.setColor(dataSet.getColor());
        paint.setStyle(Paint.Style.FILL);
        for (Entry e : dataSet.getEntries()) {
            float x = px(e.getX());
            canvas.drawRect(x - half, Math.min(py(0f), py(e.getY())), x + half, Math.max(py(0f), py(e.getY())), paint);
        }
    }
}
