import static org.junit.Assert.*;

import org.junit.Test;

public class PointTest {
    private static Point[] poly(int[] xy) {
        Point[] p = new Point[xy.length / 2];
        for (int i = 0; i < p.length; i++) {
            p[i] = new Point(xy[2 * i], xy[2 * i + 1]);
        }
        return p;
    }

    @Test
    public void anglesPointDownAt90AndWrap() {
        assertEquals(1024, Point.sinDeg(90));
        assertEquals(-1024, Point.sinDeg(270 - 360));
        assertEquals(Point.sinDeg(75), Point.sin(75 + 3 * 360));
        assertEquals(-1024, Point.cosDeg(180));
        assertEquals(Point.sinDeg(Integer.MIN_VALUE % 360 + 360), Point.sinUnit(Integer.MIN_VALUE));
        assertEquals(Point.cosDeg(7), Point.cosUnit(7 + 2 * Point.halfTurn * 1000000));
        assertEquals(90, Point.headingOf(5, 5, 5, 50));
        assertEquals(225, Point.headingOf(0, 0, -10, -10));
    }

    @Test
    public void sqrtIsFixedPoint() {
        assertEquals(3 << 10, Point.sqrt(9 << 10));
        assertEquals(45, Point.sqrt(2));
        assertEquals(0, Point.sqrt(-4));
        assertEquals(5 << 10, Point.sqrt(Point.distSq(0, 0, 3, 4)));
    }

    @Test
    public void polygonAndCircleTests() {
        Point[] u = poly(new int[] {0, 0, 30, 0, 30, 30, 20, 30, 20, 10, 10, 10, 10, 30, 0, 30});
        assertTrue(Point.pointInPolygon(5, 20, u));
        assertFalse(Point.pointInPolygon(15, 20, u));
        Point[] diamond = poly(new int[] {10, 0, 20, 10, 10, 20, 0, 10});
        assertTrue(Point.pointInRect(10, 10, diamond));
        assertFalse(Point.pointInRect(2, 2, diamond));
        assertTrue(Point.pointInSpan(3, 4, 0, 0, 5));
        assertFalse(Point.pointInSpan(4, 4, 0, 0, 5));
    }

    @Test
    public void overlapFindsContainmentAndCrossing() {
        Point hit = new Point();
        Point[] big = poly(new int[] {0, 0, 100, 0, 100, 100, 0, 100});
        Point[] small = poly(new int[] {40, 40, 60, 40, 60, 60, 40, 60});
        assertTrue(Point.overlapsPolygons(big, small, hit));
        Point[] bar = poly(new int[] {90, 50, 120, 50, 120, 60, 90, 60});
        assertTrue(Point.overlapsPolygons(big, bar, hit));
        assertEquals(100, hit.x);
        assertFalse(Point.overlapsPolygons(small, poly(new int[] {70, 70, 80, 70, 80, 80}), hit));
    }

    @Test
    public void rotateTurnsClockwiseOnScreenAndBoundsOverwrite() {
        Point[] p = poly(new int[] {10, 0, 0, 5});
        Point.transformCorners(p, p, 90);
        assertArrayEquals(new int[] {0, 1024, -1024, 0}, Point.matrix);
        assertEquals(0, p[0].x);
        assertEquals(10, p[0].y);
        assertEquals(-5, p[1].x);
        Point min = new Point(-99, -99);
        Point max = new Point(99, 99);
        Point.computeBounds(p, min, max);
        assertEquals(-5, min.x);
        assertEquals(0, min.y);
        assertEquals(0, max.x);
        assertEquals(10, max.y);
    }

    @Test
    public void splineRefitsMovedPointsAndKeepsItsCurveForCoincidentOnes() {
        SplinePath path = new SplinePath();
        int[] xs = {0, 100, 200};
        int[] ys = {0, 0, 0};
        path.setControlPoints(3, xs, ys, 90, 90, 50 << 10, 50 << 10);
        ys[2] = 100;
        path.setControlPoints(3, xs, ys, 90, 90, 50 << 10, 50 << 10);
        assertTrue(path.changed);
        assertEquals(100, path.sampleAt(path.arcLength(), 1).y, 1);
        path.setControlPoints(2, new int[] {7, 7}, new int[] {7, 7}, 0, 0, 0, 0);
        assertEquals(3, path.order);
        path.setControlPoints(2, new int[] {7, 7}, new int[] {7, 7}, 0, 0, 0, 0);
        assertEquals(3, path.order);
        assertEquals(100, path.sampleAt(path.arcLength(), 1).y, 1);
    }
}
