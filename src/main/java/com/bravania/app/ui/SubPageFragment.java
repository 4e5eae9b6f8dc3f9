/*
 * Builds one of several secondary pages inside a BasePage. The page is picked by a type string
 * stored in the fragment arguments: AI endpoint setup, theme picker, server check, notices and
 * updates, sponsorship, cloud sync, or about. build() dispatches on that type, and each builder
 * appends cards to the inherited page container, reading and writing settings through st. Backend
 * calls go through the inherited async helper with success and error callbacks, while the model
 * list is fetched on its own thread and handed back with post(). The sponsorship page keeps its
 * views and loaded period data in fields shared by loadSponsorsOnce, shiftSponsorPeriod and
 * renderSponsorPeriod. Saving a QR image either writes straight to MediaStore or launches a
 * document picker, whose result onActivityResult completes using pendingSaveAlipay.
 */
package com.bravania.app.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravania.app.MainActivity;
import com.bravania.app.R;
import com.bravania.app.net.AiClient;
import com.bravania.app.net.BackendClient;
import com.bravania.app.util.AnimUtil;
import com.bravania.app.util.Fmt;
import com.bravania.app.util.SettingsManager;
import com.bravania.app.util.SyncManager;
import com.bravania.app.util.ThemeManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 二级页：theme / cloud / notice / sponsor / server / ai / about。type 经 Bundle 传入。 */
public class SubPageFragment extends BasePage {

    /**
     * Bundle keys written by of(); type() reads ARG_TYPE back from the same arguments.
     */
    private static final String ARG_TYPE = "type";
    private static final String ARG_TITLE = "title";

