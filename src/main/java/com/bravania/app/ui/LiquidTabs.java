/*
 * Draws a row of equal-width text labels with a gradient capsule behind the selected one.
 * setLabels builds the labels, and a tap only reports its index to the callback, so the caller
 * must call setSelected to move the capsule. onSizeChanged works out the cell width and the
 * shaders. setSelected moves curLeft and curWidth, jumping or animating, and the animation turns
 * each frame's progress change into a stretch. onDraw builds a rounded path from these fields, and
 * each label's color is blended by how much of its cell the capsule covers.
 */
package com.bravania.app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravania.app.util.AnimUtil;
import com.bravania.app.util.ThemeManager;

/**
 * Tab strip with a rounded gradient capsule that slides and stretches beneath
 * the selected label.
 */
public class LiquidTabs extends LinearLayout {

    /**
     * Receives the tapped index; selection does not change until setSelected is called.
     */
    public interface OnTabSelected { void onSelected(int index); }

    private OnTabSelected callback;
    /**
     * inset is the gap between the capsule and each side of its cell.
     */
    private final float pad, inset, density;
    private final int primary;
    private int primaryDark; // Darker shade for gradient
    private final int cardColor, subColor;

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gloss = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Shader shFill, shGloss;
    private final Path path = new Path();

    private TextView[] labels;
    private int count = 0, selected = 0;
    private float labelSizeSp = 13f;

    /**
     * cellW is the inner width divided by count; curLeft and curWidth are the capsule's live pixel
     * geometry, read by onDraw and updateLabelColors.
     */
    private float cellW = 0f;
    private float curLeft = 0f;
    private float curWidth = 0f;

    // Animation states
    private float fromLeft = 0f;
    private float toLeft = 0f;
    private float fromWidth = 0f;
    private float toWidth = 0f;
    private float stretch = 0f;
    /**
     * Progress of the previous frame, subtracted to get how far the capsule moved this frame.
     */
    private float lastProgress = 0f;
    /**
     * Sign of travel (+1 right, -1 left), which picks the side that stretches most in onDraw.
     */
    private int direction = 1;

    private ValueAnimator anim;
    /**
     * Set while cancelling a running animation, because cancel still fires onAnimationEnd, which
     * would otherwise snap the capsule to the old target.
     */
    private boolean suppressEnd = false;

    public LiquidTabs(Context ctx) {
        super(ctx);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);

        density = ctx.getResources().getDisplayMetrics().density;
        pad = Ui.dp(ctx, 5);
        inset = Ui.dp(ctx, 2);
        setPadding((int) pad, (int) pad, (int) pad, (int) pad);
        setBackground(Ui.glass(ctx));
        setElevation(0f);

        primary = ThemeManager.primary(ctx);
        cardColor = ThemeManager.card(ctx);
        subColor = ThemeManager.sub(ctx);

