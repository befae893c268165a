// Stand-in for MPAndroidChart's PieEntry: one slice of a pie chart, sized by |y|.
package com.github.mikephil.charting.data;

public class PieEntry extends Entry {
    public PieEntry(float x, float y) {
        super(x, y);
    }
}
