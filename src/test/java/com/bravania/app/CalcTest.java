/*
 * Plain JUnit checks of FeeCalculator and PortfolioCalculator with hand-worked numbers, mostly at
 * reference price 100. The asserted values show a deposit of 3% of price with a floor, a fee rate
 * of 0.10 up to the reference, 0.001 more for each started 4% of reference above it, and a
 * separate penalty rate beyond 4.2 times the reference.
 */
package com.bravania.app;

import static com.bravania.app.calc.FeeCalculator.*;
import static org.junit.Assert.*;

import com.bravania.app.calc.FeeCalculator;
import com.bravania.app.calc.PortfolioCalculator;
import com.bravania.app.model.Eval;
import com.bravania.app.model.Position;
import com.bravania.app.model.Summary;

import java.util.Arrays;
import org.junit.Test;

public class CalcTest {
    /**
     * Tolerance for exact decimal comparisons.
     */
    static final double E = 1e-9;

    static Position pos(double buy, long qty, double ref) {
        Position p = new Position(); p.buyPrice = buy; p.qty = qty; p.refPrice = ref; return p;
    }

    @Test public void job28PublicCalls() {
        assertEquals(3, depositOf(100, 100), E);
        // 104 is one started 4-unit step above 100, so the rate is 0.10 + 0.001. Net 87 is 100
        // minus a deposit of 3 and a fee of 10.
        assertEquals(0.101, feeRateOf(104, 100), E);
        assertEquals(87, netProceeds(100, 100), E);
        FeeCalculator.Quote q = quote(500, 100, 300);
        // 500 is 0.8 multiples past 4.2 × 100, so the rate is 0.13 + 0.005 × 0.8 = 0.134. That
        // gives fee 67, deposit 15, net 418 and profit 118 over the 300 cost.
        assertEquals(15, q.deposit, E); assertEquals(0.134, q.feeRate, E); assertEquals(67, q.fee, E);
        assertEquals(418, q.net, E); assertEquals(118, q.profit, E); assertTrue(q.penaltyZone);
        assertEquals(100, breakEvenPrice(87, 100), 1e-5);
        // A 15% target over a buy of 100 means a required net of 115.
        assertEquals(breakEvenPrice(115, 100), priceForTargetProfit(100, 100, 0.15), E);
        // The cap 306 is 1.02 × 300, still under the 420 ceiling of 4.2 × 100.
        assertEquals(306, suggestedPriceCap(100, 300.0), E);
        // b has no reference, so its price 50 is used: net 50 - 1.5 - 5 = 43.5, value 217.5
        // against a cost of 500.
        Eval a = PortfolioCalculator.evaluate(pos(80, 10, 100), 100), b = PortfolioCalculator.evaluate(pos(100, 5, 0), 50);
        assertEquals(87, a.netPerRound, E); assertEquals(7, a.profitPerRound, E);
        assertEquals(800, a.costTotal, E); assertEquals(870, a.marketValue, E); assertEquals(70, a.profitTotal, E);
        assertEquals(0.0875, a.profitRate, E);
        assertEquals(50, b.referencePrice, E); assertEquals(43.5, b.netPerRound, E); assertEquals(-282.5, b.profitTotal, E);
        Summary s = PortfolioCalculator.summarize(Arrays.asList(a, b));
        assertEquals(2, s.positionCount); assertEquals(1300, s.costTotal, E); assertEquals(1087.5, s.marketValue, E);
        // The totals are 800 + 500 and 870 + 217.5, so the portfolio is down 212.5 and isUp is
        // false.
        assertEquals(-212.5, s.profitTotal, E); assertEquals(-212.5 / 1300, s.profitRate, E); assertFalse(s.isUp());
        assertEquals(418 - 80, PortfolioCalculator.simulate(pos(80, 1, 100), 500).profit, E);
    }

    @Test public void depositFloorTiersAndPenaltyZone() {
        // The deposit never drops below 0.3 at reference 100, even at price 0.
        assertEquals(0.3, depositOf(5, 100), E);
        assertEquals(0.3, depositOf(0, 100), E);
        assertEquals(0.10, feeRateOf(50, 100), E);
        assertEquals(0.10, feeRateOf(100, 100), E);
        assertEquals(0.102, feeRateOf(105, 100), E);
        // 420 is 80 steps above 100, giving 0.18. Exactly 4.2 × reference is not yet the penalty
        // zone.
        assertEquals(0.18, feeRateOf(420, 100), E);
        assertFalse(isPenaltyZone(420, 100)); assertFalse(quote(420, 100, 0).penaltyZone);
        assertTrue(isPenaltyZone(420.01, 100));
        // Just past the line the rate drops to the penalty base 0.13 plus 0.005 per reference
        // multiple over 4.2, here 0.0001.
        assertEquals(0.13 + 0.005 * 0.0001, feeRateOf(420.01, 100), E);
        for (double[] bad : new double[][]{{-1, 100}, {100, 0}, {Double.NaN, 100}, {100, Double.POSITIVE_INFINITY}})
            assertThrows(IllegalArgumentException.class, () -> netProceeds(bad[0], bad[1]));
    }

    @Test public void inverseAndCap() {
        for (double b : new double[]{0, 50, 300, 1000}) {
            double p = breakEvenPrice(b, 100);
            // breakEvenPrice is the lowest price that nets the target, to within 1e-4.
            assertTrue(netProceeds(p, 100) >= b); assertTrue(netProceeds(p - 1e-4, 100) < b);
        }
        // A target the net proceeds cannot reach at reference 1 raises IllegalStateException.
        assertThrows(IllegalStateException.class, () -> breakEvenPrice(1e6, 1));
        assertThrows(IllegalArgumentException.class, () -> priceForTargetProfit(100, 100, -1.5));
        assertEquals(420, suggestedPriceCap(100, null), E);
        assertEquals(420, suggestedPriceCap(100, 500.0), E);
        // A cap of 1.02 × 500 is clamped to 420, and 0.0 is treated like null.
        assertEquals(420, suggestedPriceCap(100, 0.0), E);
    }

    @Test public void emptySummaryAndZeroCost() {
        Summary s = PortfolioCalculator.summarize(null);
        // An empty summary reports rate 0 and counts as up, and a zero cost gives rate 0 instead
        // of dividing by zero.
        assertTrue(s.items.isEmpty()); assertEquals(0, s.positionCount); assertEquals(0, s.profitRate, E); assertTrue(s.isUp());
        assertEquals(0, PortfolioCalculator.evaluate(pos(0, 3, 100), 100).profitRate, E);
    }
}
