/*
 * Insertion-ordered map kept as a doubly linked list of immutable entries from head to tail, with
 * a running size; the base findNode scans from head, so lookups take linear time. Each iterator it
 * hands out is also stored as a key in a WeakHashMap. remove() calls onNodeRemoved on every live
 * iterator before unlinking the node, so each one can move off the removed entry while its links
 * are still intact.
 */
package collections;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class IterableMap implements Iterable {

	static class Node implements Map.Entry {
		final Object key;
		final Object value;
		Node next;
		Node previous;

		Node(Object k, Object v) {
			this.key = k;
			this.value = v;
		}

		public boolean equals(Object o) {
			if (o == this)
				return true;
			if (!(o instanceof Node))
				return false;
			Node that = (Node) o;
			// A null key or value makes equals and hashCode throw NullPointerException.
			return key.equals(that.key) && value.equals(that.value);
		}

		public Object getKey() {
			return key;
		}

		public Object getValue() {
			return value;
		}

		public int hashCode() {
			return key.hashCode() ^ value.hashCode();
		}

		public Object setValue(Object o) {
			throw new UnsupportedOperationException("An entry modification is not supported");
		}

		public String toString() {
			return key + "=" + value;
		}
	}

	public abstract static class RemovalListener {
		abstract void onNodeRemoved(Node node);
	}

	/**
	 * Walks from next up to and including the bound last, and computeNext yields null once next
	 * has reached last. With A, B, C ascending, next() returns A, then B, then C, and after C next
	 * becomes null.
	 */
	private static abstract class RangeIterator extends RemovalListener implements Iterator {
		Node next;
		Node last;

		RangeIterator(Node f, Node l) {
			last = l;
			next = f;
		}

		private Node computeNext() {
			if (next == last || last == null) {
				return null;
			} else {
				return successor(next);
			}
		}

		@Override
		public void onNodeRemoved(Node node) {
			// Order matters: the bound is pulled back before next advances, so computeNext
			// compares against the new bound. If the removed node was both next and the bound,
			// iteration ends.
			if (last == node && node == next) {
				next = null;
				last = null;
			}

			if (last == node) {
				last = predecessor(last);
			}

			if (next == node) {
				next = computeNext();
			}
		}

		abstract Node predecessor(Node n);

		public Map.Entry next() {
			Node r = next;
			next = computeNext();
			return r;
		}

		public boolean hasNext() {
			return next != null;
		}

		abstract Node successor(Node n);
	}

	static class AscendingIterator extends RangeIterator {
		AscendingIterator(Node f, Node l) {
			super(f, l);
		}

		Node predecessor(Node x) {
			return x.previous;
		}

		Node successor(Node x) {
			return x.next;
		}
	}

	private static class DescendingIterator extends RangeIterator {
		DescendingIterator(Node f, Node l) {
			super(f, l);
		}

		Node predecessor(Node x) {
			return x.next;
		}

		Node successor(Node x) {
			return x.previous;
		}
	}

	/**
	 * Unlike the range iterators it has no fixed bound: hasNext reads current.next live, so
	 * entries appended after the iterator was created are still reached.
	 */
	public class ForwardIterator extends RemovalListener implements Iterator {
		private Node current;
		// true until the first call to next()
		private boolean started = true;

		ForwardIterator() {
		}

		@Override
		void onNodeRemoved(Node node) {
			// Stepping back to the previous node makes the next call to next() land on the removed
			// node's successor. If the head was removed, current becomes null and started turns
			// true again, so next() restarts at the new head.
			if (node == current) {
				current = current.previous;
				started = (current == null);
			}
		}

		@Override
		public boolean hasNext() {
			if (started) {
				return head != null;
			} else {
				return current != null && current.next != null;
			}
		}

		@Override
		public Map.Entry next() {
			if (started) {
				started = false;
				current = head;
			} else {
				current = current != null ? current.next : null;
			}

			return current;
		}
	}

	Node head;
	private Node tail;

	private final WeakHashMap iterators;
	private int size;

	{
		iterators = new WeakHashMap();
		size = 0;
	}

	Node append(Object key, Object value) {
		Node node = new Node(key, value);

		size++;
		if (tail == null) {
			head = node;
			tail = node;
		} else {
			tail.next = node;
			node.previous = tail;
			tail = node;
		}

		return node;
	}

	public Map.Entry eldest() {
		return head;
	}

	public boolean equals(Object object) {
		if (object == this) {
			return true;
		}

		if (!(object instanceof IterableMap)) {
			return false;
		}

		IterableMap m = (IterableMap) object;
		if (size() != m.size()) {
			return false;
		}

		Iterator i = iterator();

		Iterator i2 = m.iterator();

		// Entries are compared pairwise in iteration order, so the same entries inserted in a
		// different order make the maps unequal.
		while (i.hasNext() && i2.hasNext()) {
			Map.Entry e = (Map.Entry) i.next();
			Object e2 = i2.next();

			if (e == null) {
				if (e2 != null) {
					return false;
				}
			} else {
				if (!e.equals(e2)) {
					return false;
				}
			}
		}

		return !i.hasNext() && !i2.hasNext();
	}

	protected Node findNode(Object key) {
		Node result = this.head;
		while (result != null) {
			if (result.key.equals(key)) {
				break;
			} else {
				result = result.next;
			}
		}
		return result;
	}

	public ForwardIterator forwardIterator() {
		ForwardIterator iterator = new ForwardIterator();
		// The value is never read; the map serves as a weak set of listeners.
		iterators.put(iterator, false);
		return iterator;
	}

	public Map.Entry newest() {
		return tail;
	}

	public Iterator descendingIterator() {
		DescendingIterator iterator = new DescendingIterator(this.tail, this.head);
		iterators.put(iterator, false);
		return iterator;
	}

	public Object putIfAbsent(Object key, Object value) {
		Node node = findNode(key);

		if (node != null) {
			return node.value;
		}

		append(key, value);

		return null;
	}

	public Object remove(Object key) {
		Node node = findNode(key);
		if (node == null) {
			return null;
		}

		size--;

		// The listeners run before unlinking because they follow the node's previous and next
		// links.
		if (!iterators.isEmpty()) {
			for (RemovalListener it : (Set<RemovalListener>) iterators.keySet()) {
				it.onNodeRemoved(node);
			}
		}

		Node p = node.previous;

		if (p != null) {
			p.next = node.next;
		} else {
			head = node.next;
		}

		Node n = node.next;

		if (n != null) {
			n.previous = p;
		} else {
			tail = p;
		}

		// Clears the removed node's links so it holds no references into the list.
		node.next = node.previous = null;

		return node.value;
	}

	public int hashCode() {
		int h = 0;
		Iterator i = iterator();
		while (i.hasNext()) {
			// The result is a sum, so it does not depend on order, and maps that equals() accepts
			// get the same value.
			h += ((Map.Entry) i.next()).hashCode();
		}

		return h;
	}

	public Iterator iterator() {
		AscendingIterator iterator = new AscendingIterator(this.head, this.tail);
		iterators.put(iterator, false);
		return iterator;
	}

	public int size() {
		return size;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		Iterator i = iterator();
		while (i.hasNext()) {
			sb.append(((Map.Entry) i.next()).toString());
			if (i.hasNext()) {
				sb.append(", ");
			}
		}

		return sb.append("]").toString();
	}
}
