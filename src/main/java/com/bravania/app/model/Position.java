package com.bravania.app.model;

/** 一笔持仓（买入记录） */
public class Position {
    public static final int HOLDING = 0;
    public static final int SOLD = 1;

    public long id;
    public long ammoId;        // 关联 ammo 的 id
    public String name;        // 弹种名称
    public String caliber;
    public long qty;           // 买入数量（发）
    public double buyPrice;    // 买入价（每发）
    public double refPrice;    // 买时的参考价
    public double targetRate;  // 这笔的目标获利率 %
    public int qtyPerGroup;    // 每组数量
    public long buyTs;
    public int status;         // 0=持有 1=已卖出
}
