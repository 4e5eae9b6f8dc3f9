/*
 * Builds an earnings page entirely from views made in code. It has an overview card (total profit,
 * cost, market value, rate, item count), a per-item breakdown, a button that fetches server
 * prices, and a sell simulation card. refresh reads repo.summary() and rewrites every view from
 * it. It also keeps evals so runSim can index it by spinner position, and keeps full-precision
 * cost and value strings for showFullNumber. The price button runs BackendClient.feed on a
 * background thread through async; onFeed stores the prices in the repository and calls refresh.
 * refresh needs the views that build creates, and onResume refreshes again.
 */
package com.bravania.app.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravania.app.R;
import com.bravania.app.calc.FeeCalculator;
import com.bravania.app.calc.PortfolioCalculator;
import com.bravania.app.model.Eval;
import com.bravania.app.model.Summary;
import com.bravania.app.net.BackendClient;
import com.bravania.app.util.AnimUtil;
import com.bravania.app.util.Dialogs;
import com.bravania.app.util.Fmt;
import com.bravania.app.util.ThemeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 收益页。
 *
 * 做几件事：
 * 1) 最新价格：拉服务端价格，更新本地各品种现价。
 * 2) 收益概览：总投入-当前估值-总利润，各品种明细，并给出单条持仓的卖出模拟。
 */
public class AssetsFragment extends BasePage {

    /**
     * Created once in build and rewritten on every refresh.
     */
    private TextView tvProfit, tvCost, tvValue, tvRate, tvCount, tvServer;
    private LinearLayout breakdown;
    // 点「?」看完整数字用的原值，每次刷新写入
    private double lastProfit = 0;
    /**
     * Full-precision strings behind the abbreviated cost and value texts; showFullNumber reads
     * them at click time, so they match the latest refresh.
     */
    private String costFull = "0.00", valueFull = "0.00";
    private Spinner spSim;
    private EditText etSimPrice;
    private TextView tvSimResult;
    private LinearLayout simCard;

    /**
     * Filled in the same order as the spinner list, so spinner position i maps to evals.get(i).
     */
    private List<Eval> evals = new ArrayList<>();

