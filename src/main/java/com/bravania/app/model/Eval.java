/*
 * Result of evaluating one position: reference and current prices, per-round and total profit,
 * profit rate, cost and market value.
 */
package com.bravania.app.model;

/** 单笔持仓的评估结果 */
public class Eval {
    public Position position;
    public boolean priced;          // 能给出参考价时 true
    public double referencePrice;   // 参考价
    public double netPerRound;      // 每发净收益
    public double currentPrice;     // 当前价
    public double profitPerRound;   // 每发净盈亏
    public double profitTotal;      // 总盈亏
    public double profitRate;       // 获利率 %
    public double costTotal;
    public double marketValue;

    /**
     * Zero profit counts as up, not down.
     */
    public boolean isUp() { return profitTotal >= 0; }
}
