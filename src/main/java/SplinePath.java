/**
 * Fits a pair of cubic splines, one for x and one for y, through control points in 10-bit fixed
 * point, then walks the fitted curve to produce spaced points. setControlPoints must run first: it
 * builds knot parameters from chord lengths, fits splineX and splineY with fitSpline, and sets
 * ready and changed. advanceAlong and stepAlong then walk from the last knot back toward the
 * first, refilling the shared points list. advanceAlong can also fill a bounding box, which
 * getCorners turns into four corners. Both walks return at once unless the last setControlPoints
 * call changed the curve.
 */
public final class SplinePath extends Point {
    public int order;
    public int[] sampleX;
    public int[] sampleY;
    public int[] knotDistances;
    public int[][] splineX;
    public int[][] splineY;
    public int limit;
    private int offset;
    private int iterations;
    public boolean ready;
    private int cachedStartAngle;
    private int cachedEndAngle;
    private int cachedStartTension;
    private int cachedEndTension;
    private int cachedCount;
    public boolean changed;
    /**
     * Holds the last derivative computed by speedAt, x in slot 0 and y in slot 1, and is
     * overwritten on each call.
     */
    public long[] scratch;
    public PointList points;
    private Point[] bounds;
    private Point[] corners;

    public SplinePath() {
        this.limit = 0;
        this.order = 0;
        this.ready = false;
        this.sampleX = new int[50];
        this.sampleY = new int[50];
        this.knotDistances = new int[50];
        this.splineX = new int[5][50];
        this.splineY = new int[5][50];
        this.scratch = new long[2];
        this.points = new PointList();
        this.bounds = new Point[2];
        this.bounds[0] = new Point();
        this.bounds[1] = new Point();
        this.corners = new Point[4];
        int i = this.corners.length - 1;
        while (i >= 0) {
            this.corners[i] = new Point();
            --i;
        }
    }

    public final void reset() {
        this.limit = 0;
        this.order = 0;
        this.ready = false;
    }

