/**
 * A mutable int box for the save-record grids.
 */
public final class Counter {
    public int value;

    public Counter(int value) {
        this.value = value;
    }

    public final void set(int value) {
        this.value = value;
    }

    public final void add(int delta) {
        // No overflow check: the sum wraps.
        this.value += delta;
    }
}
