/*
 * One timestamped reference-price snapshot of an ammo type, for trend charts.
 */
package com.bravania.app.model;

/** 一次网价快照，用于走势图 */
public class PricePoint {
    public long id;
    public long ammoId;
    public double price;   // 这次的网价
    public long ts;        // 时间戳
}
