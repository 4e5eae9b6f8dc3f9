/*
 * Values positions by running a price through FeeCalculator, scales per-unit results by qty, and
 * sums valuations into a Summary; a non-positive reference price falls back to the price being
 * tested.
 */
package com.bravania.app.calc;

import com.bravania.app.model.Eval;
import com.bravania.app.model.Position;
import com.bravania.app.model.Summary;

import java.util.ArrayList;
import java.util.List;

/**
 * 持仓估值 + 模拟台聚合。
 */
public final class PortfolioCalculator {
    private PortfolioCalculator() {}

    /** 单笔持仓估值（按最新价/参考价）。 */
    public static Eval evaluate(Position pos, double currentPrice) {
        Eval e = new Eval();
        e.position = pos;
        e.currentPrice = currentPrice;
        // The fallback makes P equal R, so the base 0.10 rate applies; if both are zero,
        // FeeCalculator throws because R must be positive.
        e.referencePrice = pos.refPrice > 0 ? pos.refPrice : currentPrice;
        e.netPerRound = FeeCalculator.netProceeds(currentPrice, e.referencePrice);
        e.profitPerRound = e.netPerRound - pos.buyPrice;
        e.costTotal = pos.buyPrice * pos.qty;
        // e.g. buy 100, qty 10, current 120, ref 100: net 103.8 each, cost 1000, value 1038,
        // profit 38, rate 0.038.
        e.marketValue = e.netPerRound * pos.qty;
        e.profitTotal = e.marketValue - e.costTotal;
        e.profitRate = e.costTotal > 0 ? e.profitTotal / e.costTotal : 0;
        return e;
    }

    /** 模拟台：对指定挂售价试算收益。 */
    public static FeeCalculator.Quote simulate(Position pos, double simulatePrice) {
        double ref = pos.refPrice > 0 ? pos.refPrice : simulatePrice;
        return FeeCalculator.quote(simulatePrice, ref, pos.buyPrice);
    }

    /** 汇总所有估值为合计。 */
    public static Summary summarize(List<Eval> evals) {
        Summary s = new Summary();
        // The given list itself is stored, not copied; a null list yields an empty summary with a
        // zero rate.
        s.items = evals == null ? new ArrayList<>() : evals;
        for (Eval e : s.items) {
            s.costTotal += e.costTotal;
            s.marketValue += e.marketValue;
        }
        s.profitTotal = s.marketValue - s.costTotal;
        s.profitRate = s.costTotal > 0 ? s.profitTotal / s.costTotal : 0;
        s.positionCount = s.items.size();
        return s;
    }
}
