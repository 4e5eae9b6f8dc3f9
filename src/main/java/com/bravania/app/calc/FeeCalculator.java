/*
 * Prices a listing from a listing price P and a reference price R. coreParts validates both,
 * converts them to BigDecimal, and derives the deposit and the fee rate; the public methods read
 * its result array to report the deposit, the rate, the net proceeds or a full Quote.
 * breakEvenPrice inverts netProceeds numerically to find the lowest P that nets a target amount,
 * and priceForTargetProfit builds that target from a buy price. All shared state is static
 * constants, and results are returned as double.
 */
package com.bravania.app.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 费用与收益计算引擎。
 *
 * 所有金额运算用 BigDecimal，避免浮点误差。
 * P 与 R 同单位。
 */
public final class FeeCalculator {
    private FeeCalculator() {}

    private static final BigDecimal DEPOSIT_RATE = new BigDecimal("0.03"); // 保证金比例 3%
    private static final BigDecimal MIN_DEPOSIT_RATE = new BigDecimal("0.003");   // 保证金下限 = R × 0.3%
    private static final BigDecimal BASE_FEE_RATE = new BigDecimal("0.10");  // 手续费基础 10%
    private static final BigDecimal FEE_STEP = new BigDecimal("0.001");      // 每档 +0.1% = 0.001
    /**
     * With R = 100 each band is 4 wide, so P = 101 already counts as one full band.
     */
    private static final BigDecimal BAND_STEP_RATE = new BigDecimal("0.04");  // 每档区间宽度 = R × 4%
    private static final BigDecimal MAX_PRICE_RATIO = new BigDecimal("4.2");   // 价格上限 = R × 4.2
    // 加价惩罚区公式常数
    private static final BigDecimal PENALTY_BASE_RATE = new BigDecimal("0.13");   // 惩罚费率基数
    private static final BigDecimal PENALTY_SLOPE = new BigDecimal("0.005");    // 惩罚费率斜率
    private static final BigDecimal CAP_MULTIPLIER = new BigDecimal("1.02");     // 买入价乘子 = 买入价 × 1.02

