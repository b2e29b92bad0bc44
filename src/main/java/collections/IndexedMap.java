/*
 * Speeds up key lookup in the insertion-ordered base map with a HashMap from each key to its list
 * node. findNode answers from that index, and putIfAbsent and remove keep the index in step with
 * the linked list.
 */
package collections;

import java.util.HashMap;
import java.util.Map;

public class IndexedMap extends IterableMap {
    private final HashMap index = new HashMap();

    @Override
    protected Node findNode(Object key) {
        return (Node) this.index.get(key);
    }

    public boolean contains(Object key) {
        return this.index.containsKey(key);
    }

    @Override
    public Object putIfAbsent(Object key, Object value) {

        Node node = findNode(key);

        if (node != null) {
            return node.value;
        }

        node = append(key, value);

        // The node is indexed only after append, so the stored node is the one that is linked into
        // the list.
        this.index.put(key, node);

        return null;
    }


    @Override
    public Object remove(Object key) {
        Object value = super.remove(key);

        this.index.remove(key);

        return value;
    }

    // Returns the entry inserted just before the given key, or null if the key is absent.
    public Map.Entry getEntry(Object key) {

        if (contains(key)) {
            return ((Node) this.index.get(key)).previous;
        } else {
            return null;
        }

    }
}
