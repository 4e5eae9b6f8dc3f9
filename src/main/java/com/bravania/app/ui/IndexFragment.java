/*
 * Shows two tabs under one tab row: a buy-index tab with the top ten ammo items from a backend
 * feed, and a prices tab that lists every item five per page, with search and sort. The index tab
 * draws the cached feed first, then fetches a fresh one. A fingerprint of each item's id, index
 * and price decides whether the list is rebuilt with a reorder animation or only the status line
 * changes. The prices tab sends the query and sort key to BackendClient.ammoPrices, and a request
 * counter drops replies that are no longer the latest. The `current` field gates every async
 * callback, so results that arrive after a tab switch do not touch the other tab.
 */
package com.bravania.app.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravania.app.R;
import com.bravania.app.net.BackendClient;
import com.bravania.app.util.AnimUtil;
import com.bravania.app.util.Fmt;
import com.bravania.app.util.ThemeManager;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 购买指数 + 所有子弹价格 + 分位曲线。 */
public class IndexFragment extends BasePage {

    /**
     * Parallel to SORT_LABELS by index: the spinner position picks a label, and loadPrices turns
     * that same position into the key sent to the backend, so both arrays must keep the same
     * length and order.
     */
    private static final String[] SORT_KEYS = {"name", "price_desc", "price_asc", "index_desc", "pct_asc"};
    private static final String[] SORT_LABELS = {"按名称", "价格高→低", "价格低→高", "指数高→低", "分位低→高"};

    /**
     * Tab indices follow the order of the labels given to the tab row in build.
     */
    private static final int TAB_INDEX = 0;
    private static final int TAB_PRICES = 1;

    /**
     * Page count is ceil(total / 5) with a minimum of 1; for example, 12 items give (12 + 4) / 5 =
     * 3 pages.
     */
    private static final int PRICE_PAGE_SIZE = 5;

    /**
     * Async success and error callbacks compare against this, so a reply for a tab the user has
     * left is ignored.
     */
    private int current = TAB_INDEX;
    private LinearLayout content;
    private LiquidTabs tabRow;

    // 指数页
    private LinearLayout indexList;
    private TextView status;
    /**
     * Stays false until buildIndex first runs. The first build therefore renders the cache with
     * count-up animation, and later re-entries render it without.
     */
    private boolean indexInitialEnter = false;
    /**
     * Fingerprint of the feed last drawn, compared by applyFeedUpdate to skip rebuilding the list
     * when nothing changed.
     */
    private String lastFeedFingerprint = "";

    // 全部价格页
    private EditText search;
    /**
     * Kept as a field so the chosen sort survives tab switches; buildPrices restores it on the new
     * spinner.
     */
    private int sortPos;
    private TextView priceStatus;
    private LinearLayout priceList;
    private TextView pricePageText;
    /**
     * Every item of the last accepted prices reply; pages are slices of this list.
     */
    private final List<JSONObject> priceItems = new ArrayList<>();
    /**
     * Zero-based; renderPricePage clamps it into the valid range.
     */
    private int pricePage = 0;
    /**
     * The delayed search runnable currently posted on the search field, kept so the next keystroke
     * can cancel it.
     */
    private Runnable searchDebounce;
    /**
     * Incremented by each loadPrices call; a reply is applied only while its captured number still
     * equals this value.
     */
    private int priceAsks;

    @Override
    protected void build() {
        tabRow = new LiquidTabs(ctx());
        tabRow.setLabels(new String[]{"购买指数", "所有价格"});
        tabRow.setOnTabSelected(this::switchTab);
        page.addView(tabRow);
        Ui.gap(ctx(), page);

        content = Ui.column(ctx());
        page.addView(content);

        // The first tab is shown without animating the tab indicator.
        switchTab(TAB_INDEX, false);
    }

    /**
     * One-argument form used as the tab row's listener, so user taps animate the selection.
     */
    private void switchTab(int idx) { switchTab(idx, true); }

    private void switchTab(int idx, boolean animate) {
        current = idx;
        tabRow.setSelected(idx, animate);
        // Each switch discards the old tab's views, and the builders reassign fields such as
        // indexList and priceList to fresh views.
        content.removeAllViews();
        if (idx == TAB_INDEX) buildIndex(); else buildPrices();
        // 取消进行中的动画并复位
        content.animate().cancel();
        content.setAlpha(1f);
        content.setTranslationY(0f);
    }

