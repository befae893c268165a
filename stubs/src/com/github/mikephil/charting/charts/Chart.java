// Stand-in for MPAndroidChart's Chart base: a View that keeps its data and draws one mark per entry.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

import java.util.List;

public abstract class Chart<D extends ChartData<? extends DataSet<? extends Entry>>> extends View {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private D data;
    /**
     * Empty by default in this stub; MPAndroidChart shows "No chart data available." until other
     * text is set.
     */
    private String noDataText = "";
    private Description description;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(D data) {
        this.data = data;
        invalidate();
    }

    public D getData() {
        return data;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    /**
     * Null until set in this stub; MPAndroidChart gives every chart a Description of its own.
     */
    public Description getDescription() {
        return description;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setTextSize(28f);
        paint.setStyle(Paint.Style.FILL);
        // An empty data set also shows the no-data text here, where MPAndroidChart does so only
        // when the data is null.
        if (data == null || data.getDataSet() == null || data.getDataSet().getEntries().isEmpty()) {
            paint.setColor(Color.GRAY);
            canvas.drawText(noDataText, 16f, getHeight() / 2f, paint);
            return;
        }
        drawEntries(canvas, data.getDataSet());
        if (description != null) {
            paint.setColor(Color.GRAY);
            paint.setStyle(Paint.Style.FILL);
            float w = paint.measureText(description.getText());
            canvas.drawText(description.getText(), getWidth() - w - 16f, getHeight() - 8f, paint);
        }
    }

    /** Draws one mark per entry in the data set's colour. */
    protected abstract void drawEntries(Canvas canvas, DataSet<? extends Entry> dataSet);

    static float min(List<? extends Entry> entries, boolean x) {
        float m = Float.MAX_VALUE;
        for (Entry e : entries) m = Math.min(m, x ? e.getX() : e.getY());
        return m;
    }

    static float max(List<? extends Entry> entries, boolean x) {
        float m = -Float.MAX_VALUE;
        for (Entry e : entries) m = Math.max(m, x ? e.getX() : e.getY());
        return m;
    }
}