    // Sorts the knots (carrying the values along) and fits a cubic spline in 10-bit fixed point;
    // rows of coeffs: 0 = value, 1..3 = polynomial terms, 4 = knot position.
    private static void fitSpline(final int count, final int mode, final int[] knots, final int[] values, final int startSlope, final int endSlope, final int[][] coeffs) {
        final int last = count - 1;
        // Shell sort with gaps halving from half the count. Each swap moves a knot and its value
        // together, so the pairs stay matched. Knots from setControlPoints already ascend, so
        // there the sort only confirms the order.
        int gap = last + 1 >> 1;
        do {
            int pos = gap;
            do {
                int j = pos - gap;
                int swapping = 1;
                do {
                    if (knots[j] <= knots[j + gap]) {
                        swapping = 0;
                    }
                    else {
                        final int knot = knots[j];
                        knots[j] = knots[j + gap];
                        knots[j + gap] = knot;
                        final int value = values[j];
                        values[j] = values[j + gap];
                        values[j + gap] = value;
                    }
                } while (--j >= 0 && swapping != 0);
            } while (++pos <= last);
            gap >>= 1;
        } while (gap > 0);
        final int one = Point.one;
        // End conditions: 6144 is 6 in the 10-bit scale. startCurve is 6/h times the gap between
        // the first secant slope and startSlope, and endCurve is the mirror of that at the far
        // end.
        final int startCurve = Point.mul(Point.div(6144, knots[1] - knots[0]), Point.div(values[1] - values[0] << 10, knots[1] - knots[0]) - startSlope);
        final int endCurve = Point.mul(Point.div(6144, knots[count - 1] - knots[count - 2]), endSlope - Point.div(values[count - 1] - values[count - 2] << 10, knots[count - 1] - knots[count - 2]));
        if (count < 2) {
            return;
        }
        // Builds the tridiagonal system for the second derivatives. Row 1 gets the weight
        // h_k/(h_{k-1}+h_k), row 2 its complement, and row 3 the right-hand side: six times the
        // change in secant slope over both spans.
        if (count > 2) {
            int prevSpan = knots[1] - knots[0];
            int prevRise = values[1] - values[0] << 10;
            for (int k = 2; k <= last; ++k) {
                final int span = knots[k] - knots[k - 1];
                final int rise = values[k] - values[k - 1] << 10;
                final int total = prevSpan + span;
                coeffs[1][k - 1] = Point.div(span, total);
                coeffs[2][k - 1] = Point.one - coeffs[1][k - 1];
                coeffs[3][k - 1] = 6 * Point.div(Point.div(rise, span) - Point.div(prevRise, prevSpan), total);
                prevSpan = span;
                prevRise = rise;
            }
        }
        // Forward elimination starts from the clamped first row. Each step divides by the reduced
        // pivot, where 2048 is the diagonal 2, and leaves multipliers in row 1 and partial
        // solutions in row 2.
        coeffs[1][0] = -one >> 1;
        coeffs[2][0] = startCurve >> 1;
        if (count != 2) {
            for (int k = 2; k <= last; ++k) {
                final int pivot = Point.mul(coeffs[2][k - 1], coeffs[1][k - 2]) + 2048;
                coeffs[1][k - 1] = Point.div(-coeffs[1][k - 1], pivot);
                coeffs[2][k - 1] = Point.div(coeffs[3][k - 1] - Point.mul(coeffs[2][k - 1], coeffs[2][k - 2]), pivot);
            }
        }
        // Back substitution first solves the last row for the end second derivative, then recovers
        // each earlier one from the stored multipliers. While doing so it converts segment k-1 to
        // polynomial form: row 3 gets (M_k - M_{k-1}) / 6h, row 2 gets half of M_{k-1}, and row 1
        // gets the slope that makes the segment reach values[k] at its far end.
        int moment = Point.div(endCurve - Point.mul(one, coeffs[2][last - 1]), Point.mul(one, coeffs[1][last - 1]) + 2048);
        for (int j = 1; j <= last; ++j) {
            final int k = count - j;
            final int next = Point.mul(coeffs[1][k - 1], moment) + coeffs[2][k - 1];
            final int span = knots[k] - knots[k - 1];
            coeffs[3][k - 1] = Point.div(moment - next, span) / 6;
            coeffs[2][k - 1] = next >> 1;
            coeffs[1][k - 1] = Point.div(values[k] - values[k - 1] << 10, span) - Point.mul(coeffs[2][k - 1] + Point.mul(coeffs[3][k - 1], span), span);
            moment = next;
        }
        // Rows 0 and 4 are filled for every point, but rows 1 to 3 hold results only for segments
        // 0 to count-2, so evaluation must use segment indexes below count-1.
        for (int k = 1; k <= count; ++k) {
            coeffs[0][k - 1] = values[k - 1] << 10;
            coeffs[4][k - 1] = knots[k - 1];
        }
    }

    private static int evalSpline(final int[][] coeffs, final int position, final int segment) {
        // Horner evaluation, with dt as a long so the products of fixed-point terms don't overflow
        // an int. Each nested shift keeps the 10-bit scale, and the final shift drops it,
        // returning whole coordinates.
        final long dt = position - coeffs[4][segment];
        return (coeffs[0][segment] + (int) (dt * (coeffs[1][segment] + (dt * (coeffs[2][segment] + (dt * coeffs[3][segment] >> 10)) >> 10)) >> 10)) >> 10;
    }

