// Stand-in for MPAndroidChart's ChartData: what a chart shows (here, one data set).
package com.github.mikephil.charting.data;

public abstract class ChartData<S extends DataSet<? extends Entry>> {
    private final S dataSet;

    public ChartData(S dataSet) {
        this.dataSet = dataSet;
    }

    public S getDataSet() {
        return dataSet;
    }
}
