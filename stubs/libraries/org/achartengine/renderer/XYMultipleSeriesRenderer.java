package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AChartEngine's chart renderer: it keeps the series renderers, the margins, the
 * margins colour and each y scale's maximum, which the stand-in chart draws with; the other
 * settings are taken and not drawn.
 */
public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();
    private final double[] yAxisMax;
    /**
     * Defaults to no margins, unlike the library's renderer, whose default margins are not zero.
     */
    private int[] margins = { 0, 0, 0, 0 };
    private int marginsColor = 0;

    public XYMultipleSeriesRenderer(int scaleNumber) {
        yAxisMax = new double[scaleNumber];
    }

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public void setYAxisMax(double max, int scale) {
        yAxisMax[scale] = max;
    }

    public double getYAxisMax(int scale) {
        return yAxisMax[scale];
    }

    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public int[] getMargins() {
        return margins;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    /**
     * This setter and every one after it have empty bodies in this stub, unlike the library, which
     * stores each setting for the chart to draw.
     */
    public void setYAxisMin(double min, int scale) {
    }

    public void setXAxisMin(double min) {
    }

    public void setXAxisMax(double max) {
    }

    public void setPanLimits(double[] panLimits) {
    }

    public void setXLabels(int xLabels) {
    }

    public void setShowGrid(boolean showGrid) {
    }

    public void setShowLegend(boolean showLegend) {
    }

    public void setYLabelsAlign(Paint.Align align) {
    }

    public void setYLabelsAlign(Paint.Align align, int scale) {
    }

    public void setZoomRate(float rate) {
    }

    public void setYLabelsColor(int scale, int color) {
    }

    public void setXLabelsColor(int color) {
    }

    public void setYLabelsPadding(float padding) {
    }

    public void setYTitle(String title) {
    }

    public void setYTitle(String title, int scale) {
    }

    public void setYAxisAlign(Paint.Align align, int scale) {
    }

    public void setShowCustomTextGrid(boolean showGrid) {
    }

    public void addXTextLabel(double x, String text) {
    }

    public void setXLabelsPadding(float padding) {
    }

    public void setXLabelsAlign(Paint.Align align) {
    }

    public void setXLabelsAngle(float angle) {
    }

    public void setGridColor(int color, int scale) {
    }

    public void setLabelsTextSize(float textSize) {
    }

    public void setPointSize(float size) {
    }

    public void setChartTitle(String title) {
    }

    public void setXTitle(String title) {
    }

    public void setAxesColor(int color) {
    }

    public void setLabelsColor(int color) {
    }
}
