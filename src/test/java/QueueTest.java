import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class QueueTest {
    @BeforeClass
    public static void device() {
        // Actor's class set-up reads the canvas, which needs an emulated device.
        org.microemu.app.Headless.main(new String[0]);
    }

    // The real constructor; facing -1 with boundary 0 sets no action type and loads nothing.
    private final Actor a = actor(), b = actor(), c = actor();

    private static Actor actor() {
        return new Actor(-1, 0, 0, 0, 0, 0, 0);
    }

    private Queue abc() {
        Queue q = new Queue();
        q.insert(a);
        q.add(b);
        q.add(c);
        return q;
    }

    @Test
    public void resetRewindsWithoutClearing() {
        Queue q = abc();
        while (q.next() != null) {
        }
        q.reset();
        assertSame(a, q.next());
        assertEquals(3, q.count);
    }

    @Test
    public void removeCurrentKeepsWalking() {
        Queue q = abc();
        q.next();
        q.next();
        q.removeCurrent();
        assertSame(c, q.next());
        assertNull(q.next());
        assertFalse(q.contains(b));
        assertEquals(2, q.count);
    }

    @Test
    public void getPositionsOrRemoves() {
        Queue q = abc();
        assertSame(b, q.get(1, false));
        assertSame(c, q.next());
        assertSame(a, q.get(0, true));
        assertSame(b, q.next());
        assertEquals(2, q.count);
    }
}
