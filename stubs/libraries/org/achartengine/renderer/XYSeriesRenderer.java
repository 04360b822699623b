package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/**
 * Stand-in for AChartEngine's series renderer: the stand-in chart draws the series line in its
 * colour and width; the other settings are taken and not drawn.
 */
public class XYSeriesRenderer {
    private int color = 0xff0000ff;
    private float lineWidth = 1f;

    public static class FillOutsideLine {
        public enum Type { BELOW }

        public FillOutsideLine(Type type) {
        }

        public void setColor(int color) {
        }
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setPointStyle(PointStyle style) {
    }

    public void addFillOutsideLine(FillOutsideLine fill) {
    }

    public void setDisplayChartValues(boolean display) {
    }

    public void setChartValuesTextSize(float size) {
    }
}
