/**
 * A fixed set of points (spawn points in pixels); count of them are used.
 */
public final class PointSet {
    /**
     * Only items[0..count-1] are used; later entries are ignored.
     */
    public Point[] items;
    public int count;
}
