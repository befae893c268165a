// Stand-in for MPAndroidChart's base of line and bar charts: an x axis and x/y plotting.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

import java.util.List;

public abstract class BarLineChartBase<D extends ChartData<? extends DataSet<? extends Entry>>> extends Chart<D> {
    private static final float PAD = 16f;
    private static final float LABEL_SPACE = 48f;
    private final XAxis xAxis = new XAxis();
    private float minX, maxX, minY, maxY;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    @Override
    protected void drawEntries(Canvas canvas, DataSet<? extends Entry> dataSet) {
        List<? extends Entry> entries = dataSet.getEntries();
        minX = min(entries, true) - 0.5f;
        maxX = max(entries, true) + 0.5f;
        // The y range always takes in zero here, unlike MPAndroidChart, whose y axis fits itself
        // to the data.
        minY = Math.min(0f, min(entries, false));
        maxY = Math.max(0f, max(entries, false));
        if (maxY == minY) maxY = minY + 1f;

        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(2f);
        canvas.drawLine(PAD, py(0f), getWidth() - PAD, py(0f), paint);
        drawValues(canvas, dataSet);

        // Only the first and last entries get labels here; MPAndroidChart labels the axis at steps
        // set by its granularity.
        if (xAxis.isDrawLabelsEnabled()) {
            paint.setColor(Color.GRAY);
            paint.setStyle(Paint.Style.FILL);
            float first = entries.get(0).getX();
            float last = entries.get(entries.size() - 1).getX();
            float y = getHeight() - LABEL_SPACE + 28f;
            canvas.drawText(xAxis.getFormattedLabel(first), PAD, y, paint);
            String lastLabel = xAxis.getFormattedLabel(last);
            canvas.drawText(lastLabel, getWidth() - PAD - paint.measureText(lastLabel), y, paint);
        }
    }

    protected abstract void drawValues(Canvas canvas, DataSet<? extends Entry> dataSet);

    float px(float x) {
        return PAD + (x - minX) / (maxX - minX) * (getWidth() - 2 * PAD);
    }

    float py(float y) {
        return PAD + (maxY - y) / (maxY - minY) * (getHeight() - PAD - LABEL_SPACE);
    }

    float slotWidth(int count) {
        return (getWidth() - 2 * PAD) / Math.max(1, count) * 0.8f;
    }
}
