/*
 * Builds the profile page: a line with the current theme name and the logged-in name, a card of
 * menu rows made from MENU with dividers between them, a logout button and a hint. Rows call
 * MainActivity.openSub with their key and title, and the button calls logout, but only when the
 * hosting activity is a MainActivity.
 */
package com.bravania.app.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravania.app.MainActivity;
import com.bravania.app.util.AnimUtil;
import com.bravania.app.util.ThemeManager;

/** "我的"页。 */
public class ProfileFragment extends BasePage {

    /**
     * Each entry is {key, title, description}; the key and title go to openSub, and the array
     * order is the row order.
     */
    private static final String[][] MENU = {
            {"ai", "AI 接口", "地址、密钥、模型（可选）"},
            {"theme", "主题外观", "四套配色"},
            {"notice", "公告与更新", "版本信息与公告"},
            {"about", "关于", "使用说明与免责声明"},
            {"sponsor", "赞助", "支持子弹宝 · 赞助榜"},
            {"cloud", "云同步", "持仓在多设备间同步"},
            {"server", "数据服务", "连接测试与上次更新"},
    };

    @Override protected void build() {
        TextView sub = Ui.label(ctx(), "当前主题 " + themeName() + "   ·   已登录 "
                + (st.userNick().isEmpty() ? st.userName() : st.userNick()));
        sub.setPadding(Ui.dp(ctx(), 4), Ui.dp(ctx(), 2), Ui.dp(ctx(), 4), Ui.dp(ctx(), 14));
        page.addView(sub);

        LinearLayout card = Ui.card(ctx());
        LinearLayout col = Ui.column(ctx());
        for (int i = 0; i < MENU.length; i++) {
            // A divider goes before every row except the first, so dividers appear only between
            // rows.
            if (i > 0) col.addView(divider());
            String[] item = MENU[i];
            col.addView(menuRow(item[0], item[1], item[2]));
        }
        card.addView(col);
        page.addView(card);

        LinearLayout out = Ui.card(ctx());
        out.addView(Ui.tonal(ctx(), "退出登录", v -> {
            if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).logout();
        }));
        page.addView(out);

        TextView tip = Ui.label(ctx(), "退出后需要重新登录才能查看实时行情");
        tip.setPadding(Ui.dp(ctx(), 4), Ui.dp(ctx(), 10), Ui.dp(ctx(), 4), 0);
        page.addView(tip);
    }

    private View divider() {
        View d = new View(ctx());
        // Height has a floor of 1 px so the line never disappears on low-density screens.
        d.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, Math.max(1, Ui.dp(ctx(), 1))));
        d.setBackgroundColor(ThemeManager.outline(ctx()));
        d.setAlpha(0.6f);
        return d;
    }

    private LinearLayout menuRow(String key, String title, String desc) {
        LinearLayout row = Ui.row(ctx());
        row.setPadding(Ui.dp(ctx(), 2), Ui.dp(ctx(), 16), Ui.dp(ctx(), 2), Ui.dp(ctx(), 16));
        row.setMinimumHeight(Ui.dp(ctx(), 64));
        row.setClickable(true);
        row.setFocusable(true);
        LinearLayout left = Ui.column(ctx());
        // Zero width with weight 1 lets the text column fill the remaining width and pushes the
        // arrow to the right edge.
        left.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        left.addView(Ui.text(ctx(), title, 15, ThemeManager.text(ctx()), true));
        TextView d = Ui.label(ctx(), desc);
        d.setPadding(0, Ui.dp(ctx(), 3), 0, 0);
        left.addView(d);
        row.addView(left);
        TextView arrow = Ui.text(ctx(), "›", 22, ThemeManager.sub(ctx()), false);
        arrow.setPadding(Ui.dp(ctx(), 8), 0, 0, 0);
        row.addView(arrow);
        row.setOnClickListener(v -> {
            // The pulse runs before navigation so a tap gets visible feedback.
            AnimUtil.pulse(v);
            if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).openSub(key, title);
        });
        return row;
    }

    private String themeName() {
        // Maps ThemeManager.current to a display name; any unrecognised value shows the default
        // theme's name.
        switch (ThemeManager.current(ctx())) {
            case "warm": return "子弹金";
            case "mint": return "薄荷绿";
            case "dark": return "深色";
            default: return "晴空蓝";
        }
    }
}
