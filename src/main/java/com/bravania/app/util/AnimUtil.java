/*
 * Animates Android views: height expand and collapse, staggered rise-and-fade entrances, reorder
 * slides, text crossfades, number count-ups and progress fills. The four height methods drive
 * LayoutParams.height frame by frame from a ValueAnimator. Each registers that animator in the
 * shared weak map HEIGHT_ANIMS, so a later call on the same view can cancel it first, and restores
 * WRAP_CONTENT at the end. Alpha, translation and scale run alongside through the view's own
 * property animator. captureTops must run before a relayout, and its map goes to reorderIn
 * afterwards.
 */
package com.bravania.app.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/** 动效工具集：只做视觉，不改业务。 */
public final class AnimUtil {

    /**
     * Turns the current animated value into the text countUp writes on each frame.
     */
    public interface Formatter {
        String format(double v);
    }

    private AnimUtil() {
    }

    /**
     * Shared spring curve for reveal and expand. With damping 7 and stiffness 9 it climbs past 1
     * and settles back, so entrances overshoot slightly.
     */
    public static final Interpolator SPRING_SOFT = new SpringInterpolator(7f, 9f);

    /**
     * Weak keys let a discarded view and its animator be collected. Each view maps to at most one
     * height animator, since every put is preceded by cancelHeightAnim.
     */
    private static final WeakHashMap<View, Animator> HEIGHT_ANIMS = new WeakHashMap<>();

