/**
 * A mutable 2D integer point plus the game's static fixed-point maths and polygon tests.
 *
 * <p>Fixed point: 1024 = 1.0 ({@link #one}). Angles are degrees, 0 = +x (right), 90 = +y (down
 * on the screen), so a positive angle turns clockwise on screen; any int is accepted and wraps.
 * Shapes are arrays of Points; a two-point shape of kind 2 is a circle with its centre in
 * point 0 and its radius in point 1's x. Not final: SplinePath extends it.</p>
 */
public class Point {
    public int x;
    public int y;

    /** 1.0 in 10-bit fixed point. */
    public static final int one = 1024;
    /** Same value as {@link #one}; GameConstants derives its constants from it. */
    public static final int unit = 1024;
    /** Half a turn in the unit of {@link #sinUnit}/{@link #cosUnit}: they take degrees. */
    public static final int halfTurn = 180;

    /** Start phase (degrees) of the hop in Actor's bounce motion: sin is 0 there. */
    public static final int hopStartPhase = 180;
    /** Phase the bounce is pinned to on landing: one more 160 degree step gives sin = +1.0. */
    public static final int landingPhase = 290;
    /** Turn speed factor (1.0). */
    public static final int speedScale = 1024;
    /** Turn at a border: mul(3 * speedScale, turnBias) >> 10 = 30 degrees per tick. */
    public static final int turnBias = 10 << 10;

    /**
     * {cos, sin, -sin, cos} x 1024 of the last {@link #transformCorners}, in column order:
     * x' = m[0]x + m[2]y, y' = m[1]x + m[3]y.
     */
    public static int[] matrix = new int[4];

    // Hidden values, kept like the other hidden fields: nothing stored here.
    public static String[] labels;
    public static String resourcePath = "";
    public static String platformId = "";
    public static String userGuid = "";
    public static String licenseId = "";
    /** Read at index 4 by the game loop, so it has that many entries; all stay 0. */
    public static int[] angleTable = new int[5];

    /** sin(0..90 degrees) x 1024, rounded. */
    private static final int[] SINE = new int[91];
    /** Scratch for segment and rectangle tests. */
    private static final int[] near = new int[2];
    private static final Point[] rect = new Point[4];
    private static final Point boxMin = new Point();
    private static final Point boxMax = new Point();

    static {
        for (int i = 0; i <= 90; i++) {
            // Rounded half up: SINE[30] = 512 and SINE[90] = 1024.
            SINE[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 1024 + 0.5);
        }
        for (int i = 0; i < 4; i++) {
            rect[i] = new Point();
        }
    }

    public Point() {
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Copies p's coordinates; p is not kept. */
    public final void set(Point p) {
        this.x = p.x;
        this.y = p.y;
    }

    public final void setXY(int x, int y) {
        this.x = x;
        this.y = y;
    }

    // ---------------------------------------------------------------- fixed point

    /** a * b in 10-bit fixed point. */
    public static int mul(int a, int b) {
        // The long product keeps a * b from overflowing before the shift: mul(1536, 2048) = 3072
        // (1.5 x 2.0). The shift floors negative results.
        return (int) (((long) a * b) >> 10);
    }

    /** Same as {@link #mul}. */
    public static int mix(int a, int b) {
        return mul(a, b);
    }

    /** a / b in 10-bit fixed point; throws ArithmeticException for b = 0. */
    public static int div(int a, int b) {
        // Example: div(1024, 2048) = 512. A result outside int range wraps in the cast.
        return (int) (((long) a << 10) / b);
    }

    /** Same as {@link #div}. */
    public static int scaledDivide(int a, int b) {
        return div(a, b);
    }

    /** Fixed-point square root of a plain int: floor(sqrt(v << 10)), 0 for v <= 0. */
    public static int sqrt(int v) {
        // Example: sqrt(1024) = root(1048576) = 1024, and sqrt(1) = 32.
        return v <= 0 ? 0 : root((long) v << 10);
    }

    /** Integer part of a fixed-point value. */
    public static int intPart(int v) {
        return v >> 10;
    }

    /** (dx*dx + dy*dy) << 10, so sqrt of it is the distance << 10; saturates at MAX_VALUE. */
    public static int distSq(int x0, int y0, int x1, int y1) {
        long dx = x1 - x0;
        long dy = y1 - y0;
        long d = (dx * dx + dy * dy) << 10;
        return d > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) d;
    }

