/*
 * First-run guide, started once by MainActivity while SettingsManager.onboarded() is false: a
 * short card per tab (资产, 推荐, 录入, 我的) and a "开始使用" button. The button and Back both mark
 * onboarding as done and finish, returning to MainActivity underneath.
 */
package com.bravania.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravania.app.ui.Ui;
import com.bravania.app.util.AnimUtil;
import com.bravania.app.util.SettingsManager;
import com.bravania.app.util.ThemeManager;
import com.google.android.material.appbar.MaterialToolbar;

/** 首次进入的新手引导：四个栏目各一句话。 */
public class OnboardingActivity extends AppCompatActivity {
    /**
     * Lays out a scrolling page of a title, an intro line, one card per TABS row and a start
     * button, then animates the page's children in. Each TABS row is a pair: index 0 becomes the
     * card heading and index 1 its body text, so adding a row adds a card with no other change.
     * The only state it writes is the onboarded flag, set through done() from both exits.
     */
    private static final String[][] TABS = {
        {"资产", "看总利润、总投入和每个品种的盈亏，点刷新拉最新价格。"},
        {"推荐", "购买指数按分位、趋势、波动和税费后利润打分，越高越值得囤；也能搜品种、看走势。"},
        {"录入", "选弹种、填买入价和发数就能记账；卖出后点「结算已售」归档。也可以问 AI。"},
        {"我的", "换主题、看公告与更新、设置 AI 接口和云同步，在「关于」里能再看一遍说明。"},
    };

    @Override protected void onCreate(Bundle b) { ThemeManager.apply(this); super.onCreate(b);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(ThemeManager.bg(this));
        root.setFitsSystemWindows(true); root.setLayoutParams(new ViewGroup.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        MaterialToolbar bar = new MaterialToolbar(this); bar.setBackgroundColor(ThemeManager.bg(this)); bar.setTitleTextColor(ThemeManager.text(this));
        bar.setTitle("新手引导");
        root.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, LoginActivity.actionBarHeight(this)));
        ScrollView scroll = new ScrollView(this); LinearLayout page = Ui.page(this); scroll.addView(page);
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        page.addView(Ui.title(this, "欢迎使用" + getString(R.string.app_name)));
        page.addView(Ui.wrap(this, "只做查询和计算，不会替你在游戏里买卖。底部四个栏目："));
        for (String[] t : TABS) {
            LinearLayout card = Ui.card(this);
            // The heading is 16sp bold in the theme's primary colour, which sets it apart from the
            // 14sp body text under it.
            card.addView(Ui.text(this, t[0], 16, ThemeManager.primary(this), true));
            TextView body = Ui.wrap(this, t[1]); card.addView(body); page.addView(card);
        }
        Ui.gap(this, page);
        page.addView(Ui.button(this, "开始使用", v -> done()));
        setContentView(root);
        // Posting defers the entrance animation until after setContentView has returned and the
        // page is in the window; by then every card and the button have already been added.
        page.post(() -> AnimUtil.staggerIn(page));
    }

    /** 记下已看过引导，之后不再弹出。 */
    private void done() { new SettingsManager(this).setOnboarded(true); finish(); overridePendingTransition(R.anim.fade_in, R.anim.fade_out); }
    /**
     * super is not called, so Back never finishes by itself: it goes through done(), which sets
     * the flag first and uses the same fade as the button.
     */
    @Override public void onBackPressed() { done(); }
}
