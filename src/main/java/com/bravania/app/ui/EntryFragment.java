/*
 * Builds a three-tab page for recording ammo purchases, asking an AI about one ammo type, and
 * managing holdings and settled trades. build() creates the tab strip and a content column, loads
 * the ammo option list (cached JSON first, then a backend fetch) and opens the manual tab.
 * switchTab() empties the content column and rebuilds the chosen tab from scratch, and every data
 * change (save, settle, undo, delete) calls it so the list reflects the repository. The parsed
 * options list and the shared pickedOpt outlive these rebuilds. As a result, a type picked in the
 * selector dialog stays selected when moving between the manual and AI tabs.
 */
package com.bravania.app.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bravania.app.R;
import com.bravania.app.calc.FeeCalculator;
import com.bravania.app.model.ClosedTrade;
import com.bravania.app.model.Eval;
import com.bravania.app.model.Position;
import com.bravania.app.net.AiClient;
import com.bravania.app.net.BackendClient;
import com.bravania.app.util.AiHistory;
import com.bravania.app.util.AnimUtil;
import com.bravania.app.util.Dialogs;
import com.bravania.app.util.Fmt;
import com.bravania.app.util.Md;
import com.bravania.app.util.ThemeManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 录入页：三个标签——手动录入 / 问 AI / 持仓管理。
 * 持仓管理里有「已售」结算。
 */
public class EntryFragment extends BasePage {

    /**
     * Tab indices follow the label order passed to setLabels in build(); switchTab sends any value
     * other than 0 or 1 to the list tab.
     */
    private static final int TAB_MANUAL = 0, TAB_AI = 1, TAB_LIST = 2;
    /**
     * Choices shown in the AI question spinner; the first one is the fallback when the spinner
     * reports no selection.
     */
    private static final String[] AI_QUESTIONS = {
            "现在适合囤吗？", "现在价格偏高还是偏低？",
            "什么时候卖比较合适？", "按现在价格卖出能赚多少？", "接下来会涨还是跌？"};
    /**
     * Key under the "bravania_picker" preferences whose value is a comma-joined list of recently
     * picked option ids, newest first.
     */
    private static final String RECENT_AMMO_KEY = "ammo_recent";

    /**
     * Replaced wholesale by parseOptions, keeping the JSON order; the picker, the fingerprint and
     * the manual form all read it.
     */
    private final List<Opt> options = new ArrayList<>();
    /**
     * Survives tab switches because only views are rebuilt, so a pick made on one tab is already
     * shown by the selector on the other.
     */
    private Opt pickedOpt;            // 共用的"选中弹种"
    /**
     * Read by the loadOptions callback to decide whether to just toggle the name field or silently
     * rebuild the AI tab.
     */
    private int current = TAB_MANUAL;

    private LiquidTabs tabRow;
    private LinearLayout content;
    private LinearLayout historyBox;
    /**
     * Reassigned on every buildManual, so after a switch it can point at a detached view;
     * syncManualNameInput checks getParent() for that reason.
     */
    private EditText manualNameInput; // 手动录入里的手填名称（仅在没有候选时显示）

    @Override protected boolean pageEnterAnimation() { return false; }

    @Override
    protected void build() {
        // Order matters: content must exist before loadOptions, whose callback posts onto it, and
        // options must be loaded before switchTab so buildManual can hide the name field right
        // away.
        tabRow = new LiquidTabs(ctx());
        tabRow.setLabels(new String[]{getString(R.string.entry_tab_manual),
                getString(R.string.entry_tab_ai), getString(R.string.entry_tab_list)});
        tabRow.setOnTabSelected(this::switchTab);
        page.addView(tabRow);
        Ui.gap(ctx(), page);
        content = Ui.column(ctx());
        page.addView(content);

        loadOptions();
        switchTab(TAB_MANUAL, true);
    }

    private void switchTab(int tab) { switchTab(tab, true); }

    /**
     * Every call discards the old views, so input typed into a tab is lost when that tab is
     * rebuilt.
     */
    private void switchTab(int tab, boolean animate) {
        current = tab;
        tabRow.setSelected(tab, animate);
        content.removeAllViews();
        switch (tab) {
            case TAB_MANUAL: buildManual(); break;
            case TAB_AI: buildAi(); break;
            default: buildList(); break;
        }
        if (animate) {
            AnimUtil.staggerDeep(content, 2);
        } else {
            content.animate().cancel();
            content.setAlpha(1f);
            content.setTranslationY(0f);
        }
    }

    // ---------- 弹种候选 ----------

