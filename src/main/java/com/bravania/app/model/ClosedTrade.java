/*
 * Record of one closed trade, tied to the sold position through positionId, with its realised
 * prices and profit.
 */
package com.bravania.app.model;

/** 一笔平仓成交 */
public class ClosedTrade {
    public long id;
    public long positionId;  // 被平的那笔持仓 id
    public String name;
    public long qty;
    public double buyPrice;
    public double sellPrice;
    public double profitTotal; // 总盈亏
    public double referencePrice;
    public double netPerRound;
    public long soldTs;
}
