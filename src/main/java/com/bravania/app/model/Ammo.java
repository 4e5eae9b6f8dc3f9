/*
 * Data holder for one ammo type; toString shows only its name, e.g. in lists.
 */
package com.bravania.app.model;

/** 一个弹种 */
public class Ammo {
    public long id;
    public String name;
    public String caliber;
    public double refPrice; // 网价 / 参考价
    public long updatedAt;

    @Override public String toString() { return name; }
}
