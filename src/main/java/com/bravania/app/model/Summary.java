/*
 * Totals over all evaluated positions plus the per-position Eval list; pricedCount counts only
 * those that had a reference price.
 */
package com.bravania.app.model;

import java.util.List;

/** 全部持仓逐笔评估后的汇总 */
public class Summary {
    public List<Eval> items;
    public int positionCount;   // 持仓笔数
    public int pricedCount;     // 其中能给出参考价的笔数
    public double costTotal;    // 总成本
    public double marketValue;  // 总市值
    public double profitTotal;  // 总盈亏
    public double profitRate;   // 总收益率 %

    public boolean isUp() { return profitTotal >= 0; }
}