    public final void setControlPoints(final int count, final int[] xs, final int[] ys, final int startAngle, final int endAngle, final int startTension, final int endTension) {
        final int dx = xs[1] - xs[0];
        final int dy = ys[1] - ys[0];
        // Coincident first points would make firstLength zero. The fit is then skipped, and the
        // curve, its cache, ready and limit keep their earlier values.
        if (dx == 0 && dy == 0) {
            return;
        }
        // Row 0 of a fit holds its points, so points that moved drop the cache.
        for (int i = count - 1; i >= 0; --i) {
            if (this.splineX[0][i] != xs[i] << 10 || this.splineY[0][i] != ys[i] << 10) {
                this.cachedCount = 0;
            }
        }
        // The count, end conditions and points are compared; the same call again leaves the curve
        // as it was and clears changed.
        if (count == this.cachedCount && this.cachedStartAngle == startAngle && this.cachedEndAngle == endAngle && this.cachedStartTension == startTension && this.cachedEndTension == endTension) {
            this.changed = false;
            return;
        }
        this.cachedCount = count;
        this.cachedStartAngle = startAngle;
        this.cachedEndAngle = endAngle;
        this.cachedStartTension = startTension;
        this.cachedEndTension = endTension;
        this.changed = true;
        this.order = count;
        // The first two knots sit at one and two units whatever the first chord's length is. Each
        // later knot adds its own chord length measured against the first chord's length.
        this.knotDistances[0] = Point.one;
        this.knotDistances[1] = Point.one << 1;
        this.limit = endAngle;
        final int firstLength = Point.sqrt(dx * dx + dy * dy << 10) >> 10;
        for (int i = 2; i < this.order; ++i) {
            this.knotDistances[i] = this.knotDistances[i - 1] + Point.sqrt((xs[i] - xs[i - 1]) * (xs[i] - xs[i - 1]) + (ys[i] - ys[i - 1]) * (ys[i] - ys[i - 1]) << 10) / firstLength;
        }
        // The start and end slopes come from the angles, sine for x and cosine for y, each scaled
        // by its tension.
        fitSpline(count, 1, this.knotDistances, xs, Point.mul(startTension, Point.sin(startAngle)), Point.mul(endTension, Point.sin(endAngle)), this.splineX);
        fitSpline(count, 1, this.knotDistances, ys, Point.mul(startTension, Point.cos(startAngle)), Point.mul(endTension, Point.cos(endAngle)), this.splineY);
        this.ready = true;
    }

    public final void advanceAlong(final int offset, final boolean trackBounds) {
        if (!this.changed) {
            return;
        }
        final PointList points = this.points;
        points.cursor = 0;
        if (trackBounds) {
            // Sentinel values: the min corner starts at 9999 and the max corner at 0, so the first
            // sample replaces both whenever its coordinates lie in that range.
            this.bounds[0].set(9999, 9999);
            this.bounds[1].set(0, 0);
        }
        // The walk begins at the last knot on the last segment, order-2, and moves toward the
        // first knot.
        final int arcLength = this.arcLength();
        int sampleIndex = 0;
        this.points.add(this.sampleAt(arcLength, this.order - 2));
        ++sampleIndex;
        if (trackBounds) {
            this.applyBounds(this.points.last());
        }
        this.iterations = 0;
        this.offset = offset;
        final long scaledOffset = (long) offset << 30;
        int segment = this.order - 2;
        int segmentStart = this.knotDistances[segment];
        int position = arcLength;
        int startKnot = 0;
        int startBias = 0;
        // The walk stops once position falls to the first knot, one unit. Each pass writes one
        // sample, reusing existing list entries before appending new ones.
        while (position > Point.one) {
            ++this.iterations;
            if (sampleIndex < this.points.size) {
                this.recordSample(points.items[sampleIndex], position, segment);
            }
            else {
                this.points.add(this.sampleAt(position, segment));
            }
            ++sampleIndex;
            if (trackBounds) {
                this.applyBounds(this.points.last());
            }
            // The step in parameter is offset divided by the speed at that point, so samples land
            // roughly offset apart. For example, with offset 8 and a speed of two (2048): (8 <<
            // 30) / 2048 >> 10 = 4096, which is four knot units.
            final int step = (int) (scaledOffset / this.speedAt(startBias + position - startKnot, segment) >> 10);
            // Once startBias is set, the step is quadrupled, and the speed is measured at one unit
            // plus the distance past knot 1.
            final int scaledStep = (startBias != 0) ? (step << 2) : step;
            position -= scaledStep;
            // Dropping below the current segment's start knot moves the walk to the previous
            // segment. The index is clamped at 0, so the final steps stay on the first segment.
            if (position < segmentStart) {
                if (--segment < 0) {
                    segment = 0;
                }
                segmentStart = this.knotDistances[segment];
                // a very short first segment is walked with larger steps
                if (segment == 0 && this.order > 2 && Point.sqrt(Point.distSq(this.sampleX[0], this.sampleY[0], this.sampleX[1], this.sampleY[1])) >> 10 < 35) {
                    startBias = Point.one;
                    startKnot = this.knotDistances[segment + 1];
                }
            }
        }
        // The box is widened by offset on every side.
        if (trackBounds) {
            this.bounds[0].x -= this.offset;
            this.bounds[0].y -= this.offset;
            this.bounds[1].x += this.offset;
            this.bounds[1].y += this.offset;
        }
    }

