/**
 * A pooled list of points. A walk sets cursor to 0 and then adds or reuses points; cursor counts
 * the valid entries, size the pooled ones (items[0..size-1] are kept for reuse).
 */
public final class PointList {
    /**
     * The array doubles when full and always has a length of at least 8, so it never grows from
     * zero. capacity follows items.length.
     */
    public Point[] items = new Point[8];
    /** Number of pooled points. */
    public int size;
    /** Number of valid points in the current walk. */
    public int cursor;
    /** Length of items. */
    public int capacity = 8;

    /** Number of valid points. */
    public final int size() {
        return cursor;
    }

    /** Stores p at cursor, growing items when full. */
    public final void add(Point p) {
        if (cursor == items.length) {
            // Doubling the array: a full list of 8 grows to 16 and keeps the first cursor entries.
            Point[] grown = new Point[cursor << 1];
            System.arraycopy(items, 0, grown, 0, cursor);
            items = grown;
            capacity = grown.length;
        }
        items[cursor++] = p;
        // size only rises. It marks how many entries the walks have filled, and later walks
        // overwrite them in place.
        if (cursor > size) {
            size = cursor;
        }
    }

    /** The last valid point. */
    public final Point last() {
        return items[cursor - 1];
    }

    /** Limits the pool to n points and drops the rest. */
    public final void trimTo(int n) {
        // Clears every slot from n to the array's end, but the array keeps its length.
        for (int i = items.length - 1; i >= n; i--) {
            items[i] = null;
        }
        size = n;
        if (cursor > n) {
            cursor = n;
        }
    }
}