    @Override
    protected void build() {
        // ====== 收益概览 ======
        LinearLayout ov = Ui.glassCard(ctx());   // 首屏概览走玻璃卡片
        LinearLayout ovc = Ui.column(ctx());
        // 顶部 primary 色短色条
        View strip = new View(ctx());
        strip.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(ctx(), 36), Ui.dp(ctx(), 3)));
        strip.setBackgroundColor(ThemeManager.primary(ctx()));
        ovc.addView(strip);
        Ui.gap(ctx(), ovc);
        ovc.addView(Ui.label(ctx(), getString(R.string.assets_total_profit)));
        tvProfit = Ui.big(ctx(), "0.00"); tvProfit.setTextSize(38); ovc.addView(tvProfit);
        Ui.gap(ctx(), ovc);

        LinearLayout stats = Ui.row(ctx());
        // 投入 / 当前估值显示简写，点 ? 看完整数。完整值随 refresh() 写入字段，
        // ? 的 onClick(showFullNumber) 点击时读最新值。
        tvCost = Ui.text(ctx(), "0.00", 15, ThemeManager.text(ctx()), true);
        // The desc label is also the lookup key: showFullNumber chooses the number by searching
        // this text for the cost or valuation word, so renaming a label changes what its ? shows.
        stats.addView(cell(ovc.getContext(), "总投入", tvCost, true));
        tvValue = Ui.text(ctx(), "0.00", 15, ThemeManager.text(ctx()), true);
        stats.addView(cell(ovc.getContext(), "当前估值", tvValue, true));
        tvRate = Ui.text(ctx(), "0%", 15, ThemeManager.text(ctx()), true);
        // Rate and count pass canHelp false, so no ? is drawn for them.
        stats.addView(cell(ovc.getContext(), "涨跌幅", tvRate, false));
        tvCount = Ui.text(ctx(), "0", 15, ThemeManager.text(ctx()), true);
        stats.addView(cell(ovc.getContext(), "品种数", tvCount, false));
        ovc.addView(stats);

        ov.addView(ovc); page.addView(ov);

        // ====== 各品种明细 ======
        LinearLayout pb = Ui.card(ctx());
        LinearLayout pbc = Ui.column(ctx());
        pbc.addView(Ui.title(ctx(), getString(R.string.assets_breakdown)));
        breakdown = Ui.column(ctx());
        pbc.addView(breakdown);
        pb.addView(pbc); page.addView(pb);

        // ====== 拉取服务端最新价格 ======
        LinearLayout lf = Ui.card(ctx());
        LinearLayout lfc = Ui.column(ctx());
        lfc.addView(Ui.title(ctx(), "最新价格"));
        tvServer = Ui.wrap(ctx(), getString(R.string.hint_server_data));
        lfc.addView(tvServer);
        // feed runs off the main thread and its string result reaches onFeed on the main thread;
        // no error handler is passed, so failures end in BasePage's friendly toast.
        lfc.addView(Ui.tonal(ctx(), "刷新价格", v -> async(
                () -> BackendClient.feed(st), this::onFeed)));
        lf.addView(lfc); page.addView(lf);

        // ====== 卖出模拟：卖掉能赚多少 ======
        LinearLayout sc = Ui.card(ctx());
        simCard = Ui.column(ctx());
        simCard.addView(Ui.title(ctx(), "卖掉能赚多少"));
        simCard.addView(Ui.label(ctx(), "选个弹种、填个想卖的价，自动算到手和利润"));
        // The spinner starts empty; refresh later fills it through its adapter, and if getAdapter
        // returns null the list stays empty.
        spSim = Ui.spinner(ctx(), new ArrayList<>()); simCard.addView(spSim);
        etSimPrice = Ui.number(ctx(), "假设挂售价（单发）"); simCard.addView(etSimPrice);
        simCard.addView(Ui.button(ctx(), "开始模拟", v -> runSim()));
        tvSimResult = Ui.wrap(ctx(), ""); simCard.addView(tvSimResult);
        sc.addView(simCard); page.addView(sc);

        // The first refresh must come after every view above exists, since it writes to all of
        // them.
        refresh();
    }

    /** 刷新收益概览、各品种明细和卖出模拟下拉。 */
    private void refresh() {
        Summary s = repo.summary();
        evals = s.items;
        // A total of zero or more gets the up color, anything below zero the down color; profit
        // and rate share it.
        int color = s.profitTotal >= 0 ? ThemeManager.up(ctx()) : ThemeManager.down(ctx());
        tvProfit.setTextColor(color); tvRate.setTextColor(color);
        // 利润数字从上次的值滚动到新值
        AnimUtil.countUpMoney(tvProfit, lastProfit, s.profitTotal, true);
        lastProfit = s.profitTotal;
        // 完整原值存字段，供「点 ? 看完整数」读最新值
        costFull = Fmt.num(s.costTotal);
        valueFull = Fmt.num(s.marketValue);
        tvCost.setText(Fmt.abbrev(s.costTotal));      // 显示简写防截断，点 ? 看完整数
        tvValue.setText(Fmt.abbrev(s.marketValue));
        tvRate.setText(Fmt.pct(s.profitRate));
        tvCount.setText(String.valueOf(s.positionCount));

        // Rows are rebuilt from scratch each time, with a divider between items and none before
        // the first.
        breakdown.removeAllViews();
        if (evals.isEmpty()) {
            breakdown.addView(Ui.wrap(ctx(), getString(R.string.hint_no_data)));
        } else {
            for (int i = 0; i < evals.size(); i++) {
                if (i > 0) breakdown.addView(Ui.divider(ctx()));
                breakdown.addView(profitRow(evals.get(i)));
            }
        }

        // 卖出模拟下拉
        List<String> names = new ArrayList<>();
        for (Eval e : evals) names.add(e.position.name);
        // With no positions a placeholder entry is shown; runSim checks evals rather than the
        // spinner, so the placeholder is never simulated.
        if (names.isEmpty()) names.add("（先录入一笔持仓）");
        ArrayAdapter<String> ad = (ArrayAdapter<String>) spSim.getAdapter();
        if (ad != null) { ad.clear(); ad.addAll(names); ad.notifyDataSetChanged(); }
    }

    private LinearLayout profitRow(Eval e) {
        LinearLayout row = Ui.row(ctx());
        row.setPadding(0, Ui.dp(ctx(), 10), 0, Ui.dp(ctx(), 10));
        // Adds an 8dp bottom margin to the layout params already on the row.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) row.getLayoutParams();
        lp.setMargins(0,0,0, Ui.dp(ctx(),8)); row.setLayoutParams(lp);

        LinearLayout left = Ui.column(ctx());
        left.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        left.addView(Ui.text(ctx(), e.position.name, 14, ThemeManager.text(ctx()), true));
        // Unpriced items show a waiting note instead of prices, and a dash instead of profit with
        // no click handler.
        String info = e.priced
                ? "买入 " + Fmt.num(e.position.buyPrice) + " · 现价 " + Fmt.num(e.currentPrice)
                : "待同步实际价格";
        left.addView(Ui.label(ctx(), info));

        // 金额用简写防截断；点一下看完整数
        TextView tvp = Ui.text(ctx(),
                e.priced ? Fmt.signedAbbrev(e.profitTotal) : "—",
                15, e.profitTotal >= 0 ? ThemeManager.up(ctx()) : ThemeManager.down(ctx()), true);
        if (e.priced) tvp.setOnClickListener(v -> toast(Fmt.num(e.profitTotal) + " 哈夫币"));
        row.addView(left);
        row.addView(tvp);
        return row;
    }

    private void showFullNumber(String title) {
        /* 原值据 title 挑对应字段（刷新时已写）。 */
        String v;
        // Matching is by substring of the title; a title with neither word returns without showing
        // anything.
        if (title.contains("投入")) v = costFull + " 哈夫币";
        else if (title.contains("估值")) v = valueFull + " 哈夫币";
        else return;  // 其他 cell 无原值
        Dialogs.show(ctx(), Dialogs.builder(ctx()).setTitle(title).setMessage(v).setPositiveButton("知道了", null));
    }

    private LinearLayout cell(Context ctx, String desc, TextView v, boolean canHelp) {
        LinearLayout c = Ui.column(ctx);
        c.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout lab = Ui.row(ctx);
        lab.addView(Ui.label(ctx, desc));
        if (canHelp) {   // 仅金额 cell 有 ?
            TextView help = Ui.text(ctx, "?", 11, ThemeManager.primary(ctx), true);
            int sz = Ui.dp(ctx, 18);
            help.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sz, sz);
            lp.setMargins(Ui.dp(ctx, 2), 0, 0, 0);
            help.setLayoutParams(lp);
            help.setOnClickListener(vv -> showFullNumber(desc));
            lab.addView(help);
        }
        c.addView(lab); c.addView(v); return c;
    }


    @Override public void onResume() { super.onResume(); refresh(); }

    /** 拉到服务端最新价格，按 name 确保品种存在并记一笔价格。 */
    private void onFeed(String body) {
        try {
            // The body must be a JSON object with an "items" array. Without one, a message is
            // shown and the method returns before caching anything.
            JSONArray arr = new JSONObject(body).optJSONArray("items");
            if (arr == null) { tvServer.setText("还没拿到最新价格"); return; }
            int updated = 0;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject it = arr.optJSONObject(i);
                if (it == null) continue;
                String name = it.optString("name", "");
                double price = it.optDouble("price", 0);
                // Items with an empty name, or a price that is missing or at most 0, are skipped
                // and not counted. For example, three items where one has price 0 leave updated at
                // 2.
                if (name.isEmpty() || price <= 0) continue;
                double ref = it.optDouble("reference_price", 0);
                // An id is obtained by name through ensureAmmo, with the caliber and reference
                // price passed along, and each accepted item then records its price under that id.
                long ammoId = repo.ensureAmmo(name, it.optString("caliber", ""), ref);
                repo.addPrice(ammoId, price);
                updated++;
            }
            // The raw body is cached only after the whole loop succeeds; a JSON error jumps to the
            // catch, which shows its message instead.
            st.setCachedFeed(body);   // 缓存原始数据
            tvServer.setText("已同步 " + updated + " 个品种的最新价格");
            refresh();
        } catch (Exception e) {
            tvServer.setText("价格读取失败：" + e.getMessage());
        }
    }

    private void runSim() {
        if (evals.isEmpty()) { toast("先去「录入」页记一笔持仓"); return; }
        int idx = spSim.getSelectedItemPosition();
        // Guards against no selection (-1) or a position past the end of evals.
        if (idx < 0 || idx >= evals.size()) return;
        double target = Fmt.parse(etSimPrice.getText().toString(), -1);
        // Any parsed value of 0 or less, including the -1 fallback, is rejected.
        if (target <= 0) { toast("请填大于 0 的假设挂售价"); return; }
        Eval e = evals.get(idx);
        FeeCalculator.Quote q = PortfolioCalculator.simulate(e.position, target);
        // q.profit is per round, so it is scaled by qty. Example: profit 2.5, qty 400, buy price
        // 10 gives total profit 1000, cost 4000 and a rate of +25%. With a cost of 0 the rate is
        // shown as 0 to avoid dividing by zero.
        double profitTotal = q.profit * e.position.qty;       // 这组弹药总利润
        double costTotal = e.position.buyPrice * e.position.qty;       // 总投入
        /* 一屏几段：本次报价、费用明细、总投入/总利润、保本价与建议上限、结论。 */
        tvSimResult.setText(String.format(Locale.CHINA,
                "挂售价 %.2f ｜ 费率 %.3f%s\n保证金 %.2f ｜ 手续费 %.2f ｜ 单发到手 %.2f\n"
                        + "总投入 %.2f ｜ 总利润 %+.2f ｜ 利润率 %+.2f%%\n"
                        + "保本价 %.2f ｜ 建议上限 %.2f\n"
                        + "结论：%s",
                q.p, q.feeRate, q.penaltyZone ? "（惩罚区）" : "",
                q.deposit, q.fee, q.net,
                costTotal, profitTotal,
                costTotal > 0 ? (profitTotal / costTotal * 100.0) : 0,
                FeeCalculator.breakEvenPrice(e.position.buyPrice, q.r),
                FeeCalculator.suggestedPriceCap(q.r, e.position.buyPrice),
                profitTotal >= 0 ? "按这个价卖是赚的" : "按这个价卖是亏的"));
    }
}
