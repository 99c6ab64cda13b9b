package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Java SE's Math is the reference here (test only: the MIDlet's CLDC Math lacks these functions). */
public class MathUtilTest {
    private static void near(double expected, double actual) {
        // Tolerance is 8 ulps of the expected value, about 1.8e-15 near 1.
        assertEquals(expected, actual, 8 * Math.ulp(expected));
    }

    @Test
    public void logAndPowOverTheProjectionRange() {
        // A ratio of 1.37 gives 88 samples over the twelve decades.
        for (double x = 1e-6; x < 1e6; x *= 1.37) {
            near(Math.log(x), MathUtil.log(x));
        }
        // MapCanvas: ((1 - e sin phi) / (1 + e sin phi)) ^ (e / 2), base about 0.87..1
        for (double b = 0.85; b <= 1.0; b += 0.01) {
            near(Math.pow(b, 0.04090959552174735), MathUtil.pow(b, 0.04090959552174735));
        }
        near(1024.0, MathUtil.pow(2.0, 10.0));
        assertTrue(Double.isNaN(MathUtil.log(-1.0)));
    }

    @Test
    public void atanAndArcCos() {
        for (double x = -50.0; x <= 50.0; x += 0.173) {
            near(Math.atan(x), MathUtil.atan(x));
        }
        near(Math.PI / 2, MathUtil.atan(Double.POSITIVE_INFINITY));
        for (double c = -1.0; c <= 1.0; c += 0.0625) {
            near(Math.acos(c), MathUtil.arcCos(c));
        }
        // Geometry.angleBetween divides 0 by 0 for equal points and casts the NaN angle to 0
        assertEquals(0, (int) Math.toDegrees(MathUtil.arcCos(0.0 / 0.0)));
    }

    @Test
    public void sinhAndCosh() {
        for (double x = -3.0; x <= 3.0; x += 0.0371) {
            near(Math.sinh(x), MathUtil.sinh(x));
            near(Math.cosh(x), MathUtil.cosh(x));
        }
        // 8 ulps of 1e-9 is about 1.7e-24, so this demands full relative precision near zero.
        near(1e-9, MathUtil.sinh(1e-9));
    }

    @Test
    public void roundIsMathRound() {
        // Math.round rounds halves towards positive infinity: 2.5 gives 3 and -2.5 gives -2.
        double[] xs = {2.5, -2.5, 2.4999, -0.4, 1e12 + 0.5, 0.0};
        for (int i = 0; i < xs.length; i++) {
            assertEquals(Math.round(xs[i]), MathUtil.round(xs[i]));
        }
    }
}