    /** 拉弹种候选列表。 */
    private void loadOptions() {
        // 先用上次拉到的缓存立即出候选
        String cached = st.cachedOptions();
        // Parsing the cache first makes the picker usable before the network answers; an empty
        // cache skips this step.
        if (!cached.isEmpty()) parseOptions(cached);
        // Taken before the fetch so the callback can tell whether the fresh list differs from what
        // the user already sees.
        String before = optionsFingerprint();
        async(() -> BackendClient.ammoOptions(st), json -> {
            st.setCachedOptions(json);
            parseOptions(json);
            // On the manual tab only the name field's visibility is adjusted rather than
            // rebuilding, so typed buy and quantity values survive.
            if (current == TAB_MANUAL) {
                content.postDelayed(this::syncManualNameInput, 440);
            } else if (!before.equals(optionsFingerprint()) && current == TAB_AI) {
                // 候选有变化时静默刷新一次 AI 页
                content.postDelayed(() -> {
                    // The delayed rebuild checks isAdded() because the fragment may have been
                    // detached during the 520 ms delay.
                    if (isAdded() && content != null) switchTab(current, false);
                }, 520);
            }
        }, e -> { /* 拉不到就算了，缓存里有就用缓存 */ });
    }

    /**
     * The name field is shown only while there are no options. For example, if options arrive
     * while the field is visible and still empty, it is concealed; if the user has already typed a
     * name, it stays visible.
     */
    private void syncManualNameInput() {
        if (manualNameInput == null || manualNameInput.getParent() == null || !isAdded()) return;
        boolean shouldShow = options.isEmpty();
        if (shouldShow == (manualNameInput.getVisibility() == View.VISIBLE)) return;
        if (!shouldShow && !manualNameInput.getText().toString().trim().isEmpty()) return;
        if (shouldShow) AnimUtil.revealBlock(manualNameInput);
        else AnimUtil.concealBlock(manualNameInput, null);
    }

    /**
     * Only id and price take part. Two options produce a string like "a|12.0;b|30.0;", so a change
     * of name, caliber, reference price or index alone does not count as a change.
     */
    private String optionsFingerprint() {
        StringBuilder sb = new StringBuilder();
        for (Opt o : options) sb.append(o.id).append('|').append(o.price).append(';');
        return sb.toString();
    }

