// Stand-in for MPAndroidChart's PieEntry: one slice of a pie chart, sized by |value|; the data rides along.
package com.github.mikephil.charting.data;

public class PieEntry extends Entry {
    public PieEntry(float value, Object data) {
        super(0f, value);
    }
}