    public final void stepAlong(final int offset, final boolean trackBounds) {
        if (!this.changed) {
            return;
        }
        final PointList points = this.points;
        points.cursor = 0;
        final int arcLength = this.arcLength();
        int sampleIndex = 0;
        this.points.add(this.sampleAt(arcLength, this.order - 2));
        ++sampleIndex;
        this.iterations = 0;
        this.offset = offset;
        final long scaledOffset = (long) offset << 30;
        int segment = this.order - 2;
        int segmentStart = this.knotDistances[segment];
        int position = arcLength;
        int segmentOrigin = arcLength;
        while (position > Point.one) {
            ++this.iterations;
            if (sampleIndex < this.points.size) {
                this.recordSample(points.items[sampleIndex], position, segment);
            }
            else {
                this.points.add(this.sampleAt(position, segment));
            }
            ++sampleIndex;
            // Unlike advanceAlong, the speed here is taken at one unit plus the distance from
            // segmentOrigin. segmentOrigin starts at the last knot and is reset to the new
            // segment's knot at each crossing.
            final int step = (int) (scaledOffset / this.speedAt(Point.one + position - segmentOrigin, segment) >> 10);
            // Small steps grow tenfold and larger ones by 2.5. For example, step 20 becomes 200,
            // while step 40 becomes 80 + 20 = 100.
            final int scaledStep = (step < 30) ? (step * 10) : ((step << 1) + (step >> 1));
            position -= scaledStep;
            if (position < segmentStart) {
                if (--segment < 0) {
                    segment = 0;
                }
                segmentStart = (segmentOrigin = this.knotDistances[segment]);
            }
        }
    }

    private int speedAt(final int position, final int segment) {
        // Computes the derivative of the segment cubic, b + 2c·dt + 3d·dt², for each axis in fixed
        // point.
        final long dt = position - this.knotDistances[segment];
        final long dt3 = 3L * dt;
        this.scratch[0] = this.splineX[1][segment] + (dt * ((this.splineX[2][segment] << 1) + (dt3 * this.splineX[3][segment] >> 10)) >> 10);
        this.scratch[1] = this.splineY[1][segment] + (dt * ((this.splineY[2][segment] << 1) + (dt3 * this.splineY[3][segment] >> 10)) >> 10);
        // The squares are shifted back to 10 bits before the sum, so the result is the speed
        // magnitude in the same scale; at least 1, as callers divide by it.
        return Math.max(1, Point.sqrt((int) (this.scratch[0] * this.scratch[0] >> 10) + (int) (this.scratch[1] * this.scratch[1] >> 10)));
    }

    public final Point sampleAt(final int position, final int segment) {
        final Point point = new Point();
        point.x = evalSpline(this.splineX, position, segment);
        point.y = evalSpline(this.splineY, position, segment);
        return point;
    }

    /**
     * A null entry is replaced by a new point appended to the list. Otherwise the cursor moves
     * past the reused entry, and the list is trimmed to the cursor when the cursor reaches its
     * size.
     */
    private Point recordSample(Point point, final int position, final int segment) {
        if (point == null) {
            point = new Point();
            this.points.add(point);
        }
        else {
            final PointList points = this.points;
            if (++points.cursor >= points.size) {
                points.trimTo(points.cursor);
            }
        }
        point.x = evalSpline(this.splineX, position, segment);
        point.y = evalSpline(this.splineY, position, segment);
        return point;
    }

    public final int arcLength() {
        // Returns the knot parameter of the last control point, where both walks start, or 0
        // before any fit.
        int index = this.order - 1;
        if (this.ready) {
            if (index >= this.order) {
                index = this.order;
            }
            return this.knotDistances[index];
        }
        return 0;
    }

    private void applyBounds(final Point point) {
        Point.minInto(point, this.bounds[0], this.bounds[0]);
        Point.maxInto(point, this.bounds[1], this.bounds[1]);
    }

    public final Point[] getCorners() {
        // Slot 0 is bounds[0] itself rather than a copy, so later changes to the bounds show
        // through it. The other three slots are set from the box, giving the order min-min,
        // max-min, max-max, min-max.
        this.corners[0] = this.bounds[0];
        this.corners[1].set(this.bounds[1].x, this.bounds[0].y);
        this.corners[2].set(this.bounds[1].x, this.bounds[1].y);
        this.corners[3].set(this.bounds[0].x, this.bounds[1].y);
        return this.corners;
    }
}
