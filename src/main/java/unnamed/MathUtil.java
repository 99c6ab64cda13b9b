package unnamed;

/**
 * The functions CLDC 1.1's Math lacks, from sqrt, floor and the bits of a double only. Accurate to a
 * few units in the last place, as the GPS to map projection needs.
 */
public final class MathUtil {
    /**
     * LN2 split into a high and a low part for exp's range reduction; LN2 itself serves log, where
     * e * LN2 needs no such care.
     */
    private static final double LN2 = 0.6931471805599453;
    private static final double LN2_HI = 6.93147180369123816490e-01;
    private static final double LN2_LO = 1.90821492927058770002e-10;
    private static final double SQRT2 = 1.4142135623730951;
    private static final double HALF_PI = 1.5707963267948966;

    /** x to the power y, for x > 0 (the only use); 0 for x == 0. */
    public static double pow(double x, double y) {
        if (x == 0.0) {
            return 0.0;
        }
        return exp(y * log(x));
    }

    /** Natural logarithm of a normal x > 0 (the callers' range); NaN for x < 0, -Infinity for 0. */
    public static double log(double x) {
        if (x == 0.0) {
            return Double.NEGATIVE_INFINITY;
        }
        // Only NaN, negatives and +Infinity reach the return: NaN and negatives give NaN,
        // +Infinity gives itself.
        if (!(x > 0.0) || x == Double.POSITIVE_INFINITY) {
            return x > 0.0 ? x : Double.NaN;
        }
        long bits = Double.doubleToLongBits(x);
        // Unbiased exponent, with m the mantissa scaled into [1, 2); a normal x is needed, as a
        // subnormal's exponent field is 0.
        int e = (int) ((bits >> 52) & 0x7ff) - 1023;
        double m = Double.longBitsToDouble((bits & 0x000fffffffffffffL) | 0x3ff0000000000000L);
        // Moves m into (sqrt2/2, sqrt2] so |s| stays at most 0.1716 (m = sqrt2 gives 0.4142 /
        // 2.4142) and the odd series converges quickly.
        if (m > SQRT2) {
            m /= 2.0;
            e++;
        }
        // log(m) = 2 atanh(s) with s = (m-1)/(m+1), |s| <= 0.172
        double s = (m - 1.0) / (m + 1.0);
        double s2 = s * s;
        double term = s;
        double sum = 0.0;
        // Odd powers only; the loop stops once a term no longer changes the sum.
        for (int k = 1; k < 60; k += 2) {
            double next = sum + term / k;
            if (next == sum) {
                break;
            }
            sum = next;
            term *= s2;
        }
        return e * LN2 + 2.0 * sum;
    }

    private static double exp(double x) {
        if (x != x) {
            return x;
        }
        // Past ln(Double.MAX_VALUE), about 709.78, the result overflows; below -745.2 it is under
        // the smallest subnormal.
        if (x > 709.8) {
            return Double.POSITIVE_INFINITY;
        }
        if (x < -745.2) {
            return 0.0;
        }
        // x = k ln2 + r with |r| <= ln2/2; ln2 split in two so that k * LN2_HI is exact
        int k = (int) Math.floor(x / LN2 + 0.5);
        double r = (x - k * LN2_HI) - k * LN2_LO;
        double sum = 1.0;
        double term = 1.0;
        for (int n = 1; n < 40; n++) {
            term *= r / n;
            double next = sum + term;
            if (next == sum) {
                break;
            }
            sum = next;
        }
        // multiply by 2^k in two steps so that neither factor leaves the normal range
        int k1 = k / 2;
        return sum * Double.longBitsToDouble((long) (k1 + 1023) << 52)
                * Double.longBitsToDouble((long) (k - k1 + 1023) << 52);
    }

    /** Arc tangent in radians, -pi/2..pi/2. */
    public static double atan(double x) {
        if (x != x) {
            return x;
        }
        boolean negative = x < 0.0;
        if (negative) {
            x = -x;
        }
        // atan(x) = pi/2 - atan(1/x) for x > 0 keeps the argument at most 1.
        boolean inverted = x > 1.0;
        if (inverted) {
            x = 1.0 / x;
        }
        // atan(x) = 2 atan(x / (1 + sqrt(1 + x^2))), twice, brings x below tan(pi/16)
        x = x / (1.0 + Math.sqrt(1.0 + x * x));
        x = x / (1.0 + Math.sqrt(1.0 + x * x));
        double x2 = x * x;
        double term = x;
        double sum = 0.0;
        for (int k = 1; k < 80; k += 2) {
            // Signs alternate +, -, +: k = 1, 5, 9 have bit 1 clear.
            double next = ((k & 2) == 0) ? sum + term / k : sum - term / k;
            if (next == sum) {
                break;
            }
            sum = next;
            term *= x2;
        }
        // Undoes the two halvings of the angle.
        sum *= 4.0;
        if (inverted) {
            sum = HALF_PI - sum;
        }
        return negative ? -sum : sum;
    }

    /** Arc cosine in radians, 0..pi; NaN outside -1..1. */
    public static double arcCos(double x) {
        // x = -1 gives sqrt(Infinity) and atan pi/2, so pi; x = 0 gives 2 atan(1) = pi/2; |x| > 1
        // makes the root NaN.
        return 2.0 * atan(Math.sqrt((1.0 - x) / (1.0 + x)));
    }

    public static double sinh(double x) {
        if (Math.abs(x) < 1.0) {
            // the series keeps full relative accuracy where exp(x) - exp(-x) would cancel
            double x2 = x * x;
            double term = x;
            double sum = x;
            for (int n = 2; n < 40; n += 2) {
                // Each term is the last times x^2 / (n(n+1)): x^3/3!, x^5/5!, ...
                term *= x2 / (n * (n + 1));
                double next = sum + term;
                if (next == sum) {
                    break;
                }
                sum = next;
            }
            return sum;
        }
        double ex = exp(x);
        return (ex - 1.0 / ex) / 2.0;
    }

    public static double cosh(double x) {
        // A sum, so no cancellation for small x, unlike sinh.
        double ex = exp(x);
        return (ex + 1.0 / ex) / 2.0;
    }

    /** Like Math.round: the nearest long, halves rounded up. */
    public static long round(double x) {
        // -2.5 gives -2 and 2.5 gives 3, as Math.round does.
        return (long) Math.floor(x + 0.5);
    }
}