        // Calculate a slightly darker shade for a 2-tone gradient
        primaryDark = Color.rgb(
            (int)(Color.red(primary) * 0.88f),
            (int)(Color.green(primary) * 0.88f),
            (int)(Color.blue(primary) * 0.88f)
        );
    }

    public void setOnTabSelected(OnTabSelected l) {
        this.callback = l;
    }

    /**
     * Only labels created by a later setLabels call use this size.
     */
    public void setLabelTextSize(float sizeSp) {
        this.labelSizeSp = sizeSp;
    }

    public void setLabels(String[] labels) {
        removeAllViews();
        this.count = labels.length;
        this.labels = new TextView[count];

        Context ctx = getContext();
        for (int i = 0; i < count; i++) {
            TextView tv = new TextView(ctx);
            tv.setText(labels[i]);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(labelSizeSp);
            tv.setTextColor(subColor);
            tv.setPadding(Ui.dp(ctx, 4), Ui.dp(ctx, 9), Ui.dp(ctx, 4), Ui.dp(ctx, 9));
            
            // Zero width with weight 1 gives every label an equal share, matching the cellW used
            // for the capsule.
            LayoutParams lp = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            tv.setLayoutParams(lp);

            final int index = i;
            tv.setOnClickListener(v -> { if (callback != null) callback.onSelected(index); });
            addView(tv);
            this.labels[i] = tv;
        }
        // Selection resets to the first tab without a callback; the capsule position is refreshed
        // only if onSizeChanged runs.
        selected = 0;
        // Labels set after layout get the new cell width and capsule at once; the size may not change.
        if (getWidth() > 0) onSizeChanged(getWidth(), getHeight(), 0, 0);
        requestLayout();
    }

    public void setSelected(int index, boolean animate) {
        // Out-of-range indexes and calls before setLabels are ignored.
        if (index < 0 || index >= count || labels == null) return;

        final int prev = selected;
        selected = index;
        float targetLeft = tabLeft(index);
        float targetWidth = tabWidth();

        if (anim != null) {
            suppressEnd = true;
            anim.cancel();
            anim = null;
            suppressEnd = false;
        }

        // Jumps when animation is off, before layout (cellW still 0), or when re-selecting a tab
        // the capsule already sits on within 1px.
        if (!animate || cellW <= 0f || (prev == index && Math.abs(curLeft - targetLeft) < 1f)) {
            curLeft = targetLeft;
            curWidth = targetWidth;
            stretch = 0f;
            updateLabelColors();
            invalidate();
            return;
        }

        fromLeft = curLeft;
        fromWidth = curWidth;
        toLeft = targetLeft;
        toWidth = targetWidth;
        lastProgress = 0f;
        direction = targetLeft >= fromLeft ? 1 : -1;

        anim = ValueAnimator.ofFloat(0f, 1f);
        // Stretch example: with cellW 100, a frame advancing progress by 0.1 gives min(38,
        // 0.1*100*2.4) = 24px, so stretch is capped at 38% of a cell and falls to nothing as the
        // spring slows.
        anim.setDuration(430);
        anim.setInterpolator(AnimUtil.SPRING_SOFT);
        anim.addUpdateListener(a -> {
            float p = (float) a.getAnimatedValue();
            float frameDelta = p - lastProgress;
            lastProgress = p;
            // The clamp lets the spring overshoot at most 15% past either end; moving from 10 to
            // 110 at p = 1.1 places curLeft at 120.
            float tt = Math.max(-0.15f, Math.min(1.15f, p));
            
            curLeft = fromLeft + (toLeft - fromLeft) * tt;
            curWidth = fromWidth + (toWidth - fromWidth) * tt;
            
            // Stretch effect
            stretch = Math.min(cellW * 0.38f, Math.abs(frameDelta) * cellW * 2.4f);
            updateLabelColors();
            invalidate();
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                if (suppressEnd) return;
                curLeft = toLeft;
                curWidth = toWidth;
                stretch = 0f;
                updateLabelColors();
                invalidate();
                anim = null;
            }
        });
        anim.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: width 310, left and right padding 5 and three labels give cellW 100, so tab 1
        // starts at 105 plus inset.
        cellW = count > 0 ? (float) (w - getPaddingLeft() - getPaddingRight()) / count : 0f;
        // Places the capsule on first layout, while it has no width, or when the width (and so the
        // cells) changed; a change of height alone keeps the current position.
        if (curWidth <= 0f || oldw == 0 || w != oldw) {
            curLeft = tabLeft(selected);
            curWidth = tabWidth();
        }
        buildShaders(h);
        updateLabelColors();
        invalidate();
    }

    private void buildShaders(int h) {
        float top = getPaddingTop();
        float b = h - getPaddingBottom();
        // Keeps the gradient at least 1px tall when padding fills the height.
        if (b <= top) b = top + 1f;

        // Vertical 2-tone gradient for the capsule
        shFill = new LinearGradient(0f, top, 0f, b,
                new int[] { primary, primaryDark }, new float[] { 0f, 1f }, Shader.TileMode.CLAMP);

        // Soft white gloss fading out over the top part
        float glossH = top + (b - top) * 0.55f;
        // The gloss fades from translucent white to clear over the top 55% of the capsule.
        shGloss = new LinearGradient(0f, top, 0f, glossH,
                new int[] { Color.argb(66, 255, 255, 255), Color.argb(0, 255, 255, 255) },
                new float[] { 0f, 1f }, Shader.TileMode.CLAMP);
    }

    private float tabLeft(int index) { return getPaddingLeft() + index * cellW + inset; }
    /**
     * A floor of 1px keeps curWidth positive, so onDraw still draws when cells are narrower than
     * two insets.
     */
    private float tabWidth() { return Math.max(1f, cellW - inset * 2f); }

    private void updateLabelColors() {
        if (labels == null || cellW <= 0f) return;
        float indLeft = curLeft;
        float indRight = curLeft + curWidth;

        for (int i = 0; i < count; i++) {
            float tabStart = getPaddingLeft() + i * cellW;
            float tabEnd = tabStart + cellW;
            float overlap = Math.max(0f, Math.min(indRight, tabEnd) - Math.max(indLeft, tabStart));
            // Example: a capsule covering half of a cell gives ratio 0.5, so that label's color is
            // halfway between sub and card.
            float ratio = Math.max(0f, Math.min(1f, overlap / cellW));
            labels[i].setTextColor(mix(subColor, cardColor, ratio));
        }
    }

    /**
     * Blends each RGB channel linearly; the result is always fully opaque, so any alpha in the
     * inputs is dropped.
     */
    private static int mix(int fromColor, int toColor, float amount) {
        float t = Math.max(0f, Math.min(1f, amount));
        int r = (int) (Color.red(fromColor) + (Color.red(toColor) - Color.red(fromColor)) * t);
        int g = (int) (Color.green(fromColor) + (Color.green(toColor) - Color.green(fromColor)) * t);
        int b = (int) (Color.blue(fromColor) + (Color.blue(toColor) - Color.blue(fromColor)) * t);
        return Color.rgb(r, g, b);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing to draw before labels exist or the capsule has been placed.
        if (count <= 0 || curWidth <= 0f) { super.onDraw(canvas); return; }

        float top = getPaddingTop();
        float b = getHeight() - getPaddingBottom();
        if (b <= top) { super.onDraw(canvas); return; }

        float left = curLeft;
        float w = curWidth;
        float leftExt = 0f, rightExt = 0f;

        if (direction > 0) {
            rightExt = stretch;
            leftExt = stretch * 0.35f;
        } else {
            leftExt = stretch;
            rightExt = stretch * 0.35f;
        }

        // The capsule also thins vertically while stretched, at most 14% of the inner height off
        // each edge.
        float shrink = Math.min((b - top) * 0.14f, stretch * 0.12f);
        float l = left - leftExt;
        float r = left + w + rightExt;
        float t = top + shrink;
        float bb = b - shrink;
        // Half the shorter side makes the ends fully round, and keeps corners from overlapping
        // when the shape is squat.
        float radius = Math.min((bb - t) * 0.5f, (r - l) * 0.5f);

        // Builds a rounded rectangle from straight edges and one quadratic curve per corner.
        path.reset();
        path.moveTo(l + radius, t);
        path.lineTo(r - radius, t);
        path.quadTo(r, t, r, t + radius);
        path.lineTo(r, bb - radius);
        path.quadTo(r, bb, r - radius, bb);
        path.lineTo(l + radius, bb);
        path.quadTo(l, bb, l, bb - radius);
        path.lineTo(l, t + radius);
        path.quadTo(l, t, l + radius, t);
        path.close();

        fill.setShader(shFill);
        canvas.drawPath(path, fill);

        gloss.setShader(shGloss);
        canvas.drawPath(path, gloss);

        // The child labels are drawn after this method, so they appear on top of the capsule.
        super.onDraw(canvas);
    }
}
