package org.achartengine.chart;

/**
 * Stand-in for AChartEngine's point styles (the library is not served): only the one the app uses.
 */
public enum PointStyle {
    POINT
}