    /** 新内容出现：高度从 0 展开到内容高，同时上浮渐显；已可见时只复位。 */
    public static void revealBlock(View blockView) {
        // A block already visible with a laid-out height only has its transform reset. Otherwise
        // it starts at height 0, transparent, 12px up and at 97% scale, and grows to its measured
        // content height in 340ms while the spring fade runs for 360ms.
        if (blockView == null) return;
        cancelHeightAnim(blockView);
        ViewGroup.LayoutParams lp = blockView.getLayoutParams();
        if (lp == null) return;
        if (blockView.getVisibility() == View.VISIBLE && blockView.getHeight() > 0) {
            blockView.setAlpha(1f);
            blockView.setTranslationY(0f);
            blockView.setScaleX(1f);
            blockView.setScaleY(1f);
            return;
        }
        int targetH = measureContentHeight(blockView);
        blockView.setVisibility(View.VISIBLE);
        lp.height = 0;
        blockView.setLayoutParams(lp);
        blockView.setAlpha(0f);
        blockView.setTranslationY(-12f);
        blockView.setScaleX(0.97f);
        blockView.setScaleY(0.97f);

        ValueAnimator h = ValueAnimator.ofInt(0, targetH);
        h.setDuration(340);
        h.setInterpolator(new DecelerateInterpolator(1.8f));
        // Each frame writes the animated height into the same LayoutParams and reapplies it, which
        // makes the parent lay out again.
        h.addUpdateListener(a -> {
            lp.height = (int) a.getAnimatedValue();
            blockView.setLayoutParams(lp);
        });
        h.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Restoring WRAP_CONTENT lets later content changes resize the block. Android's
                // cancel also delivers onAnimationEnd, so this runs on cancellation too.
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                blockView.setLayoutParams(lp);
                HEIGHT_ANIMS.remove(blockView);
            }
        });
        HEIGHT_ANIMS.put(blockView, h);
        h.start();
        blockView.animate()
                .alpha(1f)
                .translationY(0f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(360)
                .setInterpolator(SPRING_SOFT)
                .start();
    }

    /** 内容收起并淡出隐藏。 */
    public static void concealBlock(View blockView, Runnable after) {
        // A null or non-visible block has nothing to collapse, so after runs at once.
        if (blockView == null || blockView.getVisibility() != View.VISIBLE) {
            if (after != null) after.run();
            return;
        }
        cancelHeightAnim(blockView);
        ViewGroup.LayoutParams lp = blockView.getLayoutParams();
        if (lp == null) return;
        // Uses the laid-out height when there is one, or else measures, so a block not yet laid
        // out still collapses from a real height.
        int h0 = blockView.getHeight() > 0 ? blockView.getHeight() : measureContentHeight(blockView);
        lp.height = h0;
        blockView.setLayoutParams(lp);
        blockView.setAlpha(1f);
        // Height shrinks over 300ms while the fade takes 220ms, so the content is gone before the
        // space fully closes.
        ValueAnimator h = ValueAnimator.ofInt(h0, 0);
        h.setDuration(300);
        h.setInterpolator(new DecelerateInterpolator(1.7f));
        h.addUpdateListener(a -> {
            lp.height = (int) a.getAnimatedValue();
            blockView.setLayoutParams(lp);
        });
        h.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Resets transform, alpha and WRAP_CONTENT so the next reveal starts from a clean
                // state; after runs last.
                blockView.setVisibility(View.GONE);
                blockView.setAlpha(1f);
                blockView.setTranslationY(0f);
                blockView.setScaleX(1f);
                blockView.setScaleY(1f);
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                blockView.setLayoutParams(lp);
                HEIGHT_ANIMS.remove(blockView);
                if (after != null) after.run();
            }
        });
        HEIGHT_ANIMS.put(blockView, h);
        h.start();
        blockView.animate()
                .alpha(0f)
                .translationY(10f)
                .scaleX(0.97f)
                .scaleY(0.97f)
                .setDuration(220)
                .setInterpolator(new LinearInterpolator())
                .start();
    }

    /** 容器内所有子视图依次上浮淡入。 */
    public static void staggerIn(ViewGroup root) {
        // Every child animates, visible or not. Delays step by 70ms and cap at 560ms, so from the
        // ninth child (index 8, 8×70=560) on, all children start together.
        if (root == null) return;
        int n = root.getChildCount();
        for (int i = 0; i < n; i++) {
            View v = root.getChildAt(i);
            v.setAlpha(0f);
            v.setTranslationY(42f);
            v.setScaleX(0.97f);
            v.setScaleY(0.97f);
            ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(v,
                    PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f),
                    PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 42f, 0f),
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 0.97f, 1f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.97f, 1f));
            anim.setDuration(420);
            // 按序号错峰，延迟封顶
            anim.setStartDelay(Math.min(i * 70L, 560));
            anim.setInterpolator(new DecelerateInterpolator(1.4f));
            anim.start();
        }
    }

    /** 递归收集容器内可见的块（最多穿透 depth 层），前 10 块依次错峰上浮淡入，其余直接显示。
     *
     *  @param container 要做动画的容器
     *  @param depth 从容器的直接子项起最多穿透的层数
     */
    public static void staggerDeep(ViewGroup container, int depth) {
        // Posted so the work runs after pending layout.
        if (container == null) return;
        container.post(() -> {
            List<View> leaves = new ArrayList<>();
            // Depth counts from the direct children at 0. With depth 1, a visible child
            // LinearLayout holding three visible TextViews contributes those three TextViews, not
            // itself.
            for (int i = 0, n = container.getChildCount(); i < n; i++) {
                collectBlocks(container.getChildAt(i), 0, depth, leaves);
            }
            int show = Math.min(leaves.size(), 10); // 只有前 10 块做动画
            // Delays step by 60ms and cap at 420ms, so blocks 7 to 9 all wait 420ms.
            for (int i = 0; i < leaves.size(); i++) {
                View v = leaves.get(i);
                // Cancelling first stops an earlier run from finishing over the new start state.
                v.animate().cancel();
                // 超出部分直接复位到最终态
                if (i >= show) {
                    v.setAlpha(1f);
                    v.setTranslationY(0f);
                    v.setScaleX(1f);
                    v.setScaleY(1f);
                    continue;
                }
                v.setAlpha(0f);
                v.setTranslationY(38f);
                v.setScaleX(0.97f);
                v.setScaleY(0.97f);
                v.animate()
                        .alpha(1f)
                        .translationY(0f)
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(420)
                        .setStartDelay(Math.min(i * 60L, 420))
                        .setInterpolator(new DecelerateInterpolator(1.4f))
                        .start();
            }
        });
    }

    /** 收集可见块到 out：未到 maxDepth 且有子项的容器继续穿透，其余可见视图各算一块。 */
    private static void collectBlocks(View v, int depth, int maxDepth, List<View> out) {
        // A non-visible view drops its whole subtree. A ViewGroup with no children, or one at
        // maxDepth, counts as a single block.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof ViewGroup && depth < maxDepth) {
            ViewGroup g = (ViewGroup) v;
            if (g.getChildCount() > 0) {
                for (int i = 0, n = g.getChildCount(); i < n; i++) {
                    collectBlocks(g.getChildAt(i), depth + 1, maxDepth, out);
                }
                return;
            }
        }
        out.add(v);
    }

    /** 错峰上浮：baseDelay 后对容器的前 6 个直接子项渐显，超出部分直接显示。 */
    public static void staggerPage(ViewGroup root, long baseDelay) {
        // Only the first six children animate, in 55ms steps capped at 240ms: child 5 would get
        // 275 and waits 240. The rest get alpha and translation reset, not scale.
        if (root == null) return;
        root.postDelayed(() -> {
            int n = root.getChildCount();
            int anim = Math.min(n, 6);
            for (int i = 0; i < n; i++) {
                View v = root.getChildAt(i);
                v.animate().cancel();
                if (i >= anim) {
                    v.setAlpha(1f);
                    v.setTranslationY(0f);
                    continue;
                }
                v.setAlpha(0f);
                v.setTranslationY(20f);
                v.animate()
                        .alpha(1f)
                        .translationY(0f)
                        .setDuration(280)
                        .setStartDelay(Math.min(i * 55L, 240))
                        .setInterpolator(new DecelerateInterpolator(1.4f))
                        .start();
            }
        }, baseDelay);
    }

    /** 单视图：上浮+渐显（baseDelay 错峰，方便多段拼动画）。 */
    public static void riseIn(View v, long baseDelay, long duration) {
        // withLayer draws the view through a hardware layer for the length of the animation.
        if (v == null) return;
        v.animate().cancel();
        v.setAlpha(0f);
        v.setTranslationY(56f);
        v.animate()
                .alpha(1f)
                .translationY(0f)
                .setStartDelay(baseDelay)
                .setDuration(duration)
                .setInterpolator(new DecelerateInterpolator(1.6f))
                .withLayer()
                .start();
    }

    /** 文本淡切：旧字淡出→换字→淡入。 */
    public static void fadeText(TextView tv, String newText) {
        // The 90ms fade-out sets the text in an end action, which the property animator skips on
        // cancel. When calls come quickly, only the latest one's text is applied.
        if (tv == null) return;
        // Identical text is skipped so repeated refreshes don't flicker; a pending change to other
        // text is dropped, so the text shown stays.
        if (tv.getText().toString().equals(newText)) { tv.animate().cancel(); tv.setAlpha(1f); return; }
        tv.animate().cancel();
        tv.animate()
                .alpha(0f)
                .setDuration(90)
                .withEndAction(() -> {
                    tv.setText(newText);
                    tv.animate()
                            .alpha(1f)
                            .setDuration(160)
                            .start();
                })
                .start();
    }

    /** 重排前：把每个带 tag 的子视图当前的 top 按 tag 存起来。 */
    public static Map<String, Integer> captureTops(ViewGroup root) {
        // Children without a tag are ignored, and a repeated tag keeps the later child's top.
        // Cancelling and zeroing translation makes each view sit where its recorded top says.
        Map<String, Integer> map = new HashMap<>();
        if (root == null) return map;
        for (int i = 0, n = root.getChildCount(); i < n; i++) {
            View v = root.getChildAt(i);
            Object tag = v.getTag();
            if (tag == null) continue;
            v.animate().cancel();
            v.setTranslationY(0f);
            map.put(tag.toString(), v.getTop());
        }
        return map;
    }

    /** 重排动画：有旧位置的子视图从旧位置滑到新位置，新出现的上浮渐显；均按序号错峰。 */
    public static void reorderIn(ViewGroup root, Map<String, Integer> prevTops) {
        // Posted so getTop reads the new layout. Example: old top 300, new top 120 gives d=180.
        // The view is drawn at 300 at 78% alpha and slides up to rest. Delays step by 24ms and cap
        // at 220ms from index 10.
        if (root == null) return;
        root.post(() -> {
            for (int i = 0, n = root.getChildCount(); i < n; i++) {
                View v = root.getChildAt(i);
                Object tag = v.getTag();
                // A null map treats every child as newly added.
                Integer old = tag != null && prevTops != null ? prevTops.get(tag.toString()) : null;
                v.animate().cancel();
                long delay = Math.min(i * 24L, 220);
                if (old != null) {
                    // 先放回旧位置，再滑到新位置
                    float d = old - v.getTop();
                    v.setTranslationY(d);
                    v.setAlpha(Math.abs(d) > 2 ? 0.78f : 1f);
                    v.animate()
                            .translationY(0f)
                            .alpha(1f)
                            .setDuration(340)
                            .setStartDelay(delay)
                            .setInterpolator(new DecelerateInterpolator(1.5f))
                            .start();
                } else {
                    // 新来的项：上浮渐显
                    v.setAlpha(0f);
                    v.setTranslationY(16f);
                    v.animate()
                            .alpha(1f)
                            .translationY(0f)
                            .setDuration(260)
                            .setStartDelay(delay)
                            .setInterpolator(new DecelerateInterpolator(1.4f))
                            .start();
                }
            }
        });
    }

    /** 数字滚动：从 from 跳到 to，formatter 决定形态（货币/百分比）。 */
    public static void countUp(TextView tv, double from, double to, Formatter f) {
        // Values pass through float, so doubles beyond float precision are rounded before
        // formatting. Each of the 720ms of frames calls the formatter and sets the text.
        ValueAnimator a = ValueAnimator.ofFloat((float) from, (float) to);
        a.setDuration(720);
        a.setInterpolator(new DecelerateInterpolator());
        a.addUpdateListener(p -> tv.setText(f.format((float) p.getAnimatedValue())));
        a.start();
    }

    /**
     * Prefixes "+" only when showSign is set and the frame value is zero or above; the rest comes
     * from Fmt.abbrev.
     */
    public static void countUpMoney(TextView tv, double from, double to, boolean showSign) {
        countUp(tv, from, to, v ->
                (showSign && v >= 0 ? "+" : "")
                        + Fmt.abbrev(v));
    }

    /**
     * Example: 3.456 formats as "+3.46%" and -1.2 as "-1.20%"; Locale.CHINA fixes a dot as the
     * decimal separator.
     */
    public static void countUpPercent(TextView tv, double from, double to) {
        countUp(tv, from, to, v ->
                (v >= 0 ? "+" : "") + String.format(Locale.CHINA, "%.2f%%", v));
    }

    /**
     * Target is clamped to 0..100, so 150 becomes 100 and -5 becomes 0. The fill always starts
     * from 0 and calls setProgress by the "progress" property name.
     */
    public static void growProgress(ProgressBar bar, int target) {
        ObjectAnimator a = ObjectAnimator.ofInt(bar, "progress", 0, Math.max(0, Math.min(100, target)));
        a.setDuration(720);
        a.setInterpolator(new DecelerateInterpolator(1.6f));
        a.start();
    }

    /** 轻微的缩放脉冲反馈。 */
    public static void pulse(View v) {
        // Four keyframes make three even 80ms segments within 240ms: squeeze to 94%, overshoot to
        // 102%, settle at 100%.
        if (v == null) return;
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(v,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.94f, 1.02f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.94f, 1.02f, 1f));
        anim.setDuration(240);
        anim.start();
    }

    /** 刷新后的短促淡入，不打扰。 */
    public static void refreshFade(View v) {
        // Resets translation and scale so an interrupted entrance leaves no offset before the
        // 180ms fade.
        if (v == null) return;
        v.animate().cancel();
        v.setTranslationY(0f);
        v.setScaleX(1f);
        v.setScaleY(1f);
        v.setAlpha(0f);
        v.animate()
                .alpha(1f)
                .setDuration(180)
                .setInterpolator(new DecelerateInterpolator(1.2f))
                .start();
    }

    /** 两个视图互相切换：旧的淡出后隐藏，新的显示并淡入。 */
    public static void fadeSwap(View oldV, View newV) {
        // newV appears only when oldV's fade-out completes, because a cancelled end action never
        // runs. It also returns newV's translation to 0.
        oldV.animate()
                .alpha(0f)
                .setDuration(140)
                .withEndAction(() -> {
                    oldV.setVisibility(View.GONE);
                    newV.setAlpha(0f);
                    newV.setVisibility(View.VISIBLE);
                    newV.animate()
                            .alpha(1f)
                            .translationY(0f)
                            .setDuration(220)
                            .start();
                })
                .start();
    }

    /** 简易弹簧插值器：用于柔和回弹进入。 */
    private static final class SpringInterpolator implements Interpolator {
        /**
         * omega takes the stiffness as angular frequency. end is the raw curve at x=1, about
         * 1.0008 for 7 and 9; dividing by it makes the curve meet 1 there.
         */
        private final float damping;
        private final float omega;
        private final float end;

        SpringInterpolator(float damping, float stiffness) {
            this.damping = damping;
            this.omega = stiffness;
            this.end = 1f - (float) (Math.exp(-damping) * Math.cos(stiffness));
        }

        @Override
        public float getInterpolation(float x) {
            // Returns exactly 1 at the end so the animation lands on its target.
            if (x >= 1f) return 1f;
            float y = 1f - (float) (Math.exp(-damping * x) * Math.cos(omega * x));
            // With 7 and 9, x=0.35 gives about 1.085 unscaled, which the clamp cuts to 1.06; the
            // lower bound keeps output non-negative.
            return Math.max(0f, Math.min(1.06f, y / end));
        }
    }

    /**
     * Cancelling fires the registered listener's end callback, so a collapse in flight goes GONE
     * and runs its after callback before the new animation begins.
     */
    private static void cancelHeightAnim(View v) {
        Animator a = HEIGHT_ANIMS.get(v);
        if (a != null && a.isRunning()) a.cancel();
        HEIGHT_ANIMS.remove(v);
    }

    /**
     * Width is the parent's inner width minus horizontal margins, as AT_MOST. Example: parent 1080
     * wide, padding 32 each side, margins 16 each side gives 984. If the parent is not laid out or
     * the result is not positive, width is unconstrained. Height is always unconstrained, and the
     * result is at least 1.
     */
    private static int measureContentHeight(View blockView) {
        int wSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        View parent = blockView.getParent() instanceof View ? (View) blockView.getParent() : null;
        if (parent != null && parent.getWidth() > 0) {
            int pw = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            ViewGroup.LayoutParams lp = blockView.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) lp;
                pw -= m.leftMargin + m.rightMargin;
            }
            if (pw > 0) {
                wSpec = View.MeasureSpec.makeMeasureSpec(pw, View.MeasureSpec.AT_MOST);
            }
        }
        blockView.measure(wSpec,
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return Math.max(1, blockView.getMeasuredHeight());
    }

    /** 展开容器：高度从 0 展开到内容高，同时渐显。 */
    public static void expandIn(View v) {
        // Unlike revealBlock, it always restarts from height 0, even on a visible view, and leaves
        // scale untouched.
        if (v == null) return;
        cancelHeightAnim(v);
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp == null) return;
        int targetH = measureContentHeight(v);
        v.setVisibility(View.VISIBLE);
        v.setAlpha(0f);
        v.setTranslationY(-10f);
        ValueAnimator h = ValueAnimator.ofInt(0, targetH);
        h.setDuration(300);
        h.setInterpolator(new DecelerateInterpolator(1.8f));
        h.addUpdateListener(a -> {
            lp.height = (int) a.getAnimatedValue();
            v.setLayoutParams(lp);
        });
        h.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                v.setLayoutParams(lp);
                HEIGHT_ANIMS.remove(v);
            }
        });
        HEIGHT_ANIMS.put(v, h);
        h.start();
        v.animate().alpha(1f).translationY(0f).setDuration(300)
                .setInterpolator(SPRING_SOFT).start();
    }

    /** 折叠容器：高度从内容高回到 0，结束后 GONE 并恢复布局参数。 */
    public static void collapseOut(View v, Runnable after) {
        // Unlike concealBlock, there is no early return for a hidden view; a view without a height
        // is measured and still collapsed.
        if (v == null) return;
        cancelHeightAnim(v);
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp == null) return;
        int h0 = v.getHeight() > 0 ? v.getHeight() : measureContentHeight(v);
        lp.height = h0;
        v.setLayoutParams(lp);
        v.setAlpha(1f);
        ValueAnimator h = ValueAnimator.ofInt(h0, 0);
        h.setDuration(260);
        h.setInterpolator(new DecelerateInterpolator(1.6f));
        h.addUpdateListener(a -> {
            lp.height = (int) a.getAnimatedValue();
            v.setLayoutParams(lp);
        });
        h.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                v.setVisibility(View.GONE);
                v.setAlpha(1f);
                v.setTranslationY(0f);
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                v.setLayoutParams(lp);
                HEIGHT_ANIMS.remove(v);
                if (after != null) after.run();
            }
        });
        HEIGHT_ANIMS.put(v, h);
        h.start();
        v.animate().alpha(0f).translationY(8f).setDuration(200)
                .setInterpolator(new LinearInterpolator()).start();
    }

    /** 可见的列表行依次上浮渐显（比 staggerIn 幅度小，适合列表项）。 */
    public static void staggerRows(ViewGroup container, int gap) {
        // idx counts only visible rows, so hidden rows leave no gap in timing. With gap 60 the
        // fourth visible row waits 180ms, and the 420ms cap is reached at the eighth. Widening gap
        // to long keeps the product from overflowing int.
        if (container == null) return;
        int idx = 0;
        for (int i = 0, n = container.getChildCount(); i < n; i++) {
            View v = container.getChildAt(i);
            if (v.getVisibility() != View.VISIBLE) continue;
            v.setAlpha(0f);
            v.setTranslationY(14f);
            v.animate().alpha(1f).translationY(0f).setDuration(280)
                    .setStartDelay(Math.min(idx * (long) gap, 420))
                    .setInterpolator(new DecelerateInterpolator(1.4f)).start();
            idx++;
        }
    }
}
