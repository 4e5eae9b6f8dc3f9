/*
 * Draws a price history as a filled line on a padded plot, with an optional mean ±1σ band, a
 * dashed reference price line and a dashed forecast tail in the rightmost part of the width, and
 * lets the user tap or drag to inspect one point. setData stores the series and starts a reveal
 * animation that updates reveal and redraws. onDraw rebuilds the scale, point coordinates, grid,
 * overlays and labels from that state on every frame. onTouchEvent maps the touch x back to an
 * index using the same width split as onDraw and stores it in selected, which onDraw reads to draw
 * the crosshair and value bubble.
 */
package com.bravania.app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.bravania.app.R;
import com.bravania.app.util.ThemeManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Price chart with optional mean band, reference line and dashed forecast tail. */
public class PriceChartView extends View {

    /**
     * Pixel padding around the plot area; the left side is the largest because the y-axis labels
     * are right-aligned just left of the plot.
     */
    private static final float PAD_L = 74, PAD_R = 18, PAD_T = 46, PAD_B = 44;
    /**
     * When a forecast is shown, history occupies the first 72% of the plot width and forecast
     * points the last 28%; onTouchEvent inverts the same split, so both rely on this one value.
     */
    private static final float FORECAST_SPAN = 0.28f; // share of the plot for the forecast tail

    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint refLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint meanLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint band = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cross = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubble = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint forecastLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint forecastDot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final Path area = new Path();
    private final Path forecastPath = new Path();

    /**
     * The list passed to setData is kept by reference; Point.ts is read as epoch seconds, since
     * every Date built from it multiplies by 1000.
     */
    private List<Point> points = new ArrayList<>();
    private List<Point> forecast = new ArrayList<>();
    private boolean showForecast = true;
    private double refPrice = 0, meanPrice = 0, stdPrice = 0;
    /**
     * Index into history followed by forecast: values below points.size() are history points,
     * higher values are forecast points, and -1 means nothing is selected.
     */
    private int selected = -1;
    /**
     * Animation progress from 0 to 1: it sets how many history points are drawn and when the
     * forecast fades in.
     */
    private float reveal = 1f;

    // Amber colour for the forecast overlay.
    private static final int FORECAST_COLOR = 0xFFE8A317;

    /**
     * Only stroke style, width, join and dash are set here; colours and alphas come from
     * applyTheme.
     */
    public PriceChartView(Context c, AttributeSet a) {
        super(c, a);
        line.setStyle(Paint.Style.STROKE); line.setStrokeWidth(4f); line.setStrokeJoin(Paint.Join.ROUND);
        fill.setStyle(Paint.Style.FILL);
        grid.setStyle(Paint.Style.STROKE); grid.setStrokeWidth(1f);
        refLine.setStyle(Paint.Style.STROKE); refLine.setStrokeWidth(2f);
        refLine.setPathEffect(new DashPathEffect(new float[]{10, 8}, 0));
        meanLine.setStyle(Paint.Style.STROKE); meanLine.setStrokeWidth(1.6f);
        band.setStyle(Paint.Style.FILL);
        cross.setStyle(Paint.Style.STROKE); cross.setStrokeWidth(2f);
        dot.setStyle(Paint.Style.FILL);
        txt.setTextSize(24f);
        bubble.setStyle(Paint.Style.FILL);
        forecastLine.setStyle(Paint.Style.STROKE); forecastLine.setStrokeWidth(4f);
        forecastLine.setStrokeJoin(Paint.Join.ROUND);
        forecastLine.setPathEffect(new DashPathEffect(new float[]{10, 7}, 0));
        forecastDot.setStyle(Paint.Style.FILL);
        setClickable(true);
    }

    /**
     * The bubble shows ts as a date and time, price with two decimals and percentile with one.
     */
    public static class Point {
        public long ts; public double price; public double percentile;
    }