    /**
     * A string that is not a JSON object throws before clear(), and a missing "options" array
     * returns early, so in both cases the previous list is kept. Entries that are not objects or
     * have an empty name are dropped.
     */
    private void parseOptions(String json) {
        try {
            JSONObject data = new JSONObject(json);
            JSONArray list = data.optJSONArray("options");
            if (list == null) return;
            options.clear();
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.optJSONObject(i);
                if (o == null) continue;
                Opt opt = new Opt();
                opt.id = o.optString("ammo_id", "");
                opt.name = o.optString("name", "");
                opt.caliber = o.optString("caliber", "");
                opt.price = o.optDouble("price", 0);
                opt.ref = o.optDouble("reference_price", 0);
                opt.index = o.optDouble("buy_index", 0);
                if (!opt.name.isEmpty()) options.add(opt);
            }
        } catch (Exception ignored) {}
    }

    /** 选弹种的入口：点开弹出选择框。 */
    private TextView ammoSelector() {
        // Reflects the shared pick, so a freshly rebuilt tab shows whatever was picked elsewhere.
        TextView view = Ui.text(ctx(), pickedOpt != null ? pickedOpt.toString()
                : "点这里选择弹种 ▾", 15, ThemeManager.text(ctx()), false);
        view.setPadding(Ui.dp(ctx(), 14), Ui.dp(ctx(), 13), Ui.dp(ctx(), 14), Ui.dp(ctx(), 13));
        view.setBackground(Ui.rounded(ThemeManager.cardAlt(ctx()), Ui.dp(ctx(), 14), 0, 0));
        // The picker rewrites this same view's text when an option is chosen, without rebuilding
        // the tab.
        view.setOnClickListener(v -> showAmmoPicker(view));
        return view;
    }

    /** 最近选过的弹种 id，按时间新→旧，存 SP。 */
    private List<String> recentAmmoIds() {
        // Blank pieces are trimmed away, so a stray trailing comma yields no empty id.
        String raw = ctx().getSharedPreferences("bravania_picker", Context.MODE_PRIVATE)
                .getString(RECENT_AMMO_KEY, "");
        List<String> ids = new ArrayList<>();
        if (raw.isEmpty()) return ids;
        for (String s : raw.split(",")) if (!s.trim().isEmpty()) ids.add(s.trim());
        return ids;
    }

    /**
     * Moves the id to the front and caps the list at 6. For example, [b, a, c] followed by
     * remembering a gives [a, b, c]. The picker shows at most 5 of these.
     */
    private void rememberAmmo(String id) {
        if (id == null || id.isEmpty()) return;
        List<String> ids = recentAmmoIds();
        ids.remove(id);
        ids.add(0, id);
        while (ids.size() > 6) ids.remove(ids.size() - 1);    // 只留最近 6 个
        StringBuilder sb = new StringBuilder();
        for (String s : ids) { if (sb.length() > 0) sb.append(','); sb.append(s); }
        ctx().getSharedPreferences("bravania_picker", Context.MODE_PRIVATE)
                .edit().putString(RECENT_AMMO_KEY, sb.toString()).apply();
    }

    /** 候选列表的一行：名称 + 口径 + 现价/指数，点哪选哪。 */
    private View optRow(Opt opt, View.OnClickListener onPick) {
        LinearLayout row = Ui.column(ctx());
        // The option rides on the tag so one shared click listener can recover which row was
        // tapped.
        row.setTag(opt);
        // Selection is compared by id, so an equal option from a re-parsed list is still
        // highlighted.
        boolean selected = pickedOpt != null && pickedOpt.id.equals(opt.id);
        row.setBackground(Ui.rounded(selected
                ? Ui.blend(ThemeManager.cardAlt(ctx()), ThemeManager.primary(ctx()), 0.16f)
                : ThemeManager.cardAlt(ctx()), Ui.dp(ctx(), 12), 0, 0));
        row.setPadding(Ui.dp(ctx(), 14), Ui.dp(ctx(), 10), Ui.dp(ctx(), 14), Ui.dp(ctx(), 10));
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.setMargins(0, Ui.dp(ctx(), 3), 0, Ui.dp(ctx(), 3));
        row.setLayoutParams(rlp);
        row.addView(Ui.text(ctx(), opt.name, 15, ThemeManager.text(ctx()), true));
        String cal = opt.caliber == null || opt.caliber.isEmpty() ? "未标注口径" : opt.caliber;
        // Price and index are rounded to whole numbers here, while the selector label shows only
        // the index.
        row.addView(Ui.label(ctx(), cal + "  ·  现价 " + String.format(Locale.CHINA, "%.0f", opt.price)
                + "  ·  指数 " + String.format(Locale.CHINA, "%.0f", opt.index)));
        row.setOnClickListener(onPick);
        return row;
    }

    /**
     * 选弹种弹窗（按需加载）：
     * 顶部搜索框（搜名称/口径/编号）→ 口径 chip 筛选 → "最近用过" → 一次只渲染前 40 条，
     * 列表底部「继续加载」点着再展开。
     */
    private void showAmmoPicker(TextView anchor) {
        // The dialog stacks a search box, caliber chips, a stats line, recently used rows and a
        // fixed-height scrolling list. Any change to the search text or the caliber chip reruns
        // reset, which refilters the options and renders them 40 at a time.
        LinearLayout wrap = Ui.column(ctx());
        wrap.setPadding(Ui.dp(ctx(), 24), Ui.dp(ctx(), 10), Ui.dp(ctx(), 24), 0);

        EditText search = Ui.edit(ctx(), "搜索名称 / 口径 / 编号", InputType.TYPE_CLASS_TEXT);
        wrap.addView(search);

        // 口径 chip 行：从列表里去重收集，点一下只剩这个口径
        final String[] calFilter = {null};
        // Distinct non-blank calibers in first-seen order; only the first 8 get a chip, plus the
        // leading "all" chip.
        List<String> cals = new ArrayList<>();
        for (Opt o : options) {
            String c = o.caliber == null ? "" : o.caliber.trim();
            if (!c.isEmpty() && !cals.contains(c)) cals.add(c);
        }
        HorizontalScrollView chipScroll = new HorizontalScrollView(ctx());
        chipScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout chipRow = Ui.row(ctx());
        chipScroll.addView(chipRow);
        wrap.addView(chipScroll);

        // chip 点击时要触发重新筛选，筛选逻辑在后面赋值，先声明占位
        final Runnable[] reset = new Runnable[1];
        List<String> chipLabels = new ArrayList<>();
        chipLabels.add("全部");
        for (int i = 0; i < Math.min(cals.size(), 8); i++) chipLabels.add(cals.get(i));
        List<TextView> chipViews = new ArrayList<>();
        for (String label : chipLabels) {
            TextView chip = Ui.text(ctx(), label, 13, ThemeManager.primary(ctx()), true);
            chip.setPadding(Ui.dp(ctx(), 14), Ui.dp(ctx(), 7), Ui.dp(ctx(), 14), Ui.dp(ctx(), 7));
            chip.setBackground(Ui.rounded(ThemeManager.cardAlt(ctx()), Ui.dp(ctx(), 18), 0, 0));
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            clp.setMargins(0, Ui.dp(ctx(), 8), Ui.dp(ctx(), 8), Ui.dp(ctx(), 4));
            chip.setLayoutParams(clp);
            chipRow.addView(chip);
            chipViews.add(chip);
            // The "all" label maps to null, which reset treats as no caliber filter.
            final String value = "全部".equals(label) ? null : label;
            chip.setOnClickListener(v -> {
                calFilter[0] = value;
                // chipViews also gets the later chips, so every click handler restyles all the chips.
                for (TextView c : chipViews) {
                    boolean on = c == chip;
                    c.setBackground(Ui.rounded(on ? ThemeManager.primary(ctx())
                            : ThemeManager.cardAlt(ctx()), Ui.dp(ctx(), 18), 0, 0));
                    c.setTextColor(on ? ThemeManager.card(ctx()) : ThemeManager.primary(ctx()));
                }
                reset[0].run();
            });
        }
        // Starts with the "all" chip highlighted, matching calFilter's initial null.
        if (!chipViews.isEmpty()) {       // 默认选中"全部"
            chipViews.get(0).setBackground(Ui.rounded(ThemeManager.primary(ctx()), Ui.dp(ctx(), 18), 0, 0));
            chipViews.get(0).setTextColor(ThemeManager.card(ctx()));
        }

        TextView stats = Ui.label(ctx(), "");
        wrap.addView(stats);

        LinearLayout recent = Ui.column(ctx());
        wrap.addView(recent);

        LinearLayout listBox = Ui.column(ctx());
        ScrollView scroll = new ScrollView(ctx());
        scroll.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(ctx(), 300)));
        scroll.addView(listBox);
        wrap.addView(scroll);

        // Shown before the list is filled because onPick needs the dialog reference to dismiss it.
        final AlertDialog dlg = Dialogs.show(ctx(),
                Dialogs.builder(ctx()).setTitle("选择弹种")
                        .setView(wrap).setNegativeButton("取消", null));

        // Sets the shared pick, relabels the anchor and records the id as recent. A null tag is
        // ignored, so only option rows act on it.
        View.OnClickListener onPick = v -> {
            Opt opt = (Opt) v.getTag();
            if (opt == null) return;
            pickedOpt = opt;
            anchor.setText(opt.toString());
            rememberAmmo(opt.id);
            dlg.dismiss();
        };

        // 当前过滤结果 + 已渲染条数；「继续加载」每次再吐 40 条
        final List<Opt>[] filtered = new List[]{new ArrayList<>()};
        final int[] rendered = {0};
        final Runnable[] appendMore = new Runnable[1];
        // For example, with 95 matches the first run shows rows 0 to 39 plus "95 − 40 = 55 more".
        // The next tap removes that button and shows 40 to 79 with 15 more. The third shows 80 to
        // 94 and adds no button.
        appendMore[0] = () -> {
            int idx = listBox.getChildCount() - 1;
            if (idx >= 0 && "more".equals(listBox.getChildAt(idx).getTag()))
                listBox.removeViewAt(idx);                    // 先拿掉旧的「继续加载」按钮
            int end = Math.min(rendered[0] + 40, filtered[0].size());
            for (int i = rendered[0]; i < end; i++) listBox.addView(optRow(filtered[0].get(i), onPick));
            rendered[0] = end;
            if (end < filtered[0].size()) {
                TextView more = Ui.text(ctx(), "▼ 继续加载（还有 "
                        + (filtered[0].size() - rendered[0]) + " 个）", 13,
                        ThemeManager.primary(ctx()), true);
                more.setTag("more");
                more.setGravity(Gravity.CENTER);
                more.setPadding(0, Ui.dp(ctx(), 14), 0, Ui.dp(ctx(), 14));
                more.setOnClickListener(v2 -> appendMore[0].run());
                listBox.addView(more);
            }
        };

        // The caliber must match ignoring case, and the lowercased query must be a substring of
        // "name caliber id", so searching by id works. The list is cleared and rendered is reset
        // to 0 before refilling.
        reset[0] = () -> {
            String q = search.getText().toString().trim().toLowerCase(Locale.CHINA);
            String cal = calFilter[0];
            List<Opt> list = new ArrayList<>();
            for (Opt o : options) {
                if (cal != null && !cal.equalsIgnoreCase(o.caliber == null ? "" : o.caliber)) continue;
                if (!q.isEmpty() && !(o.name + " " + (o.caliber == null ? "" : o.caliber)
                        + " " + o.id).toLowerCase(Locale.CHINA).contains(q)) continue;
                list.add(o);
            }
            filtered[0] = list;
            rendered[0] = 0;
            listBox.removeAllViews();
            stats.setText(list.isEmpty() ? "没有匹配的弹种，换个关键字或口径试试"
                    : "共 " + list.size() + " 个弹种");
            if (!list.isEmpty()) appendMore[0].run();
            // 最近用过：只在不过滤时显示，最多 5 个
            recent.removeAllViews();
            // Recent rows appear only with no query and no caliber filter. Ids no longer present
            // in options are skipped, and at most 5 rows are shown.
            if (q.isEmpty() && cal == null) {
                List<Opt> hit = new ArrayList<>();
                for (String id : recentAmmoIds()) {
                    for (Opt o : options) if (id.equals(o.id)) { hit.add(o); break; }
                    if (hit.size() >= 5) break;
                }
                if (!hit.isEmpty()) {
                    recent.addView(Ui.label(ctx(), "最近用过"));
                    for (Opt o : hit) recent.addView(optRow(o, onPick));
                    recent.addView(Ui.divider(ctx()));
                }
            }
        };
        // Each edit reruns the full filter, so the list always matches the current text.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { reset[0].run(); }
        });
        // Initial fill with no filter, which also shows the recently used rows.
        reset[0].run();
    }

    // ---------- 1. 手动录入 ----------

    private void buildManual() {
        LinearLayout card = Ui.card(ctx());
        LinearLayout body = Ui.column(ctx());
        body.addView(Ui.title(ctx(), getString(R.string.entry_tab_manual)));
        body.addView(Ui.label(ctx(), "选好弹种，记下买入成本，后面自动帮你算利润"));

        TextView pick = ammoSelector();
        body.addView(Ui.label(ctx(), getString(R.string.entry_pick_ammo)));
        body.addView(pick);
        // 有候选时先隐藏，候选加载后由 syncManualNameInput 调整显隐
        EditText nameInput = Ui.edit(ctx(), "弹种名称（选项为空时才需要手填）", InputType.TYPE_CLASS_TEXT);
        manualNameInput = nameInput;
        // Hidden whenever options exist at build time; the delayed syncManualNameInput may reveal
        // or hide it later.
        if (!options.isEmpty()) nameInput.setVisibility(View.GONE);
        body.addView(nameInput);

        EditText buyInput = Ui.number(ctx(), getString(R.string.entry_buy_price));
        EditText qtyInput = Ui.number(ctx(), getString(R.string.entry_qty));
        body.addView(buyInput);
        body.addView(qtyInput);

        TextView result = Ui.wrap(ctx(), "");
        body.addView(result);

        body.addView(Ui.button(ctx(), getString(R.string.entry_save), view -> {
            Opt opt = pickedOpt;
            // A picked option always wins; the typed name is used only when nothing has been
            // picked.
            String name = opt != null ? opt.name : nameInput.getText().toString().trim();
            double buy = Fmt.parse(buyInput.getText().toString(), -1);
            // The cast truncates, so entering 2.9 rounds stored rounds to 2.
            long qty = (long) Fmt.parse(qtyInput.getText().toString(), -1);
            // Rejects a missing name and any buy price or quantity at or below zero, which
            // includes unparsable text if parse yields its -1 default.
            if (name.isEmpty() || buy <= 0 || qty <= 0) {
                toast("请选弹种（或手填名称），买入价和发数都要大于 0");
                return;
            }
            String caliber = opt != null ? opt.caliber : "";
            double ref = opt != null ? opt.ref : 0;
            // The option's current price is recorded against the ammo id only when positive; a
            // hand-typed name gets an empty caliber and a zero reference.
            long ammoId = repo.ensureAmmo(name, caliber, ref);
            if (opt != null && opt.price > 0) repo.addPrice(ammoId, opt.price);

            Position pos = new Position();
            pos.ammoId = ammoId;
            pos.name = name;
            pos.caliber = caliber;
            pos.buyPrice = buy;
            pos.qty = qty;
            // New lots always start as single-round groups with no target rate and holding status,
            // timestamped now.
            pos.qtyPerGroup = 1;
            pos.refPrice = ref;
            pos.targetRate = 0;
            pos.buyTs = System.currentTimeMillis();
            pos.status = Position.HOLDING;
            repo.addPosition(pos);

            result.setText("已录入：" + name + " · 买入 " + Fmt.num(buy) + " × " + qty + " 发");
            toast(getString(R.string.entry_saved));
            // Only the numeric fields are cleared, so the same type can be entered again as
            // another lot.
            buyInput.setText("");
            qtyInput.setText("");
        }));
        card.addView(body);
        content.addView(card);
    }

    // ---------- 2. 问 AI ----------

    private void buildAi() {
        LinearLayout card = Ui.card(ctx());
        LinearLayout body = Ui.column(ctx());
        body.addView(Ui.title(ctx(), getString(R.string.entry_tab_ai)));
        body.addView(Ui.wrap(ctx(), getString(R.string.entry_ai_hint)));

        TextView pick = ammoSelector();
        body.addView(Ui.label(ctx(), getString(R.string.entry_pick_ammo)));
        body.addView(pick);

        body.addView(Ui.label(ctx(), "想问什么"));
        Spinner questionSpinner = Ui.spinner(ctx(), new ArrayList<>(Arrays.asList(AI_QUESTIONS)));
        body.addView(questionSpinner);

        TextView result = Ui.wrap(ctx(), "");
        body.addView(Ui.button(ctx(), getString(R.string.entry_ai_run), view -> {
            // AI configuration is checked before the pick, so an unconfigured setup reports that
            // first.
            if (!st.aiConfigured()) {
                toast("先去「我的 → AI 接口」填 Key 并自动读取模型");
                return;
            }
            Opt opt = pickedOpt;
            if (opt == null) {
                toast("请先登录，获取弹种列表");
                return;
            }
            String question = questionSpinner.getSelectedItem() == null
                    ? AI_QUESTIONS[0] : questionSpinner.getSelectedItem().toString();
            // Captured now so a later pick in the selector cannot change which ammo this request
            // and its history entry refer to.
            String id = opt.id;
            result.setText("正在查询行情并询问 AI…");
            // Two chained async calls: the backend builds a prompt for the ammo and question, then
            // that prompt plus the local block is sent to the AI client.
            async(() -> BackendClient.aiPrompt(st, id, question), json -> {
                try {
                    // 服务端提示词后面接上本地持仓利润
                    String prompt = new JSONObject(json).optString("prompt", "") + localProfitBlock(opt.name);
                    async(() -> AiClient.ask(prompt, st), answer -> {
                        result.setText(Md.render(answer));
                        // The answer is stored with its id, name and question, and the history
                        // card is redrawn at once.
                        AiHistory.add(ctx(), id, opt.name, question, answer);
                        renderHistory();
                    });
                } catch (Exception e) {
                    result.setText("提示词解析失败：" + e.getMessage());
                }
            });
        }));
        body.addView(Ui.label(ctx(), getString(R.string.entry_ai_result)));
        body.addView(result);
        card.addView(body);
        content.addView(card);

        // 历史记录卡：每次分析存本地，点开看全文
        LinearLayout hcard = Ui.card(ctx());
        LinearLayout hbody = Ui.column(ctx());
        hbody.addView(Ui.title(ctx(), "历史记录"));
        historyBox = Ui.column(ctx());
        hbody.addView(historyBox);
        hbody.addView(Ui.textButton(ctx(), "清空历史", v -> {
            AiHistory.clear(ctx());
            renderHistory();
        }));
        hcard.addView(hbody);
        content.addView(hcard);
        renderHistory();
    }

    private void renderHistory() {
        // historyBox stays null until the AI tab has been built once, so calls before that do
        // nothing.
        if (historyBox == null) return;
        historyBox.removeAllViews();
        List<AiHistory.Item> items = AiHistory.list(ctx());
        if (items.isEmpty()) {
            historyBox.addView(Ui.label(ctx(), "还没有分析记录，点「询问 AI」后会保存在这里。"));
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) historyBox.addView(Ui.divider(ctx()));
            historyBox.addView(historyRow(items.get(i)));
        }
    }

    private LinearLayout historyRow(AiHistory.Item it) {
        // Falls back to the stored ammo field when the entry was saved without a name.
        String title = it.name.isEmpty() ? it.ammo : it.name;
        LinearLayout row = Ui.row(ctx());
        row.setPadding(0, Ui.dp(ctx(), 10), 0, Ui.dp(ctx(), 10));

        LinearLayout texts = Ui.column(ctx());
        // Zero width with weight 1 lets the text take all remaining width, pushing the arrow to
        // the right edge.
        texts.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        texts.addView(Ui.text(ctx(), title, 14, ThemeManager.text(ctx()), true));
        texts.addView(Ui.label(ctx(), Fmt.date(it.ts) + " · " + it.question));
        row.addView(texts);

        row.addView(Ui.text(ctx(), "›", 20, ThemeManager.sub(ctx()), false));

        row.setOnClickListener(v -> {
            AnimUtil.pulse(v);
            Dialogs.show(ctx(), Dialogs.builder(ctx())
                    .setTitle(title + " · " + it.question)
                    .setMessage(Md.render(it.answer))
                    .setPositiveButton("关闭", null)
                    .setCancelable(true));
        });
        return row;
    }

    /**
     * 把本地这个弹种的持仓与利润拼成一段，接到提示词后面。
     */
    private String localProfitBlock(String ammoName) {
        StringBuilder sb = new StringBuilder("\n【我的持仓与利润】\n");
        boolean any = false;
        // 按名称匹配本地持仓
        for (Eval e : repo.evaluations()) {
            if (!e.position.name.equals(ammoName)) continue;
            any = true;
            sb.append(String.format(Locale.CHINA, "- 买入单发价 B=%.2f，数量 %d 发，当前价 P=%.2f，"
                            + "卖出到手 %.2f，单发利润 %.2f，总利润 %.2f，涨跌幅 %s\n",
                    e.position.buyPrice, e.position.qty, e.currentPrice, e.netPerRound,
                    e.profitPerRound, e.profitTotal, Fmt.pct(e.profitRate)));
        }
        // With no match the AI is told to base its analysis on the market only.
        if (!any) sb.append("- 暂无这个弹种的持仓，请只根据行情分析。\n");
        return sb.toString();
    }

    // ---------- 3. 持仓管理 ----------

    /**
     * 「结算已售」：弹一个小窗口，默认填当前价，可以改；
     * 确认后结算并归档，计入已实现利润。
     */
    private void showSoldDialog(Eval e) {
        LinearLayout wrap = Ui.column(ctx());
        wrap.setPadding(Ui.dp(ctx(), 24), Ui.dp(ctx(), 8), Ui.dp(ctx(), 24), 0);
        wrap.addView(Ui.wrap(ctx(), "这一步会把成交结算并归档，计入「已实现利润」，之后可以撤销。\n"
                + "和红色「删除记录」不同，删除会把数据彻底抹掉。"));
        wrap.addView(Ui.divider(ctx()));
        EditText priceInput = Ui.number(ctx(), "实际卖出单发价");
        // Prefilled with the evaluated current price so an unchanged sale needs only a confirm.
        priceInput.setText(String.valueOf(e.currentPrice));     // 默认当前价，成交没变就直接确认
        wrap.addView(priceInput);
        TextView preview = Ui.wrap(ctx(), "");
        wrap.addView(preview);

        Runnable up = () -> {
            double pSold = Fmt.parse(priceInput.getText().toString(), -1);
            if (pSold <= 0) { preview.setText("请填有效成交价"); return; }
            // Falls back to the sold price as reference when the position has none. For example,
            // with buy 100, quantity 50 and net 110 per round, profit is (110 − 100) × 50 = 500
            // and the rate is 500 / (100 × 50) × 100 = 10%.
            double ref = e.position.refPrice > 0 ? e.position.refPrice : pSold;
            double netSold = FeeCalculator.netProceeds(pSold, ref);
            double totalProfit = (netSold - e.position.buyPrice) * e.position.qty;
            preview.setText(String.format(Locale.CHINA,
                    "单发到手 %.2f（精确）｜ 已实现利润 %s（%+.2f）｜ 利润率 %+.2f%%",
                    netSold, Fmt.signedAbbrev(totalProfit), totalProfit,
                    totalProfit / (e.position.buyPrice * e.position.qty) * 100.0));
        };
        // Run once for the prefilled price; afterwards each text change reruns it.
        up.run();
        priceInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { up.run(); }
            @Override public void afterTextChanged(Editable s) {}
        });

        Dialogs.show(ctx(), Dialogs.builder(ctx()).setTitle("结算这笔成交")
                .setView(wrap)
                .setNegativeButton("取消", null)
                .setPositiveButton("确认结算", (d, w) -> {
                    // Recomputed here rather than read from the preview, so the toast always
                    // matches the confirmed text.
                    double pSold = Fmt.parse(priceInput.getText().toString(), -1);
                    if (pSold <= 0) { toast("成交价无效"); return; }
                    double ref = e.position.refPrice > 0 ? e.position.refPrice : pSold;
                    double netSold = FeeCalculator.netProceeds(pSold, ref);
                    double totalProfit = (netSold - e.position.buyPrice) * e.position.qty;
                    // The repository receives the gross sold price; the profit in the toast is
                    // computed locally from net proceeds.
                    repo.markSold(e.position, pSold);
                    toast(String.format(Locale.CHINA,
                            "已结算归档，已实现利润 %s（%+.2f）", Fmt.signedAbbrev(totalProfit), totalProfit));
                    switchTab(TAB_LIST);
                }));

        // 弹窗打开后拉最新成交价。
        // 拉回来只改默认值；若用户已经在输自己的数就不覆盖。
        final String seeded = priceInput.getText().toString();
        async(() -> BackendClient.feed(st), json -> {
            try {
                JSONArray list = new JSONObject(json).optJSONArray("items");
                if (list == null) return;
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.optJSONObject(i);
                    if (item == null) continue;
                    // Only the first feed item with the same name is used; the loop returns after
                    // it even if its price is not positive.
                    if (!e.position.name.equals(item.optString("name", ""))) continue;
                    double traded = item.optDouble("price", 0);
                    if (traded > 0) {
                        // Recorded whether or not the input is overwritten.
                        repo.addPrice(e.position.ammoId, traded);       // 顺手记进价格底稿
                        if (priceInput.getText().toString().equals(seeded))
                            priceInput.setText(String.format(Locale.CHINA, "%.2f", traded));
                    }
                    return;
                }
            } catch (Exception ignored) {}
        });
    }

    /** 持仓列表 + 已成交归档。 */
    private void buildList() {
        LinearLayout card = Ui.card(ctx());
        LinearLayout body = Ui.column(ctx());
        body.addView(Ui.title(ctx(), getString(R.string.entry_tab_list)));
        // Every evaluation gets a row, separated by dividers; an empty result shows the no-data
        // hint.
        List<Eval> evals = repo.evaluations();
        if (evals.isEmpty()) {
            body.addView(Ui.wrap(ctx(), getString(R.string.hint_no_data)));
        } else {
            for (int i = 0; i < evals.size(); i++) {
                if (i > 0) body.addView(Ui.divider(ctx()));
                body.addView(positionRow(evals.get(i)));
            }
        }
        card.addView(body);
        content.addView(card);

        // 已实现利润汇总 + 归档列表
        List<ClosedTrade> closed = repo.listClosed();
        LinearLayout summaryCard = Ui.card(ctx());
        LinearLayout sb = Ui.column(ctx());
        sb.addView(Ui.title(ctx(), "已成交归档"));
        // Shown abbreviated and colored by sign; tapping it shows the full value.
        double total = repo.realizedProfit();
        TextView sumTv = Ui.text(ctx(), "已实现总利润 " + Fmt.signedAbbrev(total), 18,
                total >= 0 ? ThemeManager.up(ctx()) : ThemeManager.down(ctx()), true);
        sumTv.setOnClickListener(v -> toast("完整值 " + Fmt.num(total) + " 哈夫币"));
        sb.addView(sumTv);
        if (closed.isEmpty()) {
            sb.addView(Ui.label(ctx(), "还没有已结算的成交。点「结算已售」会把成交归档到这里。"));
        } else {
            for (int i = 0; i < closed.size(); i++) {
                if (i > 0) sb.addView(Ui.divider(ctx()));
                sb.addView(closedRow(closed.get(i)));
            }
        }
        summaryCard.addView(sb);
        content.addView(summaryCard);
    }

    private LinearLayout closedRow(ClosedTrade c) {
        LinearLayout row = Ui.row(ctx());
        row.setPadding(0, Ui.dp(ctx(), 10), 0, Ui.dp(ctx(), 10));
        LinearLayout texts = Ui.column(ctx());
        texts.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        texts.addView(Ui.text(ctx(), c.name, 14, ThemeManager.text(ctx()), true));
        texts.addView(Ui.label(ctx(), String.format(Locale.CHINA,
                "买入 %.2f → 卖出 %.2f ｜ %d 发", c.buyPrice, c.sellPrice, c.qty)));
        row.addView(texts);

        TextView profit = Ui.text(ctx(), Fmt.signedAbbrev(c.profitTotal), 14,
                c.profitTotal >= 0 ? ThemeManager.up(ctx()) : ThemeManager.down(ctx()), true);
        profit.setOnClickListener(v -> toast(Fmt.num(c.profitTotal) + " 哈夫币"));
        row.addView(profit);

        LinearLayout wrap = Ui.column(ctx());
        wrap.setPadding(0, 0, 0, Ui.dp(ctx(), 8));
        wrap.addView(row);
        // 操作：撤销结算 / 删除归档
        LinearLayout acts = Ui.row(ctx());
        acts.addView(Ui.tonalFlex(ctx(), "撤销这笔结算", v -> {
            // Restores the position to holding status, then rebuilds the list so both cards
            // refresh.
            repo.undoSold(c.id);
            toast("已撤销，仓位恢复为持仓");
            switchTab(TAB_LIST);
        }));
        // 删除只删这一条归档，仓位状态不变；要撤销结算用「撤销这笔结算」
        acts.addView(Ui.dangerFlex(ctx(), "删除归档", v -> Dialogs.show(ctx(), Dialogs.builder(ctx())
                .setTitle("删除这条归档记录？")
                .setMessage("只删除这一条已成交的历史记录，无法恢复。\n"
                        + "这笔仓位仍然是「已卖出」状态；如果只是撤销结算，请用左边的「撤销这笔结算」。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认删除", (d, w) -> {
                    // Removes only this archive row; the position keeps its sold status, as the
                    // dialog text says.
                    repo.deleteClosed(c.id);
                    toast("已删除这条归档记录");
                    switchTab(TAB_LIST);
                }))));
        wrap.addView(acts);
        return wrap;
    }

    private LinearLayout positionRow(Eval e) {
        LinearLayout row = Ui.row(ctx());
        row.setPadding(0, Ui.dp(ctx(), 10), 0, Ui.dp(ctx(), 4));
        LinearLayout texts = Ui.column(ctx());
        texts.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        texts.addView(Ui.text(ctx(), e.position.name, 14, ThemeManager.text(ctx()), true));
        texts.addView(Ui.label(ctx(), "买入 " + Fmt.num(e.position.buyPrice)
                + " · 现价 " + Fmt.num(e.currentPrice) + " · " + e.position.qty + " 发"));

        // Positions without a synced price show a placeholder instead of a rate, and the profit
        // column shows a dash.
        TextView rate = Ui.label(ctx(), e.priced ? "利润率 " + Fmt.pct(e.profitRate) : "待同步实际价格");
        rate.setTextColor(e.profitRate >= 0 ? ThemeManager.up(ctx()) : ThemeManager.down(ctx()));
        texts.addView(rate);
        row.addView(texts);

        TextView profit = Ui.text(ctx(),
                e.priced ? Fmt.signedAbbrev(e.profitTotal) : "—", 14,
                e.profitTotal >= 0 ? ThemeManager.up(ctx()) : ThemeManager.down(ctx()), true);
        if (e.priced) profit.setOnClickListener(v -> toast(Fmt.num(e.profitTotal) + " 哈夫币"));
        row.addView(profit);

        // 操作：结算已售 / 删除记录
        LinearLayout acts = Ui.row(ctx());
        // Opens the settle dialog for this evaluation; the dialog rebuilds the list itself on
        // confirm.
        acts.addView(Ui.primaryFlex(ctx(), "结算已售", v -> showSoldDialog(e)));
        // 删除记录是危险操作，需二次确认
        acts.addView(Ui.dangerFlex(ctx(), "删除记录", v -> Dialogs.show(ctx(), Dialogs.builder(ctx())
                .setTitle("彻底删除这条记录？")
                .setMessage("这会从本机数据库抹掉这笔持仓，且无法恢复。\n"
                        + "如果只是卖掉了，请用左边的「结算已售」，它会保留成交记录并计入已实现利润。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认删除", (d, w) -> {
                    // Permanently removes the position after the second confirmation, then
                    // rebuilds the list.
                    repo.deletePosition(e.position.id);
                    toast("记录已彻底删除");
                    switchTab(TAB_LIST);
                }))));
        LinearLayout wrap = Ui.column(ctx());
        wrap.setPadding(0, 0, 0, Ui.dp(ctx(), 10));
        wrap.addView(row);
        wrap.addView(acts);
        return wrap;
    }

    /** 弹种候选项。 */
    private static class Opt {
        String id, name, caliber;
        double price, ref, index;

        @Override public String toString() {
            return name + "  ·  指数 " + String.format(Locale.CHINA, "%.0f", index);
        }
    }
}
