package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Stand-in for AChartEngine's chart view (the library is not served): it fills the margins and
 * draws each series of the dataset as a line in its renderer's colour, x over the series' range and
 * y from 0 to its scale's maximum, scaled to the view inside the margins.
 */
public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    /**
     * Unlike the library, which also draws axes, labels, a grid and points and keeps to the set
     * axis ranges, this draws only each series' lines, with y running from 0 up to the larger of
     * the scale's maximum and the series' highest value.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int[] margins = renderer.getMargins();
        canvas.drawColor(renderer.getMarginsColor());
        float left = margins[1], top = margins[0];
        float width = getWidth() - margins[1] - margins[3], height = getHeight() - margins[0] - margins[2];
        paint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < dataset.getSeriesCount() && i < renderer.getSeriesRendererCount(); i++) {
            XYSeries series = dataset.getSeriesAt(i);
            int count = series.getItemCount();
            if (count == 0) {
                continue;
            }
            double minX = series.getX(0), maxX = series.getX(count - 1);
            double maxY = renderer.getYAxisMax(series.getScaleNumber());
            for (int k = 0; k < count; k++) {
                maxY = Math.max(maxY, series.getY(k));
            }
            XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(i);
            paint.setColor(seriesRenderer.getColor());
            paint.setStrokeWidth(seriesRenderer.getLineWidth());
            float lastX = 0, lastY = 0;
            for (int k = 0; k < count; k++) {
                float x = left + (maxX > minX ? (float) ((series.getX(k) - minX) / (maxX - minX)) * width : width / 2);
                float y = top + height - (maxY > 0 ? (float) (series.getY(k) / maxY) * height : 0);
                if (k > 0) {
                    canvas.drawLine(lastX, lastY, x, y, paint);
                }
                lastX = x;
                lastY = y;
            }
        }
    }
}
