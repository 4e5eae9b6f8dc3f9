/*
 * Turns a line-based subset of Markdown into a styled CharSequence. render walks the text line by
 * line and chooses heading, bullet or plain handling from the trimmed line. It passes the rest of
 * each line to inline, which appends to the same builder and bolds the text between paired
 * markers. Line breaks are put back between lines, so the output keeps the input's line count.
 */
package com.bravania.app.util;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

/** 把 AI 回答里常见的 Markdown 转成带样式的文字：**粗体**、# 标题、- 列表；其余原样保留。 */
public final class Md {

    private Md() { }

    public static CharSequence render(String markdown) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        if (markdown == null) return out;
        // CRLF is normalised first, and the -1 limit keeps trailing empty lines, so "a\n\n" still
        // yields three lines.
        String[] lines = markdown.replace("\r\n", "\n").split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) out.append('\n');
            String line = lines[i];
            String t = line.trim();
            int start = out.length();
            // Any trimmed line that starts with "#" counts as a heading, whether or not a space
            // follows the hashes.
            if (t.startsWith("#")) {
                // 标题：去掉开头的 # 和空格，整行加粗略放大
                int k = 0;
                while (k < t.length() && t.charAt(k) == '#') k++;
                inline(out, t.substring(k).trim());
                // A line of only "#" appends nothing, so no zero-length span is set.
                if (out.length() > start) {
                    out.setSpan(new StyleSpan(Typeface.BOLD), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    out.setSpan(new RelativeSizeSpan(1.1f), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else if (t.startsWith("- ") || t.startsWith("* ") || t.startsWith("+ ")) {
                // 无序列表项 → 圆点，保留原缩进
                out.append(line.substring(0, line.indexOf(t.charAt(0)))).append("• ");
                // The indentation before the marker is copied from the raw line, then the marker
                // and its space are replaced by the bullet, so "  - x" becomes "  • x".
                inline(out, t.substring(2).trim());
            } else {
                inline(out, line);
            }
        }
        return out;
    }

    /** 行内 **粗体**；落单的 ** 原样保留。 */
    private static void inline(SpannableStringBuilder out, String s) {
        int pos = 0;
        while (true) {
            int a = s.indexOf("**", pos);
            // Markers count only in pairs. With "a **b** c **d", "b" is bolded and the lone "**d"
            // is appended verbatim by the b < 0 branch.
            int b = a < 0 ? -1 : s.indexOf("**", a + 2);
            if (b < 0) { out.append(s.substring(pos)); return; }
            out.append(s, pos, a);
            int st = out.length();
            out.append(s, a + 2, b);
            out.setSpan(new StyleSpan(Typeface.BOLD), st, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            pos = b + 2;
        }
    }
}
