// Stand-in for MPAndroidChart's PieChart: one slice per entry, sized by the entry's |y|.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;

public class PieChart extends Chart<PieData> {
    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawEntries(Canvas canvas, DataSet<? extends Entry> dataSet) {
        float total = 0f;
        for (Entry e : dataSet.getEntries()) total += Math.abs(e.getY());
        int count = dataSet.getEntries().size();
        float r = Math.min(getWidth(), getHeight()) / 2f - 16f;
        // A full pie in this stub; MPAndroidChart's PieChart leaves a centre hole by default and
        // draws each slice's value.
        RectF oval = new RectF(getWidth() / 2f - r, getHeight() / 2f - r, getWidth() / 2f + r, getHeight() / 2f + r);
        float start = -90f;
        paint.setStrokeWidth(2f);
        for (Entry e : dataSet.getEntries()) {
            float sweep = total > 0f ? Math.abs(e.getY()) / total * 360f : 360f / count;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(dataSet.getColor());
            canvas.drawArc(oval, start, sweep, true, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            canvas.drawArc(oval, start, sweep, true, paint);
            start += sweep;
        }
    }
}