    /* ---------------- 购买指数 ---------------- */

    private void buildIndex() {
        // Header panel with title, status text and a manual refresh button; the card list goes in
        // indexList below it.
        LinearLayout panel = Ui.glassCard(ctx());
        LinearLayout col = Ui.column(ctx());
        col.addView(Ui.title(ctx(), getString(R.string.index_title)));
        col.addView(Ui.label(ctx(), getString(R.string.index_desc)));
        status = Ui.wrap(ctx(), getString(R.string.hint_server_data));
        col.addView(status);

        final View refresh = Ui.button(ctx(), getString(R.string.index_refresh), null);
        // Manual refresh marks the button busy, stores the fetched feed and sync time, then merges
        // it through applyFeedUpdate; on failure it restores the button and shows the offline
        // text.
        refresh.setOnClickListener(v -> {
            busy(v, true);
            async(() -> BackendClient.feed(st),
                    json -> {
                        st.setCachedFeed(json);
                        st.setLastSyncAt(System.currentTimeMillis());
                        busy(refresh, false);
                        applyFeedUpdate(json);
                    },
                    e -> { busy(refresh, false); AnimUtil.fadeText(status, offlineText()); });
        });
        col.addView(refresh);
        panel.addView(col);
        content.addView(panel);

        indexList = Ui.column(ctx());
        content.addView(indexList);

        // 先展示缓存，再后台刷新更新
        String cached = st.cachedFeed();
        // Read before the flag is set below, so only the very first build sees false.
        boolean transitionIn = indexInitialEnter;
        if (!cached.isEmpty()) renderIndex(cached, !transitionIn, null);
        else renderIndexEmpty();
        indexInitialEnter = true;
        // The background fetch runs on every index-tab build. The feed is cached even when the tab
        // has changed, but it is only drawn while the index tab is current.
        async(() -> BackendClient.feed(st),
                json -> {
                    st.setCachedFeed(json);
                    st.setLastSyncAt(System.currentTimeMillis());
                    if (current == TAB_INDEX) applyFeedUpdate(json);
                },
                e -> { if (current == TAB_INDEX) AnimUtil.fadeText(status, offlineText()); });
    }

    /** 离线/占位提示：根据是否配置过服务端给出不同说明。 */
    private String offlineText() {
        // Three cases: no server configured gives the demo-data note; a recorded sync time gives
        // the last-sync message with its date; otherwise a generic cached-data message.
        if (!st.serverConfigured()) return "当前是演示数据。";
        long at = st.lastSyncAt();
        return at > 0
                ? "暂时没连上，下面是上次同步的数据（" + Fmt.date(at) + "）。"
                : "暂时没连上，下面是已缓存的数据。";
    }

    private void renderIndexEmpty() {
        // Guards calls made before buildIndex has created the list.
        if (indexList == null) return;
        indexList.removeAllViews();
        LinearLayout empty = Ui.card(ctx());
        empty.addView(Ui.wrap(ctx(), getString(R.string.index_empty)));
        indexList.addView(empty);
        Ui.animate(indexList);
    }

