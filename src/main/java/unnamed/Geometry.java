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
        double slope = 0;

        // a vertical line has no slope: the distance is the horizontal one
        if (lx1 == lx2) {
            return Math.abs(pointX - lx1);
        }
        // slope of the line through (lx1, ly1) and (lx2, ly2)
        slope = ((double) ly2 - ly1) / ((double) lx2 - lx1);
        // perpendicular distance from the point to the line
        return Math.abs(slope * pointX + -1.0 * pointY + (((double) ly1 * lx1 - (double) ly2 * lx1) / ((double) lx2 - lx1) + ly1))
                / Math.sqrt(slope * slope + 1.0);
    }

    public static int angleBetween(int x1, int y1, int x2, int y2)
    {
        // cosAngle is the horizontal leg over the full distance, the cosine of the angle from the
        // x axis.
        final double horizontalLeg = distance(x1, y1, x2, y1);
        final double length = distance(x1, y1, x2, y2);
        final int dx = x2 - x1;
        final int dy = y2 - y1;

        final double dot = (double) dx * dx;
        final double legTimesLength = horizontalLeg * length;
        // a vertical segment has no horizontal leg: its cosine is 0, so 90 degrees
        final double cosAngle = dx == 0 && dy != 0 ? 0.0 : dot / legTimesLength;

        int angle = (int) Math.toDegrees(MathUtil.arcCos(cosAngle));

        // Moves results from the left half of the plane by 180 degrees, since the arc cosine only
        // covers 0 to 180.
        if (dx <= 0 && dy < 0 || dx < 0 && dy >= 0) {
            angle += 180;
        }

        return angle;
    }
}
