import static org.junit.Assert.*;

import org.junit.Test;

public class PointListTest {
    @Test
    public void newWalkReusesPoolAndCountsByCursor() {
        PointList list = new PointList();
        for (int i = 0; i < 10; i++) {
            list.add(new Point(i, i));
        }
        Point pooled = list.items[1];
        list.cursor = 0;
        Point first = new Point();
        list.add(first);
        assertEquals(1, list.size());
        assertEquals(10, list.size);
        assertSame(first, list.last());
        assertSame(pooled, list.items[1]);
        list.trimTo(1);
        assertEquals(1, list.size);
        assertNull(list.items[1]);
    }
}