    /**
     * Parses the feed and returns to the empty state when "items" is missing. It then refreshes
     * the status line, records the fingerprint and rebuilds at most ten cards. Animated renders
     * use Ui.animate; others pass the previous card positions to AnimUtil.reorderIn, and those
     * positions are null on a cache render after re-entry. Any parse error is written into the
     * status line.
     */
    private void renderIndex(String body, boolean animate, Map<String, Integer> oldPositions) {
        if (indexList == null) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(body);
            JSONArray items = obj.optJSONArray("items");
            if (items == null) {
                renderIndexEmpty();
                return;
            }
            updateAsOf(obj);
            lastFeedFingerprint = feedFingerprint(obj);
            indexList.removeAllViews();
            // The cap of 10 matches the "only first 10 shown" suffix that updateAsOf adds when the
            // count is over 10.
            int max = Math.min(items.length(), 10);
            for (int i = 0; i < max; i++) {
                JSONObject it = items.optJSONObject(i);
                if (it != null) {
                    indexList.addView(indexCard(it, animate));
                }
            }
            // Checked after the loop, which added nothing for an empty array, so the empty card
            // replaces the blank list.
            if (items.length() == 0) {
                renderIndexEmpty();
            } else if (animate) {
                Ui.animate(indexList);
            } else {
                AnimUtil.reorderIn(indexList, oldPositions);
            }
        } catch (Exception e) {
            status.setText("读取指数失败：" + e.getMessage());
            renderIndexEmpty();
        }
    }

    /**
     * Builds "ammo_id|buy_index|price;" for every item, not just the ten shown, so a change below
     * rank 10 also triggers a rebuild. For example, {ammo_id:"a", buy_index:72.5, price:310} gives
     * "a|72.5|310.0;" because optDouble yields a double. A missing array gives "empty".
     */
    private String feedFingerprint(JSONObject obj) {
        JSONArray items = obj.optJSONArray("items");
        if (items == null) {
            return "empty";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) {
                continue;
            }
            sb.append(it.optString("ammo_id", ""))
                    .append('|').append(it.optDouble("buy_index", 0))
                    .append('|').append(it.optDouble("price", 0))
                    .append(';');
        }
        return sb.toString();
    }

    private void updateAsOf(JSONObject obj) {
        JSONArray items = obj.optJSONArray("items");
        // Prefers the server's "count" and falls back to the array length. A count of 14 appends
        // the suffix, and a missing "as_of" leaves an empty prefix.
        int count = obj.optInt("count", items == null ? 0 : items.length());
        String suffix = count > 10 ? "（只展示前 10 个）" : "";
        AnimUtil.fadeText(status, obj.optString("as_of", "") + " 更新 · 共 " + count + " 个品种" + suffix);
    }

    /**
     * An unchanged fingerprint only refreshes the status line. Otherwise the positions of the
     * current cards are captured before the rebuild, and renderIndex runs without count-up so
     * reorderIn can slide each card from its old place.
     */
    private void applyFeedUpdate(String body) {
        if (indexList == null) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(body);
            String fp = feedFingerprint(obj);
            if (fp.equals(lastFeedFingerprint)) {
                updateAsOf(obj);
                return;
            }
            Map<String, Integer> tops = AnimUtil.captureTops(indexList);
            renderIndex(body, false, tops);
        } catch (Exception e) {
            status.setText("读取指数失败：" + e.getMessage());
        }
    }

    /**
     * 一张弹种卡。默认只露名称和指数；点按钮才展开完整构成。
     */
    private LinearLayout indexCard(JSONObject it, boolean animate) {
        LinearLayout card = Ui.card(ctx());
        LinearLayout col = Ui.column(ctx());

        LinearLayout head = Ui.row(ctx());
        TextView name = Ui.text(ctx(), "#" + it.optInt("rank", 0) + "  "
                + it.optString("name", ""), 16, ThemeManager.text(ctx()), true);
        name.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        head.addView(name);
        // The count-up from 0 runs only on animated renders, so a reordering refresh shows the
        // final value at once.
        double buyIndex = it.optDouble("buy_index", 0);
        TextView idx = Ui.text(ctx(), "", 22, ThemeManager.primary(ctx()), true);
        if (animate) {
            AnimUtil.countUp(idx, 0, buyIndex, v -> String.format(Locale.CHINA, "%.1f", v));
        } else {
            idx.setText(String.format(Locale.CHINA, "%.1f", buyIndex));
        }
        head.addView(idx);
        col.addView(head);

        col.addView(Ui.label(ctx(), it.optString("grade", "") + " · 0~100，越高越值得囤"));

        // 购买指数进度条（0~100）
        ProgressBar bar = Ui.horizontalProgress(ctx());
        col.addView(bar);
        // The bar takes the index rounded to an integer, e.g. 72.5 becomes 73 by Math.round.
        AnimUtil.growProgress(bar, (int) Math.round(buyIndex));

        // 指数构成默认收起，点按钮展开/收起
        LinearLayout components = Ui.column(ctx());
        // Hidden until the toggle button below is tapped.
        components.setVisibility(View.GONE);
        JSONObject c = it.optJSONObject("components");
        if (c != null) {
            components.addView(Ui.label(ctx(), "分数怎么来的"));
            // The component maxima 30, 20, 15, 25 and 10 add up to 100, the same scale as the
            // index. optDouble without a default yields NaN for a missing field, which
            // componentRow shows as text and turns into a zero-length bar.
            components.addView(componentRow("价格分位", c.optDouble("percentile"), 30,
                    "现在这个价，比过去 30 天里多少比例的日子便宜。数字越低，说明越划算。"));
            components.addView(componentRow("下跌趋势", c.optDouble("trend"), 20,
                    "最近跌了多少、有没有稳住。刚跌完开始企稳时比较适合入手；一直跌不停反而要小心。"));
            components.addView(componentRow("波动稳定", c.optDouble("volatility"), 15,
                    "价格是不是上蹿下跳。越稳越适合慢慢囤，忽高忽低容易买在半山腰。"));
            components.addView(componentRow("利润空间", c.optDouble("profit_room"), 25,
                    "涨回最近常见价位后，扣掉保证金和手续费，实际能落袋多少。"));
            components.addView(componentRow("流动性", c.optDouble("liquidity"), 10,
                    "好不好买、好不好卖。挂单一直没人接的，囤了也不好出手。"));
        }
        JSONArray sig = it.optJSONArray("signals"), reasons = it.optJSONArray("reasons");
        String holdWindow = it.optString("hold_window", "");
        // The key-metrics topic is always added; signals, reasons and the holding advice are added
        // only when non-empty, so the chip row always has at least one chip.
        List<String[]> topics = new ArrayList<>();
        topics.add(new String[]{"关键指标", metricsDetail(it)});
        if (sig != null && sig.length() > 0) topics.add(new String[]{"信号 " + sig.length(), joinLines(sig)});
        if (reasons != null && reasons.length() > 0) topics.add(new String[]{"评分依据", joinLines(reasons)});
        if (!holdWindow.isEmpty()) topics.add(new String[]{"怎么囤", holdWindow});
        components.addView(topicChips(topics));
        col.addView(components);

        MaterialButton toggle = Ui.outlined(ctx(), "查看指数构成", null);
        col.addView(toggle);
        toggle.setOnClickListener(v -> {
            AnimUtil.pulse(v);
            // Visibility is read before the animation starts, so the label and the chosen
            // animation always agree.
            boolean show = components.getVisibility() != View.VISIBLE;
            toggle.setText(show ? "收起" : "查看指数构成");
            if (show) AnimUtil.expandIn(components); else AnimUtil.collapseOut(components, null);
        });

        // 分位曲线面板，按钮切换展开/收起
        addChartSection(col, it.optString("ammo_id", ""), it.optString("name", ""));

        card.addView(col);
        // Each card sits inside a wrapper tagged with its ammo_id, so the wrapper, not the card,
        // is the child of the list.
        LinearLayout wrap = Ui.column(ctx());
        wrap.setTag(it.optString("ammo_id", ""));
        wrap.addView(card);
        return wrap;
    }

    /** 话题入口：把几块长内容收进一排按钮，点哪个展开哪个，再点一次收起。 */
    private LinearLayout topicChips(List<String[]> topics) {
        LinearLayout col = Ui.column(ctx());
        col.addView(Ui.divider(ctx()));
        LinearLayout row = Ui.row(ctx());
        row.setPadding(0, Ui.dp(ctx(), 10), 0, Ui.dp(ctx(), 6));
        TextView detail = Ui.wrap(ctx(), "");
        detail.setTextColor(ThemeManager.sub(ctx()));
        detail.setBackground(Ui.rounded(Ui.blend(ThemeManager.cardAlt(ctx()),
                ThemeManager.primary(ctx()), 0.06f), Ui.dp(ctx(), 10), 0, 0));
        detail.setPadding(Ui.dp(ctx(), 12), Ui.dp(ctx(), 10), Ui.dp(ctx(), 12), Ui.dp(ctx(), 10));
        detail.setVisibility(View.GONE);
        // A one-element array, because the click lambdas can only capture effectively final locals
        // but must change the active index; -1 means none.
        int[] active = {-1};
        List<MaterialButton> chips = new ArrayList<>();
        for (int i = 0; i < topics.size(); i++) {
            final int chip = i;
            MaterialButton b = Ui.outlined(ctx(), topics.get(i)[0], null);
            b.setTextSize(12);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
            lp.setMargins(0, 0, Ui.dp(ctx(), 6), 0);
            b.setLayoutParams(lp);
            b.setOnClickListener(v -> {
                AnimUtil.pulse(v);
                if (active[0] == chip && detail.getVisibility() == View.VISIBLE) {
                    AnimUtil.collapseOut(detail, null);
                    active[0] = -1;
                    // Uses the same tint arguments the loop below gives to unselected chips.
                    Ui.tint(b, 0, ThemeManager.primary(ctx()));
                    return;
                }
                active[0] = chip;
                detail.setText(topics.get(chip)[1]);
                if (detail.getVisibility() != View.VISIBLE) AnimUtil.expandIn(detail);
                for (int j = 0; j < chips.size(); j++) {
                    MaterialButton c = chips.get(j);
                    Ui.tint(c, j == chip ? ThemeManager.primary(ctx()) : 0,
                            j == chip ? ThemeManager.card(ctx()) : ThemeManager.primary(ctx()));
                }
            });
            chips.add(b);
            row.addView(b);
        }
        col.addView(row);
        col.addView(detail);
        return col;
    }

    /** 在说明旁边加一个小问号，只展开这一条说明。想看哪条才打开哪条。 */
    private void addInlineQuestion(LinearLayout col, LinearLayout head, String label, String text) {
        TextView q = Ui.text(ctx(), "?", 12, ThemeManager.primary(ctx()), true);
        int box = Ui.dp(ctx(), 20);
        q.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(box, box);
        lp.setMargins(Ui.dp(ctx(), 18), 0, 0, 0);
        q.setLayoutParams(lp);
        // A circle (radius half the 20dp box) filled with the primary color at alpha 34 of 255.
        q.setBackground(Ui.rounded(Color.argb(34, Color.red(ThemeManager.primary(ctx())),
                Color.green(ThemeManager.primary(ctx())), Color.blue(ThemeManager.primary(ctx()))), box / 2, 0, 0));
        q.setContentDescription(label + "，点开看说明");
        TextView detail = Ui.wrap(ctx(), text);
        detail.setTextColor(ThemeManager.sub(ctx()));
        detail.setBackground(Ui.rounded(Ui.blend(ThemeManager.cardAlt(ctx()),
                ThemeManager.primary(ctx()), 0.06f), Ui.dp(ctx(), 10), 0, 0));
        detail.setPadding(Ui.dp(ctx(), 12), Ui.dp(ctx(), 10), Ui.dp(ctx(), 12), Ui.dp(ctx(), 10));
        ((LinearLayout.LayoutParams) detail.getLayoutParams()).topMargin = Ui.dp(ctx(), 8);
        ((LinearLayout.LayoutParams) detail.getLayoutParams()).bottomMargin = Ui.dp(ctx(), 4);
        detail.setVisibility(View.GONE);
        q.setOnClickListener(v -> {
            AnimUtil.pulse(v);
            boolean show = detail.getVisibility() != View.VISIBLE;
            // Shows "×" while the help is open and "?" when closed.
            q.setText(show ? "×" : "?");
            if (show) AnimUtil.expandIn(detail); else AnimUtil.collapseOut(detail, null);
        });
        head.addView(q);
        col.addView(head);
        col.addView(detail);
    }

    /**
     * Each entry becomes "· entry" plus a newline, and trim drops the last newline; ["a","b"]
     * gives "· a\n· b".
     */
    private String joinLines(JSONArray a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length(); i++) sb.append("· ").append(a.optString(i, "")).append("\n");
        return sb.toString().trim();
    }

    /**
     * %% prints a literal percent sign and %+.1f always shows the sign, so a trend of 2.4 prints
     * "+2.4%". Missing fields print as 0.
     */
    private String metricsDetail(JSONObject it) {
        return String.format(Locale.CHINA,
                "现价：现在买一发要多少哈夫币。\n参考价：算手续费时用的基准价，接近最近一个月的常见价位。\n\n"
                        + "现价 %.2f\n参考价 %.2f\n30日分位 %.1f\n7日趋势 %+.1f%%\n30日均价 %.2f\n最优卖价 %.2f\n\n"
                        + "卖出时保证金约 3%% + 手续费约 10%%，到手约 87%%。",
                it.optDouble("price", 0), it.optDouble("reference_price", 0),
                it.optDouble("percentile_30d", 0), it.optDouble("trend_7d", 0),
                it.optDouble("mean_30d", 0), it.optDouble("optimal_sell_price", 0));
    }

    /** 指数构成里的一行：名称、分数、问号说明和进度条。 */
    private LinearLayout componentRow(String name, double value, int max, String help) {
        LinearLayout box = Ui.column(ctx());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.setMargins(0, 0, 0, Ui.dp(ctx(), 8));
        box.setLayoutParams(lp);
        box.addView(Ui.divider(ctx()));
        LinearLayout head = Ui.row(ctx());
        TextView nameView = Ui.text(ctx(), name, 13, ThemeManager.text(ctx()), false);
        nameView.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        head.addView(nameView);
        int accent = ThemeManager.primary(ctx());
        TextView score = Ui.text(ctx(), String.format(Locale.CHINA, "%.1f / %d", value, max),
                12, accent, true);
        score.setBackground(Ui.rounded(Color.argb(34, Color.red(accent),
                Color.green(accent), Color.blue(accent)), Ui.dp(ctx(), 10), 0, 0));
        score.setPadding(Ui.dp(ctx(), 8), Ui.dp(ctx(), 3), Ui.dp(ctx(), 8), Ui.dp(ctx(), 3));
        head.addView(score);
        // Adds the head row and its help text into box, so the child order is divider, head, help,
        // then the bar.
        addInlineQuestion(box, head, name, help);
        ProgressBar bar = new ProgressBar(ctx(), null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(ctx(), 6));
        barLp.setMargins(0, Ui.dp(ctx(), 7), 0, 0);
        bar.setLayoutParams(barLp);
        bar.setMax(100);
        bar.setProgressTintList(ColorStateList.valueOf(accent));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(
                Ui.blend(ThemeManager.cardAlt(ctx()), ThemeManager.outline(ctx()), 0.6f)));
        Ui.roundProgress(bar, Ui.dp(ctx(), 3));
        box.addView(bar);
        AnimUtil.growProgress(bar, max > 0 ? (int) Math.max(0,
                Math.min(100, Math.round(value / max * 100.0))) : 0);
        return box;
    }

    /** 卡片里内嵌的分位曲线，按钮切换展开/收起。 */
    private void addChartSection(LinearLayout col, String ammoId, String name) {
        ChartPanel panel = new ChartPanel(ctx(), st, ammoId, name);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.setMargins(0, Ui.dp(ctx(), 6), 0, Ui.dp(ctx(), 14));
        panel.setLayoutParams(lp);
        col.addView(panel);
        MaterialButton toggle = Ui.outlined(ctx(), "查看分位曲线", v -> { panel.toggle();
                    ((MaterialButton) v).setText(panel.isOpen() ? "收起" : "查看分位曲线"); });
        panel.setOnClose(() -> toggle.setText("查看分位曲线"));
        LinearLayout.LayoutParams tp = (LinearLayout.LayoutParams) toggle.getLayoutParams();
        tp.topMargin = Ui.dp(ctx(), 2); tp.bottomMargin = Ui.dp(ctx(), 6);
        toggle.setLayoutParams(tp);
        col.addView(toggle);
    }

    /* ---------------- 所有子弹价格 ---------------- */

    private void buildPrices() {
        // Header with search field, sort spinner and refresh button, then the card list and a
        // previous/next page bar, and finally the first load.
        LinearLayout panel = Ui.glassCard(ctx());
        LinearLayout col = Ui.column(ctx());
        col.addView(Ui.title(ctx(), "所有子弹价格"));
        col.addView(Ui.wrap(ctx(), "所有弹种的最新价格，不是推荐榜。"));

        col.addView(Ui.label(ctx(), "搜索弹种名称 / 口径 / 编号"));
        search = Ui.edit(ctx(), "例如 5.45、M855、9x19", InputType.TYPE_CLASS_TEXT);
        col.addView(search);

        col.addView(Ui.label(ctx(), "排序方式"));
        Spinner sort = Ui.spinner(ctx(), new ArrayList<>(Arrays.asList(SORT_LABELS)));
        // The stored position is applied before the listener is attached, and each later selection
        // saves the position and reloads.
        sort.setSelection(sortPos);
        sort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                sortPos = pos; Ui.markSelected(sort, pos); loadPrices();
            }
            public void onNothingSelected(AdapterView<?> p) { }
        });
        col.addView(sort);

        col.addView(Ui.button(ctx(), "查询 / 刷新价格", v -> loadPrices()));
        priceStatus = Ui.wrap(ctx(), "正在读取全部品种行情…");
        col.addView(priceStatus);
        panel.addView(col);
        content.addView(panel);

        priceList = Ui.column(ctx());
        content.addView(priceList);

        LinearLayout nav = Ui.row(ctx());
        nav.setGravity(Gravity.CENTER_VERTICAL);
        nav.setPadding(0, Ui.dp(ctx(), 8), 0, 0);
        View prev = Ui.tonalFlex(ctx(), "上一页", v -> {
            // Stepping back slides the new page in from the left (direction -1); on page 0 nothing
            // happens.
            if (pricePage > 0) { pricePage--; renderPricePage(false, -1); }
        });
        nav.addView(prev);
        pricePageText = Ui.text(ctx(), "1 / 1", 13, ThemeManager.sub(ctx()), false);
        pricePageText.setGravity(Gravity.CENTER);
        pricePageText.setPadding(Ui.dp(ctx(), 12), 0, Ui.dp(ctx(), 12), 0);
        nav.addView(pricePageText);
        View next = Ui.tonalFlex(ctx(), "下一页", v -> {
            // Same page formula as renderPricePage: 11 items give 3 pages, so page index 2 is the
            // last one that can be reached.
            int maxPage = Math.max(1, (priceItems.size() + PRICE_PAGE_SIZE - 1) / PRICE_PAGE_SIZE);
            if (pricePage + 1 < maxPage) { pricePage++; renderPricePage(false, 1); }
        });
        nav.addView(next);
        content.addView(nav);

        // 自动搜索：停止输入 400ms 后自动查询
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) {
                // Each edit cancels the pending runnable before posting a new one, so a query is
                // sent only once typing has paused for 400ms.
                if (searchDebounce != null) search.removeCallbacks(searchDebounce);
                searchDebounce = IndexFragment.this::loadPrices;
                search.postDelayed(searchDebounce, 400);
            }
        });

        loadPrices();
    }

    private void loadPrices() {
        // Nothing to fill until buildPrices has created the list.
        if (priceList == null) return;
        String query = search == null ? "" : search.getText().toString().trim();
        // Clamps the spinner position into the key array, e.g. a position of 7 picks index 4.
        String key = SORT_KEYS[Math.max(0, Math.min(SORT_KEYS.length - 1, sortPos))];
        AnimUtil.fadeText(priceStatus, "正在读取全部品种行情…");
        // The request number is captured here and compared with the field when the reply arrives.
        final int ask = ++priceAsks;
        async(() -> BackendClient.ammoPrices(st, query, key),
                json -> {
                    // A reply that arrives after leaving the prices tab, or after a newer query was sent, is dropped.
                    if (current != TAB_PRICES || ask != priceAsks) return;
                    try {
                        JSONObject obj = new JSONObject(json);
                        JSONArray items = obj.optJSONArray("items");
                        // A reply without "items" leaves the previous list and page untouched.
                        if (items == null) { AnimUtil.fadeText(priceStatus, "没读到品种列表"); return; }
                        updatePriceStatus(obj, items, query);
                        // The list is replaced and the page reset only for an accepted reply, so a
                        // new search always starts on page 1.
                        priceItems.clear();
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject it = items.optJSONObject(i);
                            if (it != null) priceItems.add(it);
                        }
                        pricePage = 0;
                        renderPricePage(true, 0);
                    } catch (Exception e) {
                        AnimUtil.fadeText(priceStatus, "读取价格失败：" + e.getMessage());
                    }
                },
                e -> { if (current == TAB_PRICES && ask == priceAsks) AnimUtil.fadeText(priceStatus, offlineText()); });
    }

    /**
     * Clamps the page, adds the cards for its slice, shows an empty card when there are no items,
     * and updates the "page / pages" text. A fresh load uses the list animation; paging fades the
     * list in from alpha 0.15 while sliding 60 px in the paging direction, or not sliding at all
     * for direction 0.
     */
    private void renderPricePage(boolean animate, int direction) {
        if (priceList == null) return;
        priceList.removeAllViews();
        int total = priceItems.size();
        int pages = Math.max(1, (total + PRICE_PAGE_SIZE - 1) / PRICE_PAGE_SIZE);
        // Keeps the page valid if the list shrank, e.g. page 4 with 12 items (3 pages) becomes
        // page 2.
        if (pricePage >= pages) pricePage = pages - 1;
        if (pricePage < 0) pricePage = 0;

        // Page 2 with 12 items gives start 10 and end 12, so only the last two cards are added.
        int start = pricePage * PRICE_PAGE_SIZE;
        int end = Math.min(start + PRICE_PAGE_SIZE, total);
        for (int i = start; i < end; i++) {
            priceList.addView(priceCard(priceItems.get(i)));
        }
        if (total == 0) {
            LinearLayout empty = Ui.card(ctx());
            empty.addView(Ui.wrap(ctx(), "没有匹配的弹种，换个关键字试试。"));
            priceList.addView(empty);
        }
        if (pricePageText != null) {
            pricePageText.setText((pricePage + 1) + " / " + pages);
        }
        if (animate) {
            Ui.animate(priceList);
        } else {
            // 翻页：按翻页方向横向滑入
            float dx = direction > 0 ? 60f : direction < 0 ? -60f : 0f;
            priceList.animate().cancel();
            priceList.setAlpha(0.15f);
            priceList.setTranslationX(dx);
            priceList.animate().alpha(1f).translationX(0f).setDuration(220)
                    .setInterpolator(new DecelerateInterpolator(1.6f)).withLayer().start();
        }
    }

    private void updatePriceStatus(JSONObject obj, JSONArray items, String query) {
        // The search prefix appears only for a non-empty query; "M855" with 3 items reads
        // "搜索「M855」 · 共 3 个品种".
        String scope = query == null || query.isEmpty() ? "" : "搜索「" + query + "」 · ";
        AnimUtil.fadeText(priceStatus, scope
                + "共 " + items.length() + " 个品种");
    }

    /**
     * Builds a price card: the name with its caliber (default "未标注口径") and grade, the price
     * rounded to whole units by %.0f, two lines of 30-day statistics, and a chart section. Like
     * the index cards, it is wrapped in a column tagged with its ammo_id.
     */
    private LinearLayout priceCard(JSONObject it) {
        LinearLayout card = Ui.card(ctx());
        LinearLayout col = Ui.column(ctx());

        LinearLayout head = Ui.row(ctx());
        head.setPadding(0, Ui.dp(ctx(), 4), 0, Ui.dp(ctx(), 4));
        LinearLayout left = Ui.column(ctx());
        left.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        left.addView(Ui.text(ctx(), it.optString("name", ""), 15, ThemeManager.text(ctx()), true));
        left.addView(Ui.label(ctx(), it.optString("caliber", "未标注口径")
                + " · " + it.optString("grade", "")));
        head.addView(left);
        head.addView(Ui.text(ctx(),
                "¥" + String.format(Locale.CHINA, "%.0f", it.optDouble("price", 0)),
                19, ThemeManager.primary(ctx()), true));
        col.addView(head);

        col.addView(Ui.wrap(ctx(), String.format(Locale.CHINA,
                "参考价 %.0f ｜ 30日分位 %.1f ｜ 7日趋势 %+.1f%% ｜ 30日均价 %.0f",
                it.optDouble("reference_price", 0),
                it.optDouble("percentile_30d", 0),
                it.optDouble("trend_7d", 0),
                it.optDouble("mean_30d", 0))));
        col.addView(Ui.label(ctx(), String.format(Locale.CHINA,
                "30日低 %.0f / 高 %.0f ｜ %d 条快照 ｜ 购买指数 %.1f ｜ 最优卖价 %.0f",
                it.optDouble("low_30d", 0),
                it.optDouble("high_30d", 0),
                it.optInt("samples_30d", 0),
                it.optDouble("buy_index", 0),
                it.optDouble("optimal_sell_price", 0))));
        addChartSection(col, it.optString("ammo_id", ""), it.optString("name", ""));

        card.addView(col);
        LinearLayout wrap = Ui.column(ctx());
        wrap.setTag(it.optString("ammo_id", ""));
        wrap.addView(card);
        return wrap;
    }

    @Override
    protected boolean pageEnterAnimation() {
        return false;
    }
}