    /**
     * Stores type and title as fragment arguments rather than constructor fields, so the framework
     * restores them when it recreates the fragment from saved state.
     */
    public static SubPageFragment of(String type, String title) {
        SubPageFragment f = new SubPageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type);
        args.putString(ARG_TITLE, title);
        f.setArguments(args);
        return f;
    }

    /**
     * Returns "about" both when no arguments were set and when the type key is missing, so a bare
     * instance still shows a page.
     */
    private String type() {
        Bundle a = getArguments();
        return a != null ? a.getString(ARG_TYPE, "about") : "about";
    }

    @Override
    protected void build() {
        // Each case builds exactly one page; any string that matches no case, for example a
        // misspelt "aii", falls through to the about page via default.
        switch (type()) {
            case "theme":  buildTheme();  break;
            case "cloud":  buildCloud();  break;
            case "notice": buildNotice(); break;
            case "sponsor":buildSponsor();break;
            case "server": buildServer(); break;
            case "ai":     buildAi();     break;
            default:       buildAbout();  break;
        }
    }

    /**
     * Adds the card to page at once and returns the card root, not its inner column; callers reach
     * the column through bodyOf. Cards therefore appear in the order newCard is called, which
     * gives buildAbout its section order.
     */
    private LinearLayout newCard(String title) {
        LinearLayout c = Ui.card(ctx());
        LinearLayout body = Ui.column(ctx());
        body.addView(Ui.title(ctx(), title));
        c.addView(body);
        page.addView(c);
        return c;
    }

    /**
     * Valid only for cards made by newCard, where the column holding the title is added as the
     * card's first child; the cast would fail or pick the wrong view for any other layout.
     */
    private LinearLayout bodyOf(LinearLayout cardRoot) {
        return (LinearLayout) cardRoot.getChildAt(0);
    }

    // ---------- AI 接入 ----------
    private void buildAi() {
        LinearLayout card = newCard(getString(R.string.menu_ai));
        LinearLayout body = bodyOf(card);
        body.addView(Ui.wrap(ctx(), "只在这里填你自己的 AI 服务地址与 Key。模型列表可自动读取。"));

        // 预设服务商 —— 点一下自动填好地址
        final String[][] PRESETS = new String[][] {
                {"DeepSeek", "https://api.deepseek.com/v1"},
                {"OpenAI", "https://api.openai.com/v1"},
                {"Kimi", "https://api.moonshot.cn/v1"},
                {"智谱 GLM", "https://open.bigmodel.cn/api/paas/v4"},
                {"通义千问", "https://dashscope.aliyuncs.com/compatible-mode/v1"},
                {"硅基流动", "https://api.siliconflow.cn/v1"},
                {"Ollama（本地）", "http://127.0.0.1:11434/v1"},
                {"自定义", ""}
        };
        // Spinner labels come from the first column of PRESETS in order, so spinner position i
        // maps straight back to PRESETS[i] in the listener below.
        List<String> names = new ArrayList<>();
        for (String[] p : PRESETS) names.add(p[0]);
        final Spinner presetSpinner = Ui.spinner(ctx(), names);
        // 当前地址匹配到预设则选中，否则选「自定义」
        int matched = 7;
        for (int i = 0; i < PRESETS.length; i++) {
            // Entries with an empty URL are skipped so the custom entry is only ever the fallback;
            // the first preset whose URL prefixes the saved base wins, so a saved base of the
            // third preset's URL plus "/chat" selects index 2.
            if (!PRESETS[i][1].isEmpty() && st.aiBase().startsWith(PRESETS[i][1])) { matched = i; break; }
        }
        presetSpinner.setSelection(matched);
        body.addView(Ui.label(ctx(), "服务商预设"));
        body.addView(presetSpinner);

        final EditText base = Ui.edit(ctx(),
                getString(R.string.ai_base),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        base.setText(st.aiBase());
        // The spinner reports the selection set above once, when it is first laid out; that
        // report is not a choice, so it leaves the field and the saved base as they are.
        final int[] shown = {matched};
        presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                Ui.markSelected(presetSpinner, pos);
                String url = PRESETS[pos][1];
                // A real preset pick writes its URL into the field and into settings immediately,
                // without waiting for Save; picking the custom entry changes neither, so the user
                // can type their own base. Example: shown[0] is 7 and the user picks 2, so the
                // field and the saved base both become PRESETS[2][1].
                if (!url.isEmpty() && pos != shown[0]) { base.setText(url); st.setAiBase(url); }
                shown[0] = pos;
            }
            @Override public void onNothingSelected(AdapterView<?> p) { }
        });

        // The key field always starts empty; the stored key is shown only in masked form in
        // curKey, and Save writes the field only when it is non-empty, so leaving it blank keeps
        // the old key.
        final EditText key = Ui.edit(ctx(),
                getString(R.string.ai_key),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final TextView curKey = Ui.label(ctx(), SettingsManager.mask(st.aiKey()));
        final EditText timeout = Ui.number(ctx(), getString(R.string.ai_timeout));
        timeout.setText(String.valueOf(st.aiTimeoutSec()));

        body.addView(base);
        body.addView(key);
        body.addView(curKey);
        body.addView(timeout);

        // 模型下拉：默认显示上次保存的模型
        List<String> models = new ArrayList<>();
        // The cache is the JSON array string written by the load button below; if it fails to
        // parse, the exception is swallowed and the list starts empty.
        try {
            String cached = st.cachedModels();
            if (!cached.isEmpty()) {
                JSONArray arr = new JSONArray(cached);
                for (int i = 0; i < arr.length(); i++) models.add(arr.optString(i, ""));
            }
        } catch (Exception ignored) { }
        // The saved model is moved to position 0 so the spinner shows it by default; removing it
        // first keeps it from appearing twice.
        if (!st.aiModel().isEmpty()) { models.remove(st.aiModel()); models.add(0, st.aiModel()); }
        // Placeholder text starts with a full-width "（", which the Save handler treats as "no real
        // model" and never stores.
        if (models.isEmpty()) models.add("（点下方按钮自动读取）");
        final Spinner modelSpinner = Ui.spinner(ctx(), models);
        body.addView(Ui.label(ctx(), getString(R.string.ai_models)));
        body.addView(modelSpinner);

        // 联网搜索开关：开了就让 AI 去搜公告 / 视频
        final CheckBox web = new CheckBox(ctx());
        web.setText("联网搜索（让 AI 查公告 / 视频，需模型支持）");
        web.setTextColor(ThemeManager.text(ctx()));
        web.setChecked(st.aiWebSearch());
        web.setPadding(Ui.dp(ctx(), 2), Ui.dp(ctx(), 6), 0, Ui.dp(ctx(), 6));
        body.addView(web);

        final TextView status = Ui.label(ctx(), "");
        body.addView(status);

        // Blank fields fall back before the request is made: an empty key uses the saved key (and
        // aborts with a toast if that is empty too), and an empty base uses the default URL. Both
        // are copied into finals for the worker thread.
        body.addView(Ui.tonal(ctx(), getString(R.string.ai_load_models), v -> {
            String b = base.getText().toString().trim();
            String k = key.getText().toString().trim();
            if (k.isEmpty()) k = st.aiKey();
            if (k.isEmpty()) { toast("请先填 API Key"); return; }
            if (b.isEmpty()) b = "https://api.openai.com/v1";
            status.setText(getString(R.string.ai_loading_models));
            final String baseUrl = b;
            final String apiKey = k;
            // fetchModels runs off the UI thread on a named thread; both its result and any
            // exception are posted back before any view is touched.
            new Thread(() -> {
                try {
                    List<String> fetched = AiClient.fetchModels(baseUrl, apiKey, 20);
                    post(() -> {
                        // An empty result shows a placeholder row, but only fetched goes into the
                        // cache, so an empty fetch caches "[]" and the placeholder is never
                        // cached.
                        List<String> show = fetched.isEmpty()
                                ? new ArrayList<>(Arrays.asList("（未读到模型）")) : fetched;
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(ctx(),
                                android.R.layout.simple_spinner_item, show);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        // Replaces the adapter Ui.spinner set up, so the new list shows at once
                        // and its first item becomes the selection Save will read.
                        modelSpinner.setAdapter(adapter);
                        JSONArray arr = new JSONArray();
                        for (String m : fetched) arr.put(m);
                        // Caching here lets the next buildAi fill the spinner without another
                        // fetch.
                        st.setCachedModels(arr.toString());
                        status.setText("已读取 " + fetched.size() + " 个模型，选择后点保存");
                    });
                } catch (final Exception e) {
                    post(() -> status.setText("读取失败：" + friendly(e)));
                }
            }, "bb-models").start();
        }));

        body.addView(Ui.button(ctx(), getString(R.string.ai_save), v -> {
            // The base is saved as typed, untrimmed, while the key is trimmed before the empty
            // check.
            st.setAiBase(base.getText().toString());
            String k = key.getText().toString().trim();
            if (!k.isEmpty()) st.setAiKey(k);
            // The parsed value is cast to int, which truncates toward zero, so a parsed 30.9 is
            // stored as 30.
            st.setAiTimeoutSec((int) Fmt.parse(timeout.getText().toString(), 45.0));
            st.setAiWebSearch(web.isChecked());
            Object sel = modelSpinner.getSelectedItem();
            // getSelectedItem is null for an empty adapter, and every placeholder starts with "（";
            // in both cases the previously saved model stays.
            if (sel != null && !sel.toString().startsWith("（")) st.setAiModel(sel.toString());
            // Clearing the field and re-reading the mask from settings makes the label show the
            // key now stored, whether newly entered or kept.
            key.setText("");
            curKey.setText(SettingsManager.mask(st.aiKey()));
            toast(getString(R.string.ai_saved));
        }));
    }

    // ---------- 外观 ----------
    private void buildTheme() {
        // Built by hand with the same card-plus-column structure as newCard, so its title card
        // also lands first on the page.
        LinearLayout card = Ui.card(ctx());
        LinearLayout body = Ui.column(ctx());
        body.addView(Ui.title(ctx(), getString(R.string.theme_title)));
        body.addView(Ui.wrap(ctx(),
                "每张卡都是这套配色的真实预览：背景、卡片、主色与容器色。点一下立刻应用。"));
        card.addView(body);
        page.addView(card);

        // The current id is read once; exactly the card whose id equals it is drawn as selected.
        String cur = ThemeManager.current(ctx());
        // IDS, PREVIEW, NAME_RES and DESC are all read with the same index i, so they must keep
        // the same length and order. Each PREVIEW row must hold at least four colours for the
        // swatches below.
        for (int i = 0; i < ThemeManager.IDS.length; i++) {
            final String id = ThemeManager.IDS[i];
            final boolean selected = cur.equals(id);
            final int[] palette = ThemeManager.PREVIEW[i];

            LinearLayout item = Ui.card(ctx(), selected);
            item.setClickable(true);
            item.setFocusable(true);

            LinearLayout row = Ui.row(ctx());
            row.setPadding(Ui.dp(ctx(), 2), Ui.dp(ctx(), 2), Ui.dp(ctx(), 2), Ui.dp(ctx(), 2));

            // 配色预览图
            row.addView(Ui.themePreview(ctx(), palette));

            LinearLayout text = Ui.column(ctx());
            // Zero width with weight 1 lets the text column take whatever width the preview image
            // leaves in the row.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            lp.setMargins(Ui.dp(ctx(), 14), 0, 0, 0);
            text.setLayoutParams(lp);
            text.addView(Ui.text(ctx(), getString(ThemeManager.NAME_RES[i]), 15, ThemeManager.text(ctx()), true));
            TextView desc = Ui.label(ctx(), ThemeManager.DESC[i]);
            desc.setPadding(0, Ui.dp(ctx(), 4), 0, Ui.dp(ctx(), 8));
            text.addView(desc);

            // 四个色块，一眼看出配色
            LinearLayout swatches = Ui.row(ctx());
            swatches.addView(Ui.swatch(ctx(), palette[0], 16));
            swatches.addView(Ui.swatch(ctx(), palette[1], 16));
            swatches.addView(Ui.swatch(ctx(), palette[2], 16));
            swatches.addView(Ui.swatch(ctx(), palette[3], 16));
            text.addView(swatches);

            TextView tag = Ui.label(ctx(), selected ? "✓ 当前使用中" : "点击应用这套配色");
            tag.setTextColor(selected ? ThemeManager.primary(ctx()) : ThemeManager.sub(ctx()));
            tag.setPadding(0, Ui.dp(ctx(), 8), 0, 0);
            text.addView(tag);

            row.addView(text);
            item.addView(row);

            // selected is fixed when the card is built, so tapping the theme already in use does
            // nothing. Other cards call applyTheme only when the host activity is a MainActivity.
            item.setOnClickListener(v -> {
                if (!selected && getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).applyTheme(id);
                }
            });
            page.addView(item);
        }

        page.addView(Ui.label(ctx(),
                "切换时界面会柔和淡出并重建，卡片、按钮、弹窗与曲线颜色一起换。"));
    }

    // ---------- 服务器连接 ----------
    private void buildServer() {
        LinearLayout card = newCard(getString(R.string.server_title));
        LinearLayout body = bodyOf(card);

        body.addView(Ui.wrap(ctx(), getString(R.string.server_no_key)));

        // A stored time of zero or below is shown as never updated.
        long last = st.lastSyncAt();
        TextView lastLine = Ui.label(ctx(),
                "上次更新：" + (last > 0 ? Fmt.date(last) : "还没有更新过"));
        body.addView(lastLine);

        final TextView status = Ui.label(ctx(), "");
        body.addView(status);

        // The test reports success whenever ping returns data; a body that is not a JSON object
        // still shows the plain success text, and a missing count shows 0.
        body.addView(Ui.tonal(ctx(), getString(R.string.server_test), v -> {
            status.setText("正在连接…");
            async(() -> BackendClient.ping(st), data -> {
                try {
                    int count = new JSONObject(data).optInt("count", 0);
                    status.setText("连接正常 · 共 " + count + " 个品种");
                } catch (Exception ex) {
                    status.setText("连接正常");
                }
            });
        }));
    }

    // ---------- 公告 ----------
    private void buildNotice() {
        // The version and notice cards are filled by two independent requests, so either may
        // update first without affecting the other.
        LinearLayout card = newCard("公告与更新");
        LinearLayout body = bodyOf(card);

        // 版本信息卡片
        LinearLayout versionCard = Ui.card(ctx());
        LinearLayout versionBody = Ui.column(ctx());
        versionBody.addView(Ui.title(ctx(), "当前版本"));
        TextView versionContent = Ui.wrap(ctx(), "正在读取…");
        versionBody.addView(versionContent);
        versionCard.addView(versionBody);
        body.addView(versionCard);

        // 公告信息卡片
        LinearLayout noticeCard = Ui.card(ctx());
        LinearLayout noticeBody = Ui.column(ctx());
        noticeBody.addView(Ui.title(ctx(), "公告"));
        TextView noticeContent = Ui.wrap(ctx(), "正在读取…");
        noticeBody.addView(noticeContent);
        noticeCard.addView(noticeBody);
        body.addView(noticeCard);

        // 拉版本信息
        async(() -> BackendClient.appVersion(st), data -> {
            try {
                JSONObject r = new JSONObject(data);
                if (r.optBoolean("has_update", false)) {
                    JSONObject latest = r.optJSONObject("latest");
                    if (latest != null) {
                        String versionInfo = "有新版本：" + latest.optString("version") +
                                "（" + latest.optString("title") + "）\n";
                        if (latest.optBoolean("force_update", false)) {
                            versionInfo += "⚠ 这是强制更新版本，建议尽快升级。\n";
                        }
                        String content = latest.optString("content", "");
                        if (!content.isEmpty()) {
                            versionInfo += "\n" + content;
                        }
                        String downloadUrl = latest.optString("download_url", "");
                        if (!downloadUrl.isEmpty()) {
                            versionInfo += "\n\n下载地址：" + downloadUrl;
                        }
                        versionContent.setText(versionInfo);
                    } else {
                        versionContent.setText("已经是最新版本。");
                    }
                } else {
                    versionContent.setText("已经是最新版本（1.1.0）。");
                }
            } catch (Exception ex) {
                versionContent.setText("读取版本信息失败：" + ex.getMessage());
            }
        }, err -> versionContent.setText("读取版本信息失败：" + friendly(err)));

        // 拉公告
        async(() -> BackendClient.announcements(st), data -> {
            try {
                JSONObject r = new JSONObject(data);
                JSONArray announcements = r.optJSONArray("announcements");
                // A missing or empty array falls back to the response's note field, or to the
                // default text when that is absent too.
                if (announcements == null || announcements.length() == 0) {
                    noticeContent.setText(r.optString("note", "暂时没有公告。"));
                } else {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < announcements.length(); i++) {
                        JSONObject ann = announcements.optJSONObject(i);
                        if (ann != null) {
                            // Only "critical" and "warning" get a tag; any other level, including
                            // the default "info", gets none.
                            String level = ann.optString("level", "info");
                            String levelTag = "";
                            if ("critical".equals(level)) {
                                levelTag = "【紧急】";
                            } else if ("warning".equals(level)) {
                                levelTag = "【重要】";
                            }
                            sb.append(levelTag).append(ann.optString("title", "")).append("\n");
                            sb.append(ann.optString("content", "")).append("\n");
                            // A blank line separates entries but is not added after the last
                            // index, so the text does not end with an empty paragraph.
                            if (i < announcements.length() - 1) {
                                sb.append("\n");
                            }
                        }
                    }
                    noticeContent.setText(sb.toString());
                }
            } catch (Exception ex) {
                noticeContent.setText("读取公告失败：" + ex.getMessage());
            }
        }, err -> noticeContent.setText("读取公告失败：" + friendly(err)));
    }

    // ---------- 赞助 ----------
    private TextView sponsorStateLine;
    private TextView sponsorPeriodTitle;
    private TextView sponsorEarlier;
    private TextView sponsorNewer;
    private LinearLayout sponsorRows;
    /**
     * Starts as an empty array and is replaced wholesale when the sponsor list loads.
     */
    private JSONArray sponsorPeriods = new JSONArray();
    // 当前正在看哪一期，0 为最新一期，下标越大越早。
    private int sponsorPeriodIndex = 0;
    /**
     * Limits the sponsor fetch to one per fragment instance.
     */
    private boolean sponsorsLoaded = false;

    private void buildSponsor() {
        LinearLayout card = newCard("赞助 · 支持子弹宝");
        LinearLayout body = bodyOf(card);

        body.addView(Ui.wrap(ctx(),
                "所有功能永久免费，赞助不解锁任何功能、不承诺任何回报；"
                        + "只用于覆盖服务器与行情数据成本，完全自愿。"));

        // 收款码卡片
        LinearLayout pay = Ui.card(ctx());
        LinearLayout payBody = Ui.column(ctx());

        // 白底圆角托盘，让黑白码在深色主题下也清晰
        LinearLayout tray = new LinearLayout(ctx());
        tray.setOrientation(LinearLayout.VERTICAL);
        tray.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable trayBg = new GradientDrawable();
        trayBg.setColor(Color.WHITE);
        trayBg.setCornerRadius(Ui.dp(ctx(), 24));
        tray.setBackground(trayBg);
        int trayPad = Ui.dp(ctx(), 12);
        tray.setPadding(trayPad, trayPad, trayPad, trayPad);
        tray.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // A square 200dp slot; FIT_CENTER scales the bitmap inside it without cropping.
        int qrSide = Ui.dp(ctx(), 200);
        final ImageView qrImage = new ImageView(ctx());
        qrImage.setLayoutParams(new LinearLayout.LayoutParams(qrSide, qrSide));
        qrImage.setAdjustViewBounds(true);
        qrImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // 图片自身裁圆角
        final int qrRadius = Ui.dp(ctx(), 20);
        // The outline is recomputed from the view's current size, so the rounded corners follow
        // the final laid-out bounds; clipping only applies because setClipToOutline(true) follows.
        qrImage.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline o) {
                o.setRoundRect(0, 0, view.getWidth(), view.getHeight(), qrRadius);
            }
        });
        qrImage.setClipToOutline(true);
        tray.addView(qrImage);
        payBody.addView(tray);

        // 当前显示的收款方式名称
        final TextView payTag = Ui.text(ctx(), "支付宝", 14,
                ThemeManager.text(ctx()), true);
        payTag.setGravity(Gravity.CENTER_HORIZONTAL);
        payTag.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        payTag.setPadding(0, Ui.dp(ctx(), 10), 0, 0);
        payBody.addView(payTag);

        TextView payHint = Ui.label(ctx(),
                "可直接扫码，或点下方按钮把收款码保存到本机");
        payHint.setGravity(Gravity.CENTER_HORIZONTAL);
        payHint.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        payHint.setPadding(0, Ui.dp(ctx(), 4), 0, Ui.dp(ctx(), 6));
        payBody.addView(payHint);

        // Starts on the alipay asset, matching the initial payTag text and showAli[0].
        loadQr(qrImage, true);

        // 默认支付宝，按钮在微信码与支付宝码之间切换
        final boolean[] showAli = {true};
        payBody.addView(Ui.outlined(ctx(), "切换到微信支付", v -> {
            showAli[0] = !showAli[0];
            loadQr(qrImage, showAli[0]);
            payTag.setText(showAli[0] ? "支付宝" : "微信支付");
            ((TextView) v).setText(showAli[0] ? "切换到微信支付" : "切换到支付宝");
        }));
        // 把当前显示的收款码存到本机
        payBody.addView(Ui.outlined(ctx(), "保存当前收款码",
                v -> saveQr(showAli[0])));
        pay.addView(payBody);
        page.addView(pay);

        // 赞助榜按期展示，默认最新一期，可往回翻；整块默认折叠。
        LinearLayout board = Ui.card(ctx());
        LinearLayout boardBody = Ui.column(ctx());
        boardBody.addView(Ui.title(ctx(), "赞助榜"));

        // Hidden at first; sponsor data is fetched only when the panel is first expanded.
        final LinearLayout boardPanel = Ui.column(ctx());
        boardPanel.setVisibility(View.GONE);

        // 状态行：期数 / 本期人数 / 备注
        sponsorStateLine = Ui.text(ctx(), "", 13, ThemeManager.primary(ctx()), true);
        sponsorStateLine.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        boardPanel.addView(sponsorStateLine);

        // 期次导航：标题 + 更早 / 更新
        LinearLayout nav = Ui.row(ctx());
        nav.setGravity(Gravity.CENTER_VERTICAL);
        nav.setPadding(0, Ui.dp(ctx(), 8), 0, Ui.dp(ctx(), 8));
        sponsorPeriodTitle = Ui.text(ctx(), "赞助榜", 14,
                ThemeManager.text(ctx()), true);
        sponsorPeriodTitle.setLayoutParams(
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        nav.addView(sponsorPeriodTitle);

        // "Earlier" moves by +1 because larger indexes hold older periods, and "newer" moves by
        // -1.
        sponsorEarlier = Ui.outlined(ctx(), "‹ 更早", v -> shiftSponsorPeriod(1));
        sponsorNewer = Ui.outlined(ctx(), "更新 ›", v -> shiftSponsorPeriod(-1));
        sponsorEarlier.setTextSize(12);
        sponsorNewer.setTextSize(12);
        nav.addView(sponsorEarlier);
        nav.addView(sponsorNewer);
        boardPanel.addView(nav);

        sponsorRows = Ui.column(ctx());
        boardPanel.addView(sponsorRows);

        // The toggle decides by current visibility. Expanding also calls loadSponsorsOnce, which
        // returns immediately after its first call.
        boardBody.addView(Ui.outlined(ctx(), "展开赞助榜", v -> {
            if (boardPanel.getVisibility() == View.VISIBLE) {
                AnimUtil.collapseOut(boardPanel, null);
                ((TextView) v).setText("展开赞助榜");
            } else {
                AnimUtil.expandIn(boardPanel);
                ((TextView) v).setText("收起赞助榜");
                loadSponsorsOnce();
            }
        }));
        boardBody.addView(boardPanel);

        TextView note = Ui.label(ctx(), "每周一期，默认展示最新一期，可回看往期");
        note.setPadding(0, Ui.dp(ctx(), 8), 0, 0);
        boardBody.addView(note);

        board.addView(boardBody);
        page.addView(board);
    }

    // ---------- 收款码 ----------

    /** 把 assets 里的收款码解码成位图显示出来。 */
    private void loadQr(ImageView target, boolean alipay) {
        // try-with-resources closes the asset stream. A missing or unreadable asset clears the
        // image, and decodeStream returning null for data it cannot decode clears it as well.
        try (InputStream in = ctx().getAssets().open(qrAsset(alipay))) {
            target.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (Exception ignored) {
            target.setImageBitmap(null);
        }
    }

    /** 系统选择器返回后要保存的是哪张收款码。 */
    private boolean pendingSaveAlipay = true;

    /** 保存收款码：Android 10 及以上直接写入相册，失败或更低版本则弹出系统保存面板。 */
    private void saveQr(boolean alipay) {
        // Recorded before either path because the picker's result arrives later in
        // onActivityResult, which has no other way to know which code was chosen.
        pendingSaveAlipay = alipay;
        // RELATIVE_PATH and IS_PENDING only exist from API 29 (Q), so older devices go straight to
        // the picker; any exception from the gallery write also falls through to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                saveQrToGallery(alipay);
                return;
            } catch (Exception ignored) {
                // 相册写失败就回退到系统保存面板
            }
        }
        try {
            // CREATE_DOCUMENT lets the user pick the destination; the OPENABLE category limits it
            // to locations that can be opened as streams, and EXTRA_TITLE suggests the file name.
            Intent pick = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.setType("image/png");
            pick.putExtra(Intent.EXTRA_TITLE, qrFileName(alipay));
            // The result comes back to onActivityResult tagged with REQ_SAVE_QR; the toast shows
            // as soon as the chooser opens, before any location is picked.
            startActivityForResult(
                    Intent.createChooser(pick, "保存收款码"), REQ_SAVE_QR);
            toast("选个位置就能存下收款码");
        } catch (Exception ex) {
            toast("保存失败，可截图后扫码");
        }
    }

    /**
     * The same asset name is used for display, gallery save and picker save, so all three stay on
     * the same image for a given flag.
     */
    private static String qrAsset(boolean alipay) {
        return alipay ? "sponsor_alipay.png" : "sponsor_wechat.png";
    }

    private static String qrFileName(boolean alipay) {
        return alipay ? "子弹宝-收款码-支付宝.png" : "子弹宝-收款码-微信支付.png";
    }

    /**
     * Request code that onActivityResult matches to recognise this fragment's save picker.
     */
    private static final int REQ_SAVE_QR = 211;

    /** 直接写进系统相册 Pictures/子弹宝。 */
    private void saveQrToGallery(boolean alipay) throws Exception {
        // The row is inserted with IS_PENDING set to 1 so other apps do not see the entry while
        // its bytes are written; the update after the copy clears the flag to publish it.
        ContentValues meta = new ContentValues();
        meta.put(MediaStore.Images.Media.DISPLAY_NAME, qrFileName(alipay));
        meta.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        meta.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/子弹宝");
        meta.put(MediaStore.Images.Media.IS_PENDING, 1);
        Uri uri = ctx().getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, meta);
        // A null uri or null stream is turned into an exception so saveQr falls back to the
        // picker.
        if (uri == null) throw new IllegalStateException("MediaStore insert failed");
        try (InputStream in = ctx().getAssets().open(qrAsset(alipay));
             OutputStream out = ctx().getContentResolver().openOutputStream(uri)) {
            if (out == null) throw new IllegalStateException("no output stream");
            // Copies in 8 KB chunks until read reports the end of the asset stream.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        // Clearing meta makes the update change only IS_PENDING rather than resending name, type
        // and path.
        meta.clear();
        meta.put(MediaStore.Images.Media.IS_PENDING, 0);
        ctx().getContentResolver().update(uri, meta, null, null);
        toast("已保存到相册 Pictures/子弹宝");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returns quietly for other request codes, a cancelled picker, or a result without a uri.
        if (requestCode != REQ_SAVE_QR || resultCode != Activity.RESULT_OK
                || data == null || data.getData() == null) return;
        // Copies the asset picked by pendingSaveAlipay to the chosen uri; any failure, including a
        // null stream, shows the same fallback toast as saveQr.
        try (InputStream in = ctx().getAssets().open(qrAsset(pendingSaveAlipay));
             OutputStream out = ctx().getContentResolver()
                     .openOutputStream(data.getData())) {
            if (out == null) throw new IllegalStateException("no output stream");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            toast("收款码已保存");
        } catch (Exception ex) {
            toast("保存失败，可截图后扫码");
        }
    }

    /** 一张赞助卡：名次徽章、名字、日期、金额与留言。 */
    private View sponsorCard(int order, String name, String amount,
                             String message, String date) {
        // order is the 1-based position in the period's list, passed in by renderSponsorPeriod.
        LinearLayout c = Ui.card(ctx());
        LinearLayout body = Ui.column(ctx());
        LinearLayout head = Ui.row(ctx());
        head.setGravity(Gravity.CENTER_VERTICAL);

        // 名次徽章：前三名主色实心，其余主色淡底。
        boolean filled = order <= 3;
        int primary = ThemeManager.primary(ctx());
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        // Alpha 38 of 255 is about 15% opacity, so the tint keeps the primary hue but stays light.
        bg.setColor(filled ? primary : Color.argb(38,
                Color.red(primary), Color.green(primary), Color.blue(primary)));
        TextView rank = Ui.text(ctx(), String.valueOf(order), 12,
                filled ? ThemeManager.card(ctx()) : primary, true);
        rank.setGravity(Gravity.CENTER);
        int side = Ui.dp(ctx(), 26);
        rank.setLayoutParams(new LinearLayout.LayoutParams(side, side));
        rank.setBackground(bg);
        head.addView(rank);

        LinearLayout who = Ui.column(ctx());
        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        wp.setMargins(Ui.dp(ctx(), 12), 0, Ui.dp(ctx(), 8), 0);
        who.setLayoutParams(wp);
        // Empty fields get fallbacks: the name shows 匿名, the amount a dash, and the message row is
        // left out entirely.
        who.addView(Ui.text(ctx(), name.isEmpty() ? "匿名" : name, 15,
                ThemeManager.text(ctx()), true));
        // 名字下面一行显示日期，没有日期时显示「赞助者」
        who.addView(Ui.label(ctx(), date.isEmpty() ? "赞助者" : date));
        head.addView(who);

        head.addView(Ui.text(ctx(), amount.isEmpty() ? "—" : amount, 18, primary, true));
        body.addView(head);

        if (!message.isEmpty()) {
            TextView quote = Ui.wrap(ctx(), message);
            quote.setTextSize(13);
            quote.setTextColor(ThemeManager.sub(ctx()));
            quote.setPadding(0, Ui.dp(ctx(), 10), 0, 0);
            body.addView(quote);
        }
        c.addView(body);
        return c;
    }

    /** 第一次展开面板才去后台拉；
     *  没有 periods[] 时退回到 list[]，当成一期显示。 */
    private void loadSponsorsOnce() {
        // The flag is set before the request, so expanding again while it is loading, or after it
        // failed, starts no second request.
        if (sponsorsLoaded) return;
        sponsorsLoaded = true;
        sponsorStateLine.setText("正在读取赞助榜…");
        async(() -> BackendClient.sponsors(st), data -> {
            try {
                JSONObject r = new JSONObject(data);
                JSONArray periods = r.optJSONArray("periods");
                // A missing periods array becomes an empty one, which triggers the single-period
                // fallback below.
                sponsorPeriods = periods != null ? periods : new JSONArray();
                // 没有分期数据：把 list[] 当成一期展示
                if (sponsorPeriods.length() == 0) {
                    // Wraps the top-level updated_at, note and list into one period with an empty
                    // title, so it renders as "第 1 期" through the index fallback.
                    JSONObject legacy = new JSONObject();
                    legacy.put("date", r.optString("updated_at", ""));
                    legacy.put("note", r.optString("note", ""));
                    legacy.put("title", "");
                    legacy.put("list", r.optJSONArray("list") != null
                            ? r.optJSONArray("list") : new JSONArray());
                    sponsorPeriods.put(legacy);
                }
                // Always opens on the newest period after a load.
                sponsorPeriodIndex = 0;
                renderSponsorPeriod();
            } catch (Exception ignored) {
                // Any error while building the periods leaves sponsorsLoaded true, so this message
                // stays until the page is rebuilt.
                sponsorStateLine.setText("暂时读不到榜单");
            }
        }, err -> {
            sponsorStateLine.setText("暂时读不到榜单");
            toast(friendly(err));
        });
    }

    /** 翻期；已经在最早/最新一期就停在边上。 */
    private void shiftSponsorPeriod(int direction) {
        // Does nothing with zero or one period. Otherwise the index is clamped: with 3 periods at
        // index 2, pressing earlier gives 3, which is clamped back to 2.
        int total = sponsorPeriods == null ? 0 : sponsorPeriods.length();
        if (total <= 1) return;
        // direction = +1 是「更早」（下标变大），-1 是「更新」（下标变小）
        int next = sponsorPeriodIndex + direction;
        sponsorPeriodIndex = Math.max(0, Math.min(total - 1, next));
        renderSponsorPeriod();
    }

    /** 标题 / 导航 / 列表 + 状态行，全按当前期刷新。 */
    private void renderSponsorPeriod() {
        int total = sponsorPeriods == null ? 0 : sponsorPeriods.length();
        // Returns before the sponsor views exist or while nothing is loaded, and also for an index
        // that does not hold an object.
        if (total == 0 || sponsorRows == null) return;
        JSONObject period = sponsorPeriods.optJSONObject(sponsorPeriodIndex);
        if (period == null) return;

        // 没给 index 时按位置现算期号：下标 0 是最新一期，期号最大。
        int number = period.optInt("index", total - sponsorPeriodIndex);
        String title = period.optString("title", "");
        String date = period.optString("date", "");
        String note = period.optString("note", "");
        // An explicit title replaces the numbered label; a date, when present, is appended after "
        // · ".
        sponsorPeriodTitle.setText(
                (title.isEmpty() ? "第 " + number + " 期" : title)
                + (date.isEmpty() ? "" : " · " + date));

        // 到头就禁用那个方向的按钮
        sponsorEarlier.setEnabled(sponsorPeriodIndex < total - 1);
        // Together with the line above, both buttons are disabled when only one period exists,
        // matching the early return in shiftSponsorPeriod.
        sponsorNewer.setEnabled(sponsorPeriodIndex > 0);

        JSONArray list = period.optJSONArray("list");
        // Rows are rebuilt from scratch on each render, so switching periods never leaves cards
        // from the previous one.
        sponsorRows.removeAllViews();
        int n = list == null ? 0 : list.length();
        if (n == 0) {
            LinearLayout empty = Ui.card(ctx());
            empty.addView(Ui.wrap(ctx(), "本期还没有记录，下一期更新时会出现在这里"));
            sponsorRows.addView(empty);
        } else {
            for (int i = 0; i < n; i++) {
                JSONObject r = list.optJSONObject(i);
                if (r == null) continue;
                sponsorRows.addView(sponsorCard(i + 1,
                        r.optString("name", ""), r.optString("amount", ""),
                        r.optString("message", ""), r.optString("date", "")));
            }
            AnimUtil.staggerRows(sponsorRows, 55); // 列表逐行淡入
        }
        // Example: 3 periods, 5 entries and note "x" give "共 3 期 · 本期 5 位 · x"; an empty note
        // drops the last part.
        sponsorStateLine.setText(
                "共 " + total + " 期 · 本期 " + n + " 位"
                + (note.isEmpty() ? "" : " · " + note));
    }

    // ---------- 云同步 ----------
    private void buildCloud() {
        LinearLayout card = newCard("云同步");
        LinearLayout body = bodyOf(card);
        body.addView(Ui.wrap(ctx(),
                "登录后持仓与已成交记录会在你的设备间同步；离线时先存本机，联网后自动补传。"));
        body.addView(Ui.label(ctx(), "同一时间尽量只在一台设备修改，避免相互覆盖"));
        // A stored time of zero or below shows the never-synced text.
        long last = st.cloudSyncAt();
        TextView tip = Ui.label(ctx(), last > 0
                ? "上次同步：" + Fmt.date(last) : "上次同步：还没有同步过");
        tip.setPadding(0, Ui.dp(ctx(), 10), 0, Ui.dp(ctx(), 6));
        body.addView(tip);
        body.addView(Ui.button(ctx(), "立即同步", v -> {
            // The button is marked busy and relabelled for the duration of the sync; the
            // completion callback restores both.
            busy(v, true);
            ((TextView) v).setText("同步中…");
            // cloudSyncAt is read again in the callback, so the shown time reflects any update the
            // sync made; when it is still zero only the summary is shown.
            SyncManager.sync(ctx(), repo, st, summary -> {
                long t = st.cloudSyncAt();
                tip.setText(t > 0 ? summary + "  ·  上次同步：" + Fmt.date(t) : summary);
                busy(v, false);
                ((TextView) v).setText("立即同步");
            });
        }));
    }

    // ---------- 关于 ----------
    private void buildAbout() {
        // Each newCard call here appends straight to page, so the about, manual, thanks and
        // disclaimer cards appear in call order.
        LinearLayout card = newCard(getString(R.string.menu_about));
        LinearLayout body = bodyOf(card);

        body.addView(Ui.text(ctx(), "子弹宝 · 安卓版", 18,
                ThemeManager.primary(ctx()), true));
        body.addView(Ui.label(ctx(), "版本 1.1.0"));
        TextView intro = Ui.wrap(ctx(),
                "记录子弹买入成本，算卖出到手和盈亏，看行情与推荐指数。");
        intro.setPadding(0, Ui.dp(ctx(), 10), 0, Ui.dp(ctx(), 4));
        body.addView(intro);

        // 功能说明
        LinearLayout manual = newCard("功能说明");
        LinearLayout manualBody = bodyOf(manual);
        addManualSection(manualBody, "资产",
                "看总利润、总投入和每个品种的盈亏。数字太长会缩写成 K / M / B，点旁边的问号看完整数字。");
        addManualSection(manualBody, "推荐",
                "「购买指数」按分位、趋势、波动和税费后利润打分，越高越值得囤；"
                        + "「所有价格」能搜品种、看走势。");
        addManualSection(manualBody, "录入",
                "选弹种、填买入价和发数就能记账；卖出后点「结算已售」归档，计入已实现利润。");
        addManualSection(manualBody, "我的",
                "换主题、看公告与更新、设置 AI 接口，也可以再看一遍这份说明。");

        // 鸣谢
        LinearLayout thanks = newCard("鸣谢");
        LinearLayout thanksBody = bodyOf(thanks);
        addManualSection(thanksBody, "PriceKeeper", "提供交易行数据。");
        addManualSection(thanksBody, "邮件服务", "阿里云邮箱接口，用于注册验证与找回密码。");
        addManualSection(thanksBody, "开源组件",
                "AndroidX（AppCompat、Fragment、RecyclerView、ConstraintLayout、CoordinatorLayout）"
                        + "与 Material Components，均采用 Apache License 2.0。");
        addManualSection(thanksBody, "设计与动效参考",
                "GlassCrafter / Liquid-Glass-Android（液态玻璃的边缘光思路）、"
                        + "MotionSmith / YunX（动效与关于页排版）。");
        addManualSection(thanksBody, "测试与反馈",
                "参与内测、反馈问题的每一位用户。");

        // 说明与免责
        LinearLayout desc = newCard("说明与免责");
        LinearLayout descBody = bodyOf(desc);
        descBody.addView(Ui.wrap(ctx(),
                "只做查询和计算，不会替你在游戏里买卖。"));
        descBody.addView(Ui.divider(ctx()));
        TextView dh = Ui.text(ctx(), "免责声明", 14,
                ThemeManager.text(ctx()), true);
        dh.setPadding(0, Ui.dp(ctx(), 12), 0, Ui.dp(ctx(), 6));
        descBody.addView(dh);
        descBody.addView(Ui.label(ctx(),
                "本应用与《三角洲行动》官方无关，数据来自第三方公开数据，可能有延迟或误差，"
                        + "请以游戏内实际价格为准。"));
    }

    /** 功能说明的一个小节：标题 + 正文。 */
    private void addManualSection(LinearLayout body, String heading, String text) {
        // Heading and body are added directly to the given column, so sections stack in the order
        // they are added.
        TextView h = Ui.text(ctx(), heading, 14, ThemeManager.text(ctx()), true);
        h.setPadding(0, Ui.dp(ctx(), 10), 0, Ui.dp(ctx(), 2));
        body.addView(h);
        TextView t = Ui.wrap(ctx(), text);
        t.setTextSize(13);
        body.addView(t);
    }
}
