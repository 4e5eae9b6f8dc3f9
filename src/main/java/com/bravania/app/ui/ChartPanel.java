/*
 * A vertical panel that starts hidden and holds a header with a close button, span tabs, a price
 * chart, a forecast checkbox and two text lines for stats and errors. toggle() opens it and starts
 * a load, and choosing another span starts another one. Each load fetches history for the current
 * span on a worker thread and posts the parsed result back to this view. loadSeq is compared on
 * the UI thread, so only the newest load may update the chart or the text. The forecast checkbox
 * only flips the chart's forecast visibility and fetches nothing.
 */
package com.bravania.app.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravania.app.net.BackendClient;
import com.bravania.app.util.AnimUtil;
import com.bravania.app.util.Fmt;
import com.bravania.app.util.SettingsManager;
import com.bravania.app.util.ThemeManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 卡片里的分位曲线面板：首次 toggle 前隐藏；展开时按所选跨度（1/7/30/90 天）
 * 后台读取网价历史，画价格线、均价带、参考价和预测虚线。
 */
public class ChartPanel extends LinearLayout {

    /**
     * Parallel to SPAN_LABELS: tab index i means SPANS[i] days, so both arrays must keep the same
     * length and order.
     */
    private static final int[] SPANS = {1, 7, 30, 90};
    private static final String[] SPAN_LABELS = {"1 天", "7 天", "30 天", "90 天"};

    private final SettingsManager st;
    private final String ammoId;
    private final PriceChartView chart;
    private final CheckBox forecastBox;
    private final TextView stats, error;
    /**
     * Index 1, so a fresh panel opens on 7 days.
     */
    private int spanIdx = 1;
    private boolean open;
    /** 每次加载加一；晚到的旧结果（跨度已切换）直接丢弃。 */
    private int loadSeq;
    private Runnable onClose;

    public ChartPanel(Context ctx, SettingsManager st, String ammoId, String name) {
        super(ctx);
        this.st = st;
        this.ammoId = ammoId;
        setOrientation(VERTICAL);
        setVisibility(GONE);

        LinearLayout head = Ui.row(ctx);
        TextView title = Ui.text(ctx, name + " · 价格分位曲线", 14, ThemeManager.text(ctx), true);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        head.addView(title);
        // onClose fires only for this button; closing through toggle() from outside does not call
        // it.
        head.addView(Ui.textButton(ctx, "关闭", v -> {
            close();
            if (onClose != null) onClose.run();
        }));
        addView(head);

        LiquidTabs spans = new LiquidTabs(ctx);
        spans.setLabelTextSize(12f);
        spans.setLabels(SPAN_LABELS);
        spans.setSelected(spanIdx, false);
        spans.setOnTabSelected(i -> {
            // Tapping the tab that is already selected does nothing, so it never starts a second
            // fetch.
            if (i == spanIdx) return;
            spanIdx = i;
            spans.setSelected(i, true);
            load();
        });
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        sp.setMargins(0, Ui.dp(ctx, 6), 0, Ui.dp(ctx, 6));
        addView(spans, sp);

        chart = new PriceChartView(ctx, null);
        addView(chart, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(ctx, 230)));

        forecastBox = new CheckBox(ctx);
        forecastBox.setText("显示预测");
        forecastBox.setTextColor(ThemeManager.text(ctx));
        forecastBox.setChecked(true);
        forecastBox.setOnCheckedChangeListener((b, on) -> chart.setForecastShown(on));
        addView(forecastBox);

        stats = Ui.label(ctx, "");
        addView(stats);
        error = Ui.label(ctx, "");
        error.setTextColor(ThemeManager.up(ctx));
        error.setVisibility(GONE);
        addView(error);
    }

    /** 展开 ↔ 收起；isOpen 在调用后立即反映新状态。 */
    public void toggle() {
        if (open) { close(); return; }
        open = true;
        AnimUtil.expandIn(this);
        // Every opening fetches again, so reopening shows fresh data even when the span is
        // unchanged.
        load();
    }

    public boolean isOpen() { return open; }

    /** 面板自己关闭（点「关闭」）时回调，供外面把按钮文字改回去。 */
    public void setOnClose(Runnable r) { onClose = r; }

    private void close() {
        if (!open) return;
        open = false;
        AnimUtil.collapseOut(this, null);
    }

    /** 后台读当前跨度的历史，结果回主线程更新图表和说明。 */
    private void load() {
        // Example: picking 30 then 90 days gives seq 2 and then 3. If the 30-day reply lands last,
        // its seq 2 no longer equals loadSeq 3 and it is dropped, and the same holds for its
        // error.
        final int seq = ++loadSeq;
        final int days = SPANS[spanIdx];
        stats.setText("正在读取近 " + days + " 天价格…");
        error.setVisibility(GONE);
        new Thread(() -> {
            try {
                JSONObject o = new JSONObject(BackendClient.ammoHistory(st, ammoId, days));
                post(() -> { if (seq == loadSeq) show(o, days); });
            } catch (Exception e) {
                post(() -> {
                    if (seq != loadSeq) return;
                    stats.setText("");
                    error.setText(BasePage.friendly(e));
                    error.setVisibility(VISIBLE);
                });
            }
        }, "bb-chart").start();
    }

    private void show(JSONObject o, int days) {
        JSONObject fc = o.optJSONObject("forecast");
        // Missing numbers default to 0 and a missing forecast to an empty list; the checkbox state
        // is passed in so new data keeps the user's choice.
        chart.setData(points(o.optJSONArray("points")), o.optDouble("reference_price", 0),
                o.optDouble("mean", 0), o.optDouble("std", 0),
                points(fc == null ? null : fc.optJSONArray("points")), forecastBox.isChecked());
        String method = fc == null ? "" : fc.optString("method", "");
        stats.setText("近 " + days + " 天  低 " + Fmt.num(o.optDouble("min", 0))
                + " · 高 " + Fmt.num(o.optDouble("max", 0))
                + " · 均价 " + Fmt.num(o.optDouble("mean", 0))
                + (method.isEmpty() ? "" : "\n预测：" + method));
    }

    private static List<PriceChartView.Point> points(JSONArray arr) {
        List<PriceChartView.Point> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject p = arr.optJSONObject(i);
            // Entries that are not objects are skipped instead of failing the whole list, and
            // missing fields in an entry become 0.
            if (p == null) continue;
            PriceChartView.Point pt = new PriceChartView.Point();
            pt.ts = p.optLong("ts", 0);
            pt.price = p.optDouble("price", 0);
            pt.percentile = p.optDouble("percentile", 0);
            out.add(pt);
        }
        return out;
    }
}