    /** 校验输入合法性，非法抛 IllegalArgumentException。 */
    private static void check(String name, double v, boolean requirePositive) {
        // NaN would slip past the comparisons below, because every comparison with NaN is false,
        // so it is rejected first.
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            throw new IllegalArgumentException(name + " 必须是有限数");
        }
        // Zero is accepted unless requirePositive is set; callers set it for R, which later
        // becomes a divisor.
        if (v < 0 || (requirePositive && v <= 0)) {
            throw new IllegalArgumentException(name + " 取值非法：" + v);
        }
    }

    /**
     * BigDecimal.valueOf goes through the double's shortest decimal string, so 0.1 becomes exactly
     * 0.1 rather than its binary expansion.
     */
    private static BigDecimal d(double v) {
        return BigDecimal.valueOf(v);
    }

    /**
     * 核心分解：cap = R × 4.2。
     * - P ≤ R：费率 0.10。
     * - R < P ≤ cap：步长区间，n = ceil((P − R) / (R × 0.04))，s = 0.10 + 0.001 × n。
     * - P > cap（加价惩罚区）：s = 0.13 + 0.005 × (P/R − 4.2)。
     * 保证金 = max(P × 3%, R × 0.3%)。
     */
    private static BigDecimal[] coreParts(double priceIn, double refIn) {
        check("P", priceIn, false);
        check("R", refIn, true);
        BigDecimal P = d(priceIn);
        BigDecimal R = d(refIn);
        // The floor wins only when P < 0.1R; e.g. P = 5, R = 100 gives max(0.15, 0.3) = 0.3.
        BigDecimal deposit = P.multiply(DEPOSIT_RATE).max(R.multiply(MIN_DEPOSIT_RATE));

        boolean penaltyZone = P.compareTo(MAX_PRICE_RATIO.multiply(R)) > 0;

        BigDecimal feeRate;
        if (P.compareTo(R) <= 0) {
            feeRate = BASE_FEE_RATE;
        } else if (penaltyZone) {
            // e.g. P = 500, R = 100: extra = 5 − 4.2 = 0.8, so the rate is 0.13 + 0.005 × 0.8 =
            // 0.134.
            BigDecimal extra = P.divide(R, 12, RoundingMode.HALF_UP).subtract(MAX_PRICE_RATIO);
            feeRate = PENALTY_BASE_RATE.add(PENALTY_SLOPE.multiply(extra));
        } else {
            BigDecimal bandWidth = BAND_STEP_RATE.multiply(R);
            // Ceiling makes any partial band count as a whole one: P = 120, R = 100 gives 20 / 4 =
            // 5 and rate 0.105, while P = 101 gives 0.25, rounded up to 1, and rate 0.101.
            BigDecimal n = P.subtract(R).divide(bandWidth, 12, RoundingMode.HALF_UP)
                    .setScale(0, RoundingMode.CEILING);
            feeRate = BASE_FEE_RATE.add(FEE_STEP.multiply(n));
        }
        // Callers read by position: 0 = P, 1 = R, 2 = deposit, 3 = feeRate.
        return new BigDecimal[]{P, R, deposit, feeRate};
    }

    /** 保证金。 */
    public static double depositOf(double p, double r) {
        return coreParts(p, r)[2].doubleValue();
    }

    /** 手续费率（小数）：P≤R 为 0.10；区间按档 +0.001；超过 4.2R 进入惩罚区 0.13 + 0.005×(P/R−4.2)。 */
    public static double feeRateOf(double p, double r) {
        return coreParts(p, r)[3].doubleValue();
    }

    /** 是否处于加价惩罚区（P > 4.2R）。 */
    public static boolean isPenaltyZone(double p, double r) {
        check("P", p, false);
        check("R", r, true);
        // Repeats the boundary test of coreParts so the flag agrees with the rate chosen there; P
        // exactly equal to 4.2R is outside the zone.
        return d(p).compareTo(MAX_PRICE_RATIO.multiply(d(r))) > 0;
    }

    /** 到手（卖实收）= P - 保证金 - P×费率。 */
    public static double netProceeds(double p, double r) {
        BigDecimal[] v = coreParts(p, r);
        BigDecimal P = v[0], deposit = v[2], feeRate = v[3];
        // With P = 120, R = 100: 120 − 3.6 − 12.6 = 103.8.
        return P.subtract(deposit).subtract(P.multiply(feeRate)).doubleValue();
    }

    /**
     * Immutable snapshot of one quote in doubles; the package-private constructor means it can be
     * built only from this package.
     */
    public static class Quote {
        public final double p;
        public final double r;
        public final double deposit;
        public final double feeRate;
        public final double fee;
        public final double net;
        public final double profit;
        public final boolean penaltyZone;

        Quote(BigDecimal p, BigDecimal r, BigDecimal deposit, BigDecimal feeRate, BigDecimal fee,
              BigDecimal net, double buyPrice, boolean penaltyZone) {
            this.p = p.doubleValue();
            this.r = r.doubleValue();
            this.deposit = deposit.doubleValue();
            this.feeRate = feeRate.doubleValue();
            this.fee = fee.doubleValue();
            this.net = net.doubleValue();
            // Profit is computed in double after conversion, and buyPrice is not validated, so it
            // is used as given.
            this.profit = this.net - buyPrice;
            this.penaltyZone = penaltyZone;
        }
    }

    /** 一次性给出模拟台/明细需要的全部数值，避免重复计算。 */
    public static Quote quote(double p, double r, double buyPrice) {
        BigDecimal[] v = coreParts(p, r);
        BigDecimal P = v[0], deposit = v[2], feeRate = v[3];
        BigDecimal fee = P.multiply(feeRate);
        BigDecimal net = P.subtract(deposit).subtract(fee);
        // isPenaltyZone validates p and r a second time; coreParts has already thrown on bad input
        // by this point.
        return new Quote(P, v[1], deposit, feeRate, fee, net, buyPrice, isPenaltyZone(p, r));
    }

    /**
     * 反解：给定目标到手收益 B 和参考价 R，求最低挂售价 P*（二分法）。
     * 找不到上界时抛 IllegalStateException。
     */
    public static double breakEvenPrice(double B, double R) {
        check("B", B, false);
        check("R", R, true);

        double lo = 0.0;
        // Starts above both R and B, and at least at 1, so doubling can grow even from zero
        // inputs.
        double hi = Math.max(1.0, Math.max(R, B));
        // Doubles hi until it nets at least B; starting from 1 or more, hi passes 1e12 within
        // about 40 doublings, so the throw ends a failed search long before 200 steps.
        for (int i = 0; i < 200 && netProceeds(hi, R) < B; i++) {
            hi *= 2.0;
            if (hi > 1e12) {
                throw new IllegalStateException("找不到满足到手>=B 的挂售价上界");
            }
        }
        for (int i = 0; i < 200; i++) {
            double mid = (lo + hi) / 2.0;
            // hi is kept as a price netting at least B and lo as one netting less, so hi is
            // returned. E.g. B = 115, R = 100: hi starts at 115 (net 99.59), doubles to 230 (net
            // 192.51), then narrows to about 133.57, where n = 9 and net = P × 0.861 ≈ 115.
            if (netProceeds(mid, R) >= B) {
                hi = mid;
            } else {
                lo = mid;
            }
            // A bracket of at most 1e12 reaches 1e-6 after about 60 halvings, well under the 200
            // limit.
            if (hi - lo <= 1e-6) break;
        }
        return hi;
    }

    /**
     * 目标到手收益 B：在买入均价基础上叠一个目标利润率。
     * 例：买入 100、目标 +15%，则 B = 115，传入 breakEvenPrice(115, R) 即挂售价。
     */
    public static double priceForTargetProfit(double buyPrice, double r, double targetProfitRate) {
        // A rate below −1 gives a negative B, which breakEvenPrice rejects with
        // IllegalArgumentException.
        return breakEvenPrice(buyPrice * (1.0 + targetProfitRate), r);
    }

    /**
     * 建议挂售价上限。
     * @return R × 4.2 与 买入价 × 1.02（买入价为正时）中的较小者
     */
    public static double suggestedPriceCap(double r, Double buyPrice) {
        check("R", r, true);
        BigDecimal cap = MAX_PRICE_RATIO.multiply(d(r));
        // A null, zero, negative or NaN buy price leaves the 4.2R cap as it is; e.g. R = 100 with
        // buy 90 gives min(420, 91.8) = 91.8.
        if (buyPrice != null && buyPrice > 0) {
            BigDecimal buy = d(buyPrice);
            BigDecimal p = buy.multiply(CAP_MULTIPLIER);
            if (p.compareTo(cap) < 0) cap = p;
        }
        return cap.doubleValue();
    }
}
