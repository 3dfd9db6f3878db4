/**
 * A bucket of actors with a read cursor: next() reads from it, reset() rewinds it without
 * removing anything, removeCurrent() drops the actor next() returned last.
 */
public final class Queue {
    /**
     * Starts with room for 4 and doubles, so growth never starts from a zero length.
     */
    private Actor[] items = new Actor[4];
    /** Number of actors held. */
    public int count;
    /** Index of the actor next() returns. */
    private int cursor;

    /** Appends a. */
    public final void add(Actor a) {
        if (count == items.length) {
            Actor[] grown = new Actor[count << 1];
            System.arraycopy(items, 0, grown, 0, count);
            items = grown;
        }
        items[count++] = a;
    }

    /** Same as add. */
    public final void insert(Actor a) {
        add(a);
    }

    /** Rewinds the cursor; keeps the actors. */
    public final void reset() {
        cursor = 0;
    }

    /** Next actor, or null at the end. */
    public final Actor next() {
        return cursor < count ? items[cursor++] : null;
    }

    /** Removes the actor next() returned last; the one after it comes next. */
    public final void removeCurrent() {
        // A cursor of 0 means next() has returned nothing since the last reset, so there is
        // nothing to remove.
        if (cursor == 0) {
            return;
        }
        cursor--;
        // Shifts the tail left over the removed slot. With count 5 and cursor 3, items[3..4] move
        // to [2..3], count becomes 4, and next() returns the old items[3].
        System.arraycopy(items, cursor + 1, items, cursor, count - cursor - 1);
        items[--count] = null;
    }

    /**
     * Actor at index i (null if out of range). The cursor is left after it, so removeCurrent()
     * removes it; with remove it is removed at once.
     */
    public final Actor get(int i, boolean remove) {
        if (i < 0 || i >= count) {
            return null;
        }
        // The cursor is placed just past i, so removeCurrent() below removes exactly this actor.
        cursor = i + 1;
        Actor a = items[i];
        if (remove) {
            removeCurrent();
        }
        return a;
    }

    public final boolean contains(Actor a) {
        // Compares by identity, not equals().
        for (int i = count - 1; i >= 0; i--) {
            if (items[i] == a) {
                return true;
            }
        }
        return false;
    }

    /** Removes all actors and rewinds. */
    public final void clear() {
        // Nulls the used slots so the removed actors are not held by the array.
        for (int i = count - 1; i >= 0; i--) {
            items[i] = null;
        }
        count = 0;
        cursor = 0;
    }
}
