/*
 * Builds an array of packed 32-bit colours, one byte each for alpha, red, green and blue, that
 * runs in a straight line from startColor to endColor over the given number of steps. A steps
 * value of 0 gives an empty array, 1 gives only startColor, and a negative value fails when the
 * array is created.
 */
package unnamed;

public final class ColorGradient {
    public ColorGradient() {
    }

    public static final int[] createGradient(int startColor, int endColor, int steps) {
        int[] gradient = new int[steps];
        int length = gradient.length;
        int startA;
        int startR;
        int startG;
        int startB;
        int endA;
        int endR;
        int endG;
        int endB;
        int stepA;
        if (length != 0) {
            if (length == 1) {
                gradient[0] = startColor;
            } else {
                startA = startColor >>> 24;
                startR = startColor >>> 16 & 255;
                startG = startColor >>> 8 & 255;
                startB = startColor & 255;
                endA = endColor >>> 24;
                endR = endColor >>> 16 & 255;
                endG = endColor >>> 8 & 255;
                endB = endColor & 255;
                // Each channel difference is scaled by 256 so the per-step increment keeps eight
                // fraction bits; for example alpha 0 to 255 over 3 steps gives (255 << 8) / 2 =
                // 32640 per step.
                stepA = (endA - startA << 8) / (length - 1);
                int stepR = (endR - startR << 8) / (length - 1);
                int stepG = (endG - startG << 8) / (length - 1);
                int stepB = (endB - startB << 8) / (length - 1);
                int a = startA << 8;
                int r = startR << 8;
                int g = startG << 8;
                int b = startB << 8;
                gradient[0] = startColor;

                for(int i = 1; i < length; ++i) {
                    a += stepA;
                    r += stepR;
                    g += stepG;
                    b += stepB;
                    // Each channel is in 8.8 fixed point, so shifting moves its whole part into
                    // its own byte; with a = 32640, a << 16 masked to the top byte gives alpha 127
                    // for the middle entry.
                    gradient[i] = a << 16 & -16777216 | r << 8 & 16711680 | g & 65280 | b >>> 8;
                }

                // truncated steps may fall short, so the last entry is endColor itself
                gradient[length - 1] = endColor;
            }
        }

        return gradient;
    }
}
