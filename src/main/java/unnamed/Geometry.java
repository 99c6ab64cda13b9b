package unnamed;

public final class Geometry {
    public static double distance(int x_1, int y_1, int x_2, int y_2)
    {
        double dx = Math.abs(x_1 - x_2);
        double dy = Math.abs(y_1 - y_2);
        return Math.sqrt(dx * dx + dy * dy);
    }

    public static double distanceToLine(int pointX, int pointY, int lx1, int ly1, int lx2, int ly2)
    {
        double angular = 0;

        // a vertical line has no slope: the distance is the horizontal one
        if (lx1 == lx2) {
            return Math.abs(pointX - lx1);
        }
        // slope of the line through (lx1, ly1) and (lx2, ly2)
        angular = ((double) ly2 - ly1) / ((double) lx2 - lx1);
        // perpendicular distance from the point to the line
        return Math.abs(angular * pointX + -1.0 * pointY + (((double) ly1 * lx1 - (double) ly2 * lx1) / ((double) lx2 - lx1) + ly1))
                / Math.sqrt(angular * angular + 1.0);
    }

    public static int angleBetween(int x1, int y1, int x2, int y2)
    {
        // a is the horizontal leg and b the full distance, so cosAngle is the cosine of the angle
        // from the x axis.
        final double a = distance(x1, y1, x2, y1);
        final double b = distance(x1, y1, x2, y2);
        final int c1 = x2 - x1;
        final int c2 = y2 - y1;

        // The first term is always zero because y1 - y1 is zero.
        final double lh = (x2 - x1) * (y1 - y1) + (double) c1 * c1;
        final double rh = a * b;
        // a vertical segment has no horizontal leg (a is 0): its cosine is 0, so 90 degrees
        final double cosAngle = c1 == 0 && c2 != 0 ? 0.0 : lh / rh;

        int angle = (int) Math.toDegrees(MathUtil.arcCos(cosAngle));

        // Moves results from the left half of the plane by 180 degrees, since the arc cosine only
        // covers 0 to 180.
        if (c1 <= 0 && c2 < 0 || c1 < 0 && c2 >= 0) {
            angle += 180;
        }

        return angle;
    }
}
