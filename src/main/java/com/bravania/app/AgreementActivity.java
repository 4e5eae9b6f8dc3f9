/*
 * Shows the full text of the user agreement or the disclaimer, chosen by the extra "kind"
 * ("user" or "disclaimer"; anything else falls back to the user agreement). Opened from the two
 * links on the login screen; the toolbar's back arrow and Back both return there.
 */
package com.bravania.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravania.app.ui.Ui;
import com.bravania.app.util.ThemeManager;
import com.google.android.material.appbar.MaterialToolbar;

/** 用户协议 / 免责声明全文。 */
public class AgreementActivity extends AppCompatActivity {
    /**
     * Builds the whole screen in code, with no layout file: a vertical root that fills the window,
     * a fixed-height toolbar on top, and a weighted ScrollView below it that holds one card of
     * text. The two constants hold the full texts. A single boolean read from the intent picks
     * both the toolbar title and which constant goes into the card, so the title and the body
     * always match.
     */
    private static final String USER = "欢迎使用子弹宝。注册或登录即表示你同意下面这些约定。\n\n"
        + "1. 子弹宝帮你记录子弹买入成本，算卖出到手和盈亏，看行情与推荐指数。它只做查询和计算，不会替你在游戏里买卖。\n\n"
        + "2. 账户只用来记录你的持仓，不是游戏账号，也不会要你的游戏密码。请自己保管好账户密码。\n\n"
        + "3. 注册需要邮箱验证，邮箱只用来找回密码和接收重要通知。\n\n"
        + "4. 持仓保存在这台手机上；用云同步时，持仓和已结算记录会存到数据服务，只用来在你的设备之间同步。\n\n"
        + "5. 用 AI 问答时，问题和相关的利润数据会发给你自己设置的 AI 接口，接口由你选择。\n\n"
        + "6. 一个账号够用，请不要重复注册，也不要用本应用做违法的事。\n\n"
        + "7. 协议有变化时会在公告里说明，之后继续使用即表示同意新的内容。";
    private static final String DISCLAIMER = "1. 本应用与《三角洲行动》官方无关，不是官方工具。\n\n"
        + "2. 行情来自第三方公开数据，可能有延迟或误差，请以游戏内实际价格为准。\n\n"
        + "3. 到手价和利润按交易行税费估算，实际成交以游戏内为准。\n\n"
        + "4. 购买指数、推荐和 AI 回答都只供参考，不是买卖建议；按它们做的决定和盈亏由你自己承担。\n\n"
        + "5. 本应用不会在游戏里自动买入或卖出，也不会读取或保存任何游戏账号密码。\n\n"
        + "6. 网络、数据服务或第三方接口出问题时，数据可能缺失或延迟，不保证随时可用。";

    /**
     * ThemeManager.apply runs ahead of super.onCreate and before any view is built, and every
     * colour below is read from ThemeManager after that.
     */
    @Override protected void onCreate(Bundle b) { ThemeManager.apply(this); super.onCreate(b);
        // Calling equals on the literal means a missing extra (null) gives false instead of
        // throwing, and that sends an absent or unknown kind to the user agreement.
        boolean disclaimer = "disclaimer".equals(getIntent().getStringExtra("kind"));
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(ThemeManager.bg(this));
        root.setFitsSystemWindows(true); root.setLayoutParams(new ViewGroup.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        MaterialToolbar bar = new MaterialToolbar(this); bar.setBackgroundColor(ThemeManager.bg(this)); bar.setTitleTextColor(ThemeManager.text(this));
        bar.setTitle(getString(disclaimer ? R.string.agreement_disclaimer : R.string.agreement_user));
        bar.setNavigationIcon(MainActivity.backArrowIcon(this)); bar.setNavigationContentDescription(getString(R.string.go_back)); bar.setNavigationOnClickListener(v -> finish());
        root.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, LoginActivity.actionBarHeight(this)));
        ScrollView scroll = new ScrollView(this); LinearLayout page = Ui.page(this); scroll.addView(page);
        // Height 0 with weight 1 gives the scroll view whatever height the toolbar leaves, so a
        // long text scrolls under a fixed toolbar instead of pushing it off screen.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        LinearLayout card = Ui.card(this); card.addView(Ui.wrap(this, disclaimer ? DISCLAIMER : USER)); page.addView(card);
        setContentView(root);
    }
}