    public boolean hasData() { return !points.isEmpty(); }
    /**
     * These overloads pass 0 for mean and std, which turns the band off because onDraw needs both
     * to be positive; they pass no forecast and keep it shown.
     */
    public void setData(List<Point> pts, double refPrice) { setData(pts, refPrice, 0, 0, null, true); }
    public void setData(List<Point> pts, double refPrice, double meanPrice, double stdPrice) {
        setData(pts, refPrice, meanPrice, stdPrice, null, true);
    }
    /**
     * Null lists become empty lists, and the selection moves to the last history point. Each call
     * starts a new 650 ms animator from 0, so the line is drawn again from the left.
     */
    public void setData(List<Point> pts, double refPrice, double meanPrice, double stdPrice,
                        List<Point> fc, boolean showFc) {
        this.points = (pts == null) ? new ArrayList<>() : pts;
        this.forecast = (fc == null) ? new ArrayList<>() : fc;
        this.showForecast = showFc;
        this.refPrice = refPrice; this.meanPrice = meanPrice; this.stdPrice = stdPrice;
        selected = this.points.isEmpty() ? -1 : this.points.size() - 1;
        applyTheme();
        // Animate the line in from the left.
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(650);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addUpdateListener(a -> { reveal = (float) a.getAnimatedValue(); invalidate(); });
        anim.start();
        invalidate();
    }

    public void setForecastShown(boolean show) {
        if (showForecast == show) return;
        showForecast = show;
        // A selection inside the forecast falls back to the last history point when the forecast
        // is hidden; for example, with 10 history and 5 forecast points, selected 12 becomes 9.
        if (selected >= points.size() + (show ? forecast.size() : 0)) selected = points.size() - 1;
        invalidate();
    }

    /**
     * Runs from setData and at the start of every onDraw, so a theme change shows on the next
     * redraw; each alpha is set after its colour because setColor also replaces alpha.
     */
    private void applyTheme() {
        Context c = getContext();
        int chart = ThemeManager.color(c, R.attr.bbChart);
        line.setColor(chart);
        fill.setColor(chart); fill.setAlpha(32);
        grid.setColor(ThemeManager.outline(c)); grid.setAlpha(110);
        refLine.setColor(ThemeManager.primary(c)); refLine.setAlpha(190);
        meanLine.setColor(ThemeManager.sub(c)); meanLine.setAlpha(170);
        band.setColor(ThemeManager.primary(c)); band.setAlpha(22);
        cross.setColor(ThemeManager.primary(c)); cross.setAlpha(180);
        dot.setColor(ThemeManager.primary(c));
        txt.setColor(ThemeManager.sub(c));
        bubble.setColor(ThemeManager.primaryContainer(c));
        forecastLine.setColor(FORECAST_COLOR);
        forecastDot.setColor(FORECAST_COLOR);
    }

