// Stand-in for MPAndroidChart's LineChart: a line through the entries with a circle on each.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public class LineChart extends BarLineChartBase<LineData> {
    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawValues(Canvas canvas, DataSet<? extends Entry> dataSet) {
        LineDataSet set = (LineDataSet) dataSet;
        List<Entry> entries = set.getEntries();
        paint.setColor(set.getColor());
        // Twice the set width in pixels here, not the width in dp converted for the screen as
        // MPAndroidChart does.
        paint.setStrokeWidth(set.getLineWidth() * 2f);
        for (int i = 1; i < entries.size(); i++) {
            Entry a = entries.get(i - 1), b = entries.get(i);
            canvas.drawLine(px(a.getX()), py(a.getY()), px(b.getX()), py(b.getY()), paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Entry e : entries) {
            paint.setColor(set.getCircleColor());
            canvas.drawCircle(px(e.getX()), py(e.getY()), 8f, paint);
            paint.setColor(set.getCircleHoleColor());
            canvas.drawCircle(px(e.getX()), py(e.getY()), 4f, paint);
        }
    }
}
