package collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

public class IterableMapTest {

    private static IterableMap map(IterableMap m, String... keys) {
        for (String k : keys) {
            m.putIfAbsent(k, k.toUpperCase());
        }
        return m;
    }

    private static String rest(Iterator it) {
        StringBuilder sb = new StringBuilder();
        while (it.hasNext()) {
            sb.append(((Map.Entry) it.next()).getKey());
        }
        return sb.toString();
    }

    @Test
    public void putIfAbsentKeepsTheFirstValue() {
        IterableMap m = map(new IterableMap(), "a");
        assertEquals("A", m.putIfAbsent("a", "other"));
        assertEquals("[a=A]", m.toString());
    }

    @Test
    public void removeUnlinksTheEntry() {
        IterableMap m = map(new IterableMap(), "a", "b", "c");
        assertEquals("B", m.remove("b"));
        assertNull(m.remove("b"));
        assertEquals("[a=A, c=C]", m.toString());
    }

    @Test
    public void iteratorSurvivesRemovalAndSkipsLaterEntries() {
        IterableMap m = map(new IterableMap(), "a", "b", "c");
        Iterator it = m.iterator();
        it.next();
        m.remove("b");
        m.putIfAbsent("d", "D");
        assertEquals("c", rest(it));
    }

    @Test
    public void descendingIteratorSurvivesRemovingItsNext() {
        IterableMap m = map(new IterableMap(), "a", "b", "c");
        Iterator it = m.descendingIterator();
        m.remove("c");
        assertEquals("ba", rest(it));
    }

    @Test
    public void forwardIteratorSeesLaterEntries() {
        IterableMap m = map(new IterableMap(), "a", "b");
        Iterator it = m.forwardIterator();
        it.next();
        m.remove("a");
        m.putIfAbsent("c", "C");
        assertEquals("bc", rest(it));
    }

    @Test
    public void equalsAndHashCodeFollowTheEntriesInOrder() {
        IterableMap m = map(new IterableMap(), "a", "b");
        assertEquals(m, map(new IndexedMap(), "a", "b"));
        assertEquals(m.hashCode(), map(new IterableMap(), "a", "b").hashCode());
        assertNotEquals(m, map(new IterableMap(), "b", "a"));
    }

    @Test
    public void getEntryReturnsTheEntryBefore() {
        IndexedMap m = (IndexedMap) map(new IndexedMap(), "a", "b");
        assertEquals("a", m.getEntry("b").getKey());
        assertNull(m.getEntry("a"));
    }

    @Test
    public void indexedRemoveDropsTheKeySoItCanBeAddedAgain() {
        IndexedMap m = (IndexedMap) map(new IndexedMap(), "a", "b");
        m.remove("a");
        assertEquals(false, m.contains("a"));
        assertNull(m.putIfAbsent("a", "new"));
        assertEquals("[b=B, a=new]", m.toString());
    }
}