    /** 1/2/2.5/5/10-style "nice" numbers for grid lines. */
    private static double niceStep(double raw) {
        // Non-positive or NaN input returns 1, so the grid loop always advances.
        if (raw <= 0 || Double.isNaN(raw)) return 1;
        // Worked example: raw 37 gives mag 10 and n 3.7, which rounds up to 5, so the step is 50;
        // raw 0.21 gives mag 0.1 and n 2.1, so the step is 0.25.
        double mag = Math.pow(10, Math.floor(Math.log10(raw)));
        double n = raw / mag;
        double nice = n <= 1 ? 1 : n <= 2 ? 2 : n <= 2.5 ? 2.5 : n <= 5 ? 5 : 10;
        return nice * mag;
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        applyTheme();
        float w = getWidth(), h = getHeight();
        // With no history, only a placeholder message is drawn at the left padding, halfway down;
        // onDraw resets the text size on the next data draw.
        if (points.isEmpty()) {
            txt.setColor(ThemeManager.text(getContext()));
            txt.setTextSize(26f);
            c.drawText("暂无历史价格", PAD_L, h / 2f, txt);
            return;
        }
        int histN = points.size();
        // Forecast points count only when shown and non-empty, so every later index into xs and ys
        // stays below histN + fcN.
        int fcN = (showForecast && !forecast.isEmpty()) ? forecast.size() : 0;
        int totalN = histN + fcN;

        // The range includes forecast prices so the tail stays on the plot.
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (Point p : points) { min = Math.min(min, p.price); max = Math.max(max, p.price); }
        if (fcN > 0)
            for (Point p : forecast) { min = Math.min(min, p.price); max = Math.max(max, p.price); }
        double span0 = Math.max(0, max - min);
        double center = (min + max) / 2d;
        // Scale reference: the mean if it is positive, otherwise |max| with a floor of 1.
        double ref = meanPrice > 0 ? meanPrice : Math.max(1, Math.abs(max));
        // Half of the largest of three spans: the data span padded by 16%, 4% of the reference, or
        // 2.2σ. Example: prices 100..110, mean 105, std 2 give 11.6, 4.2 and 4.4, so halfSpan is
        // 5.8, lo 99.2 and hi 110.8; a flat series still gets a visible range.
        double halfSpan = Math.max(span0 * 1.16, Math.max(ref * 0.04, stdPrice * 2.2)) / 2;
        double lo = center - halfSpan, hi = center + halfSpan;
        // The floor keeps every (price - lo) / range division finite.
        double range = Math.max(1e-6, hi - lo);

        // uh has a floor of 10 px so very short views still have a plot height.
        float left = PAD_L, right = w - PAD_R, top = PAD_T, bottom = h - PAD_B, uw = right - left, uh = Math.max(10, bottom - top);
        float histFrac = fcN > 0 ? 1f - FORECAST_SPAN : 1f;
        float[] xs = new float[totalN], ys = new float[totalN];
        for (int i = 0; i < histN; i++) {
            // History points are spaced evenly from left to left + uw·histFrac; a single point
            // sits at the left edge.
            xs[i] = left + uw * histFrac * (histN == 1 ? 0f : (float) i / (histN - 1));
            ys[i] = (float) (bottom - ((points.get(i).price - lo) / range) * uh);
        }
        for (int i = 0; i < fcN; i++) {
            // Forecast point i sits at (i+1)/fcN of the forecast span, so the last one touches the
            // right edge and the first does not overlap the last history point; with fcN = 2, x is
            // at 0.86 and 1.0 of uw.
            xs[histN + i] = left + uw * (histFrac + (i + 1f) * FORECAST_SPAN / fcN);
            ys[histN + i] = (float) (bottom - ((forecast.get(i).price - lo) / range) * uh);
        }

        // y grid (nice round steps) + axis labels
        double step = niceStep(range / 4);
        txt.setTextSize(22f);
        // Starts at the first multiple of step at or above lo; the 1e-9 slack keeps hi itself from
        // being skipped through floating error.
        for (double v = Math.ceil(lo / step) * step; v <= hi + 1e-9; v += step) {
            float y = (float) (bottom - ((v - lo) / range) * uh);
            c.drawLine(left, y, right, y, grid);
            txt.setColor(ThemeManager.sub(getContext()));
            String label = trim(v);
            c.drawText(label, left - txt.measureText(label) - 8, y + 8, txt);
        }
        // mean ± 1σ band
        if (meanPrice > 0 && stdPrice > 0) {
            // Band edges are clamped to [lo, hi] so the rectangle stays inside the plot.
            double bl = Math.max(lo, meanPrice - stdPrice), bh = Math.min(hi, meanPrice + stdPrice);
            float y1 = (float) (bottom - ((bh - lo) / range) * uh);
            float y2 = (float) (bottom - ((bl - lo) / range) * uh);
            c.drawRect(left, y1, right, y2, band);
            float ym = (float) (bottom - ((Math.max(lo, Math.min(hi, meanPrice)) - lo) / range) * uh);
            c.drawLine(left, ym, right, ym, meanLine);
            txt.setColor(ThemeManager.sub(getContext()));
            c.drawText("均价 " + trim(meanPrice), left + 6, ym - 8, txt);
        }
        // reference price line
        if (refPrice > 0) {
            // The reference line is clamped to the visible range, and the label gets an extra
            // suffix when clamping moved it by more than 0.01.
            double rc = Math.max(lo, Math.min(hi, refPrice));
            float y = (float) (bottom - ((rc - lo) / range) * uh);
            c.drawLine(left, y, right, y, refLine);
            txt.setColor(ThemeManager.primary(getContext()));
            c.drawText("参考价 " + trim(refPrice) + (Math.abs(rc - refPrice) > 0.01 ? "（超出当前范围）" : ""),
                    left + 6, y - 8, txt);
        }

        // history line + fill, revealed left→right
        path.reset(); area.reset();
        // At least one point is always drawn; with histN 20 and reveal 0.5, drawN is 10.
        int drawN = Math.max(1, (int) Math.ceil(histN * reveal));
        for (int i = 0; i < drawN; i++) {
            // The fill path starts at the bottom under the first point and then follows the line.
            if (i == 0) { path.moveTo(xs[i], ys[i]); area.moveTo(xs[i], bottom); } else path.lineTo(xs[i], ys[i]);
            area.lineTo(xs[i], ys[i]);
        }
        // The fill is closed down to the bottom under the last drawn point, not the last data
        // point.
        area.lineTo(xs[drawN - 1], bottom); area.close();
        c.drawPath(area, fill);
        c.drawPath(path, line);

        // forecast overlay — a dashed, colour-shifted tail; fades in near the
        // end of the reveal animation.
        if (fcN > 0 && reveal > 0.85f) {
            forecastPath.reset();
            // The tail starts at the last history point so the dashed line joins the solid one.
            forecastPath.moveTo(xs[histN - 1], ys[histN - 1]);
            for (int i = 0; i < fcN; i++) forecastPath.lineTo(xs[histN + i], ys[histN + i]);
            // Alpha ramps from 0 at reveal 0.85 to 255 at 1.0; reveal 0.925 gives 127.
            forecastLine.setAlpha((int) (255 * Math.min(1f, (reveal - 0.85f) / 0.15f)));
            c.drawPath(forecastPath, forecastLine);
            forecastLine.setAlpha(255);
            for (int i = 0; i < fcN; i++)
                c.drawCircle(xs[histN + i], ys[histN + i], 6.5f, forecastDot);

            // "+N days" / "+N hours" label for the forecast horizon.
            long aheadSec = forecast.get(fcN - 1).ts - points.get(histN - 1).ts;
            // Under a day the gap is shown in whole hours, otherwise in whole days, each with a
            // minimum of 1; 5400 s gives +1 hour and 200000 s gives +2 days.
            String aheadLabel = aheadSec < 86400
                    ? ("+" + Math.max(1, aheadSec / 3600) + "小时")
                    : ("+" + Math.max(1, aheadSec / 86400) + "天");
            txt.setColor(FORECAST_COLOR);
            txt.setTextSize(20f);
            float albw = txt.measureText(aheadLabel);
            // Centred over the last forecast point but pulled left so it ends at the right plot
            // edge.
            float albx = Math.min(right - albw, xs[totalN - 1] - albw / 2f);
            c.drawText(aheadLabel, albx, top - 8, txt);
        }

        // x labels: first, middle and last history dates
        txt.setTextSize(22f);
        txt.setColor(ThemeManager.sub(getContext()));
        // Dates come from ts seconds × 1000 and use SimpleDateFormat's default time zone.
        SimpleDateFormat md = new SimpleDateFormat("MM-dd", Locale.CHINA);
        String firstDate = md.format(new Date(points.get(0).ts * 1000L));
        String midDate = md.format(new Date(points.get(histN / 2).ts * 1000L));
        String lastDate = md.format(new Date(points.get(histN - 1).ts * 1000L));
        c.drawText(firstDate, left, h - 12, txt);
        c.drawText(midDate, xs[histN / 2] - txt.measureText(midDate) / 2, h - 12, txt);
        float tw = txt.measureText(lastDate);
        // The last date is centred under its point but clamped so it does not run past the right
        // edge.
        c.drawText(lastDate, Math.min(right - tw, xs[histN - 1] - tw / 2), h - 12, txt);

        // tap-to-inspect: crosshair + value bubble. Forecast points get a "预测"
        // prefix in the bubble.
        if (selected >= 0 && selected < totalN) {
            // The totalN bound means a stale forecast index is not drawn when the forecast is
            // hidden.
            float sx = xs[selected], sy = ys[selected];
            c.drawLine(sx, top, sx, bottom, cross);
            c.drawLine(left, sy, right, sy, cross);
            c.drawCircle(sx, sy, 9f, selected >= histN ? forecastDot : dot);
            boolean isFc = selected >= histN;
            Point sp = isFc ? forecast.get(selected - histN) : points.get(selected);
            String ts = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(sp.ts * 1000L));
            String tag = isFc ? "预测 " : "";
            String info = tag + ts + "   ¥" + String.format(Locale.CHINA, "%.2f", sp.price)
                    + "   分位 " + String.format(Locale.CHINA, "%.1f", sp.percentile);
            txt.setTextSize(24f);
            float bw = txt.measureText(info) + 24;
            // The bubble is centred on the point and kept 2 px inside the view width.
            float bx = Math.max(2, Math.min(w - bw - 2, sx - bw / 2));
            c.drawRoundRect(bx, 4, bx + bw, 44, 12, 12, bubble);
            txt.setColor(ThemeManager.text(getContext()));
            c.drawText(info, bx + 12, 32, txt);
        }
    }

    /**
     * Values within 0.005 of an integer print with no decimals, others with one: 12.003 becomes
     * "12" and 12.34 becomes "12.3".
     */
    private static String trim(double v) {
        if (Math.abs(v - Math.rint(v)) < 0.005) return String.format(Locale.CHINA, "%.0f", v);
        return String.format(Locale.CHINA, "%.1f", v);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // With no history the touch is consumed and nothing is selected.
        if (points.isEmpty()) return true;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float w = getWidth();
                // Touch x becomes a fraction of the plot width, clamped to 0..1, so drags past the
                // padding pick the end points.
                float frac = (e.getX() - PAD_L) / Math.max(1, w - PAD_L - PAD_R);
                frac = Math.max(0, Math.min(1, frac));
                int histN = points.size();
                int fcN = showForecast ? forecast.size() : 0;
                int total = histN + fcN;
                float histFrac = fcN > 0 ? 1f - FORECAST_SPAN : 1f;
                int idx;
                // This inverts the forecast x formula, and the -1 matches the first forecast point
                // sitting at 1/fcN of the span. Example with fcN 4: frac 0.79 gives (0.07/0.28)·4
                // = 1.0, which rounds to 1, minus 1 is 0, so idx is histN.
                if (fcN > 0 && frac >= histFrac)
                    idx = histN + Math.max(0, Math.min(fcN - 1,
                            Math.round((frac - histFrac) / FORECAST_SPAN * fcN) - 1));
                else
                    idx = Math.max(0, Math.min(histN - 1,
                            Math.round(frac / histFrac * Math.max(1, histN - 1))));
                // A final clamp keeps selected within the combined history and forecast count.
                selected = Math.min(total - 1, Math.max(0, idx));
                invalidate();
                // On touch down the parent is asked not to intercept, so a drag inside a scrolling
                // container keeps moving the selection.
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            // Other actions, such as cancel, go to the default View handling.
            default: return super.onTouchEvent(e);
        }
    }
}