    /** Distance in 10-bit fixed point (pixels << 10), floor; saturates at MAX_VALUE, as distSq does. */
    public static int distance(int x0, int y0, int x1, int y1) {
        long dx = x1 - x0;
        long dy = y1 - y0;
        long n = dx * dx + dy * dy;
        // n below 2^42 keeps n << 20 under 2^62, where root starts, and keeps the root under 2^31.
        // Example: (0,0)-(3,4) gives root(25 << 20) = 5120, which is 5 pixels.
        return n >>> 42 != 0 ? Integer.MAX_VALUE : root(n << 20);
    }

    /** Distance in pixels (floor) from (px, py) to the segment (x0, y0)-(x1, y1). */
    public static int distanceToSegment(int x0, int y0, int x1, int y1, int px, int py) {
        nearest(x0, y0, x1, y1, px, py);
        long dx = px - near[0];
        long dy = py - near[1];
        // The result is plain pixels here, not fixed point as in distance.
        return root(dx * dx + dy * dy);
    }

    /** floor(sqrt(n)) for n >= 0. */
    private static int root(long n) {
        long r = 0;
        // Start from the highest power of four not above n; 1L << 62 is the top one in a positive
        // long.
        long bit = 1L << 62;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= r + bit) {
                n -= r + bit;
                r = (r >> 1) + bit;
            } else {
                r >>= 1;
            }
            bit >>= 2;
        }
        return (int) r;
    }

    // ---------------------------------------------------------------- trigonometry

    /** sin x 1024 of an angle in degrees (any int). */
    public static int sinDeg(int deg) {
        // Java's % keeps the sign, so -90 stays -90 and then becomes 270.
        deg %= 360;
        if (deg < 0) {
            deg += 360;
        }
        if (deg <= 90) {
            return SINE[deg];
        }
        if (deg <= 180) {
            return SINE[180 - deg];
        }
        if (deg <= 270) {
            return -SINE[deg - 180];
        }
        return -SINE[360 - deg];
    }

    public static int cosDeg(int deg) {
        // The % 360 first keeps deg + 90 from overflowing near Integer.MAX_VALUE. cosDeg(0) =
        // SINE[90] = 1024.
        return sinDeg(deg % 360 + 90);
    }

    public static int sin(int deg) {
        return sinDeg(deg);
    }

    public static int cos(int deg) {
        return cosDeg(deg);
    }

    /** sin in units of {@link #halfTurn} per half turn (degrees). */
    public static int sinUnit(int angle) {
        return sinDeg(angle);
    }

    public static int cosUnit(int angle) {
        return cosDeg(angle);
    }

    /** Direction from (x0, y0) to (x1, y1) in degrees, 0..359; 0 for equal points. */
    public static int headingOf(int x0, int y0, int x1, int y1) {
        return turnAngle(x0, y0, x1, y1, distance(x0, y0, x1, y1));
    }

    /**
     * As {@link #headingOf}, with the segment length already known (fixed point, as returned by
     * {@link #distance}); 0 for len <= 0.
     */
    public static int turnAngle(int x0, int y0, int x1, int y1, int len) {
        if (len <= 0) {
            return 0;
        }
        long dx = x1 - x0;
        long dy = y1 - y0;
        // len is pixels << 10, so << 20 / len gives the ratio x 1024, and min caps rounding above
        // 1.0. Example: (0,0)-(3,4), len 5120, gives s = 819 and c = 614, so a = 90 - asin(614) =
        // 53.
        int s = (int) Math.min(1024, ((dy < 0 ? -dy : dy) << 20) / len);
        int c = (int) Math.min(1024, ((dx < 0 ? -dx : dx) << 20) / len);
        // asin is taken of the smaller component, where the table is steep.
        int a = s <= c ? asin(s) : 90 - asin(c);
        // Quadrant fix-up: (-3, -4) turns 53 into 127, then 233.
        if (dx < 0) {
            a = 180 - a;
        }
        if (dy < 0) {
            a = 360 - a;
        }
        // Turns 360, which comes from dy < 0 with a = 0, into 0.
        return a % 360;
    }

    /** Nearest degree 0..90 whose sine is v (0..1024). */
    private static int asin(int v) {
        int lo = 0;
        int hi = 90;
        while (lo < hi) {
            // mid rounds up, so lo = mid always moves and the loop ends. lo ends as the largest
            // degree with SINE[lo] <= v.
            int mid = (lo + hi + 1) >> 1;
            if (SINE[mid] <= v) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        // Ties go to the lower degree.
        if (lo < 90 && SINE[lo + 1] - v < v - SINE[lo]) {
            lo++;
        }
        return lo;
    }

    // ---------------------------------------------------------------- point arrays

    public static void minInto(Point p, Point acc, Point out) {
        out.x = p.x < acc.x ? p.x : acc.x;
        out.y = p.y < acc.y ? p.y : acc.y;
    }

    public static void maxInto(Point p, Point acc, Point out) {
        out.x = p.x > acc.x ? p.x : acc.x;
        out.y = p.y > acc.y ? p.y : acc.y;
    }

    /** Overwrites min and max with the bounding box of pts (from pts[0] on). */
    public static void computeBounds(Point[] pts, Point min, Point max) {
        min.set(pts[0]);
        max.set(pts[0]);
        // pts needs at least one point; an empty array throws at pts[0].
        for (int i = pts.length - 1; i > 0; i--) {
            minInto(pts[i], min, min);
            maxInto(pts[i], max, max);
        }
    }

    /** Same as {@link #computeBounds}. */
    public static void bounds(Point[] pts, Point min, Point max) {
        computeBounds(pts, min, max);
    }

    /**
     * Rotates src about (0, 0) by deg degrees (clockwise on screen) into dst; src == dst is
     * allowed. Rebuilds {@link #matrix} first.
     */
    public static void transformCorners(Point[] src, Point[] dst, int deg) {
        int[] m = matrix;
        m[0] = cosDeg(deg);
        m[1] = sinDeg(deg);
        // Example: deg 90 gives {0, 1024, -1024, 0}, so (10, 0) turns into (0, 10), down on
        // screen.
        m[2] = -m[1];
        m[3] = m[0];
        // Each source point is read into px, py before dst[i] is written, which is why src == dst
        // works.
        for (int i = src.length - 1; i >= 0; i--) {
            long px = src[i].x;
            long py = src[i].y;
            dst[i].x = (int) ((m[0] * px + m[2] * py) >> 10);
            dst[i].y = (int) ((m[1] * px + m[3] * py) >> 10);
        }
    }

    /** Same as {@link #transformCorners}. */
    public static void rotate(Point[] src, Point[] dst, int deg) {
        transformCorners(src, dst, deg);
    }

    /**
     * Moves every step-th point, from point 0, by (dx, dy): 1 moves a whole polygon, 2 on a
     * circle shape moves only its centre.
     */
    public static void shift(Point[] pts, int dx, int dy, int step) {
        // step must be at least 1.
        for (int i = 0; i < pts.length; i += step) {
            pts[i].x += dx;
            pts[i].y += dy;
        }
    }

    /** Fills dst with new Points from x,y pairs of src. */
    public static void fromShorts(Point[] dst, short[] src) {
        fromShortsOffset(dst, src, 0, 0);
    }

    /** Fills dst with new Points from x,y pairs of src, moved by (dx, dy). */
    public static void fromShortsOffset(Point[] dst, short[] src, int dx, int dy) {
        for (int i = dst.length - 1; i >= 0; i--) {
            // src must hold 2 * dst.length shorts. The old entries of dst are replaced, not
            // reused.
            dst[i] = new Point(src[i << 1] + dx, src[(i << 1) + 1] + dy);
        }
    }

    /** New point dist pixels from a in direction (dx, dy); a copy of a for a zero direction. */
    public static Point along(Point a, int dx, int dy, int dist) {
        return alongInto(a, dx, dy, dist, new Point());
    }

    /** As {@link #along}, written into out, which is returned. */
    public static Point alongInto(Point a, int dx, int dy, int dist, Point out) {
        // len is the direction's length in fixed point. Example: (3, 4) with dist 10 gives len
        // 5120 and an offset of (6, 8).
        long len = root(((long) dx * dx + (long) dy * dy) << 20);
        if (len == 0) {
            out.set(a);
        } else {
            out.set(a.x + (int) (((long) dx * dist << 10) / len), a.y + (int) (((long) dy * dist << 10) / len));
        }
        return out;
    }

    /**
     * Intersection of the lines through a, b and through c, d into out; false (out unchanged)
     * for parallel lines.
     */
    public static boolean intersect(Point a, Point b, Point c, Point d, Point out) {
        long rx = b.x - a.x;
        long ry = b.y - a.y;
        long sx = d.x - c.x;
        long sy = d.y - c.y;
        // den is 0 for parallel or coincident lines and for a zero-length segment.
        long den = rx * sy - ry * sx;
        if (den == 0) {
            return false;
        }
        long num = (c.x - a.x) * sy - (c.y - a.y) * sx;
        // Integer division truncates toward zero, so the point can be up to one pixel off.
        out.set(a.x + (int) (rx * num / den), a.y + (int) (ry * num / den));
        return true;
    }

    // ---------------------------------------------------------------- shape tests

    /** Point in a convex polygon (a rotated quadrilateral), edges included. */
    public static boolean pointInRect(int px, int py, Point[] q) {
        boolean pos = false;
        boolean neg = false;
        for (int i = 0, j = q.length - 1; i < q.length; j = i++) {
            long c = cross(q[j].x, q[j].y, q[i].x, q[i].y, px, py);
            if (c > 0) {
                pos = true;
            } else if (c < 0) {
                neg = true;
            }
        }
        // Inside when no two cross products have opposite signs, whatever the winding; this holds
        // only for a convex q.
        return !(pos && neg);
    }

    /** Even-odd test. */
    public static boolean pointInPolygon(int px, int py, Point[] p) {
        boolean in = false;
        for (int i = 0, j = p.length - 1; i < p.length; j = i++) {
            // An edge counts only when exactly one end is above py. A vertex on the ray's line is
            // therefore counted once, and horizontal edges never count.
            if ((p[i].y > py) != (p[j].y > py)) {
                long lhs = (long) (px - p[i].x) * (p[j].y - p[i].y);
                long rhs = (long) (p[j].x - p[i].x) * (py - p[i].y);
                // Compares px with the edge's crossing x without dividing. The product's sign
                // flips with the edge's direction, so the test flips too.
                if (p[j].y > p[i].y ? lhs < rhs : lhs > rhs) {
                    in = !in;
                }
            }
        }
        return in;
    }

    /** Point in the circle of centre (cx, cy) and radius r, edge included. */
    public static boolean pointInSpan(int px, int py, int cx, int cy, int r) {
        long dx = px - cx;
        long dy = py - cy;
        return dx * dx + dy * dy <= (long) r * r;
    }

    /** Circle (c, r) against a polygon; the contact (nearest edge point, or c inside) into hit. */
    public static boolean overlapsPolygon(Point[] poly, Point c, int r, Point hit) {
        if (pointInPolygon(c.x, c.y, poly)) {
            hit.set(c);
            return true;
        }
        // Starting best at r * r admits only edges within r, distance r included; hit ends at the
        // nearest one.
        long best = (long) r * r;
        boolean found = false;
        for (int i = 0, j = poly.length - 1; i < poly.length; j = i++) {
            nearest(poly[j].x, poly[j].y, poly[i].x, poly[i].y, c.x, c.y);
            long dx = c.x - near[0];
            long dy = c.y - near[1];
            // With <=, a tie goes to the later edge.
            if (dx * dx + dy * dy <= best) {
                best = dx * dx + dy * dy;
                hit.set(near[0], near[1]);
                found = true;
            }
        }
        return found;
    }

    /** Two circles; the contact (on the line between the centres) into hit. */
    public static boolean pointsWithin(Point a, int ra, Point b, int rb, Point hit) {
        long dx = b.x - a.x;
        long dy = b.y - a.y;
        long sum = ra + rb;
        if (dx * dx + dy * dy > sum * sum) {
            return false;
        }
        // A sum of 0 reaches here only with equal centres.
        if (sum == 0) {
            hit.set(a);
        } else {
            // The contact splits the centre line in the ratio ra : rb. Example: a (0,0) with ra 2
            // and b (6,0) with rb 4 gives (2, 0).
            hit.set(a.x + (int) (dx * ra / sum), a.y + (int) (dy * ra / sum));
        }
        return true;
    }

    /** Same as {@link #pointsWithin}. */
    public static boolean overlapsSegment(Point c2, int r2, Point c, int r, Point hit) {
        // c2 and r2 are the first circle, so the contact lies r2 from c2.
        return pointsWithin(c2, r2, c, r, hit);
    }

    /**
     * Full polygon overlap: crossing or touching edges (contact = crossing point), or one polygon
     * inside the other (contact = its first vertex).
     */
    public static boolean overlapsPolygons(Point[] a, Point[] b, Point hit) {
        for (int i = 0, j = a.length - 1; i < a.length; j = i++) {
            for (int k = 0, l = b.length - 1; k < b.length; l = k++) {
                if (segments(a[j], a[i], b[l], b[k], hit)) {
                    return true;
                }
            }
        }
        // With no edges touching, each polygon is either wholly inside the other or wholly outside
        // it, so one vertex decides.
        if (pointInPolygon(a[0].x, a[0].y, b)) {
            hit.set(a[0]);
            return true;
        }
        if (pointInPolygon(b[0].x, b[0].y, a)) {
            hit.set(b[0]);
            return true;
        }
        return false;
    }

    /**
     * As {@link #overlapsPolygons}; on overlap also writes the overlap of the two bounding boxes
     * into outRect[0] (min) and outRect[1] (max).
     */
    public static boolean polygonsOverlap(Point[] a, Point[] b, Point[] outRect, Point hit) {
        if (!overlapsPolygons(a, b, hit)) {
            return false;
        }
        computeBounds(a, outRect[0], outRect[1]);
        // boxMin, boxMax, rect and near are shared static scratch, so these tests must not run on
        // two threads at once.
        computeBounds(b, boxMin, boxMax);
        // The overlap box is the larger of the two mins and the smaller of the two maxes.
        maxInto(boxMin, outRect[0], outRect[0]);
        minInto(boxMax, outRect[1], outRect[1]);
        return true;
    }

    /** Looser test: a vertex of a lies inside b or on its edges. */
    public static boolean polygonsTouch(Point[] a, Point[] b) {
        for (int i = a.length - 1; i >= 0; i--) {
            int px = a[i].x;
            int py = a[i].y;
            if (pointInPolygon(px, py, b)) {
                return true;
            }
            for (int k = 0, l = b.length - 1; k < b.length; l = k++) {
                // cross == 0 together with within puts the vertex on an edge, where the even-odd
                // test can go either way.
                if (cross(b[l].x, b[l].y, b[k].x, b[k].y, px, py) == 0 && within(b[l], b[k], px, py)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Cheap test: a point of pts lies in the box (x0, y0)-(x1, y1), edges included. */
    public static boolean intersects(int x0, int y0, int x1, int y1, Point[] pts) {
        for (int i = pts.length - 1; i >= 0; i--) {
            Point p = pts[i];
            if (p.x >= x0 && p.x <= x1 && p.y >= y0 && p.y <= y1) {
                return true;
            }
        }
        return false;
    }

    /** The rectangle (x, y, w, h) against a polygon, as {@link #overlapsPolygons}. */
    public static boolean getIntersection(int x, int y, int w, int h, Point[] pts, Point hit) {
        rect[0].set(x, y);
        rect[1].set(x + w, y);
        rect[2].set(x + w, y + h);
        rect[3].set(x, y + h);
        return overlapsPolygons(rect, pts, hit);
    }

    // ---------------------------------------------------------------- helpers

    /** (b - a) x (p - a). */
    private static long cross(int ax, int ay, int bx, int by, int px, int py) {
        return (long) (bx - ax) * (py - ay) - (long) (by - ay) * (px - ax);
    }

    /** p inside the box spanned by a and b (p known to be on their line). */
    private static boolean within(Point a, Point b, int px, int py) {
        return px >= Math.min(a.x, b.x) && px <= Math.max(a.x, b.x)
                && py >= Math.min(a.y, b.y) && py <= Math.max(a.y, b.y);
    }

    /** Segments a-b and c-d share a point; it goes into out. */
    private static boolean segments(Point a, Point b, Point c, Point d, Point out) {
        long d1 = cross(c.x, c.y, d.x, d.y, a.x, a.y);
        long d2 = cross(c.x, c.y, d.x, d.y, b.x, b.y);
        long d3 = cross(a.x, a.y, b.x, b.y, c.x, c.y);
        long d4 = cross(a.x, a.y, b.x, b.y, d.x, d.y);
        // A strict crossing: each segment's ends lie on opposite sides of the other. The point is
        // a + (b - a) * d1 / (d1 - d2).
        if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) {
            out.set(a.x + (int) ((b.x - a.x) * d1 / (d1 - d2)), a.y + (int) ((b.y - a.y) * d1 / (d1 - d2)));
            return true;
        }
        // Otherwise a touch: the first endpoint that lies on the other segment, tested in the
        // order a, b, c, d.
        Point p = d1 == 0 && within(c, d, a.x, a.y) ? a
                : d2 == 0 && within(c, d, b.x, b.y) ? b
                : d3 == 0 && within(a, b, c.x, c.y) ? c
                : d4 == 0 && within(a, b, d.x, d.y) ? d : null;
        if (p == null) {
            return false;
        }
        out.set(p);
        return true;
    }

    /** Nearest point of segment (x0, y0)-(x1, y1) to (px, py) into near[0], near[1]. */
    private static void nearest(int x0, int y0, int x1, int y1, int px, int py) {
        long vx = x1 - x0;
        long vy = y1 - y0;
        long len2 = vx * vx + vy * vy;
        // t is p's projection scaled by len2, so it is compared with len2 to clamp to the ends. A
        // zero-length segment gives (x0, y0).
        long t = len2 == 0 ? 0 : (px - x0) * vx + (py - y0) * vy;
        if (t <= 0) {
            near[0] = x0;
            near[1] = y0;
        } else if (t >= len2) {
            near[0] = x1;
            near[1] = y1;
        } else {
            near[0] = x0 + (int) (vx * t / len2);
            near[1] = y0 + (int) (vy * t / len2);
        }
    }
}
