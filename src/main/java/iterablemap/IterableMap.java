package iterablemap;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A map kept as a doubly linked list in insertion order:
 * <ul>
 * <li>Index entries in the same order as they were inserted into the map</li>
 * <li>Iterate over the elements in both ascending and descending modes</li>
 * <li>Iterators created by the map are notified when an entry is removed</li>
 * </ul>
 *
 * <p><strong>[ja]</strong>：挿入順の双方向連結リストで構成したマップです。昇順・降順の反復が可能で、
 * 生成された反復子には要素の削除が通知されます。</p>
 *
 * @param <K> キーの型
 * @param <VK> 値の型
 */
public class IterableMap<K, VK> implements Iterable<Map.Entry<K, VK>> {

    /**
     * Get the first node in the list
     *
     * @return the first node in the list or {@code null} if the list is empty
     */
    public Map.Entry<K, VK> eldest() {
        return head;
    }

    Node2 head;

    private Node2 tail;
    /**
     * Weak keys let iterators that callers drop disappear without unregistering. The Boolean value
     * is unused, so this acts as an identity set of listeners.
     */
    private final WeakHashMap<RemovalListener<K, VK>, Boolean> iterators = new WeakHashMap<RemovalListener<K, VK>, Boolean>();
    private int count = 0;

    /**
     * ノードを検索します
     * @param k キー
     */
    protected Node2 findNode(K k) {
        // Linear scan in insertion order. Stored keys must be non-null, because equals is called
        // on them.
        Node2 ret = head;
        while (ret != null && !ret.key.equals(k)) {
            ret = ret.next;
        }
        return ret;
    }

    /**
     * Create a descending {@link java.util.Iterator}
     *
     * @return a {@link java.util.Iterator} in descending mode
     */
    public Iterator<Map.Entry<K, VK>> descendingIterator() {
        DescendingIterator<K,VK> iter = new DescendingIterator<K, VK>(tail, head);
        iterators.put(iter, Boolean.FALSE);
        return iter;
    }

    /**
     * Create a head-first iterator over the current map contents.
     *
     * <p><strong>[ja]</strong>：現在のマップの先頭から巡回する反復子を生成します。</p>
     *
     * @return {@link HeadFirstIterator} instance that can traverse from the list head
     */
    public HeadFirstIterator newHeadIterator() {
        HeadFirstIterator iter = new HeadFirstIterator();
        iterators.put(iter, Boolean.FALSE);
        return iter;
    }

    /**
     * マップをチェックします
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;

        if (!(obj instanceof IterableMap))
            return false;

        IterableMap rhs = (IterableMap) obj;
        if (size()!= rhs.size())
            return false;

        Iterator lhsIt = iterator();
        Iterator rhsIt = rhs.iterator();

        // Entries are compared pairwise in order, so the same mappings in a different order are
        // unequal. Both iterators are registered as removal listeners.
        while (lhsIt.hasNext() && rhsIt.hasNext()){
            Map.Entry e1 = (Map.Entry) lhsIt.next();
            Object e2 = rhsIt.next();
            if ( (e1==null && e2!= null)
                    || (e1!=null && !e1.equals(e2)) ) {
                return false;
            }
        }

        return !(lhsIt.hasNext() || rhsIt.hasNext());
    }

    /**
     * Get the last entry in the list
     *
     * @return the last entry in the list or {@code null} if the list is empty
     */
    public Map.Entry<K, VK> newest() {
        return tail;
    }

    /**
     * No duplicate check is made here; callers look the key up first.
     */
    Node2<K, VK> addLast(K k, VK v) {
        Node2<K, VK> added = new Node2<K, VK>(k, v);
        count++;
        if (tail == null) {
            head = tail = added;
        } else {
            tail.next = added;
            added.prev = tail;
            tail = added;
        }
        return added;
    }

    @Override
    public int hashCode() {
        // A sum of entry hashes does not depend on order, so maps that are equal still hash alike.
        int h = 0;
        for (Map.Entry i : this) {
            h += i.hashCode();
        }
        return h;
    }

    /**
     * Add an element if the element is not already in the map.
     *
     * @param k key to check
     * @param v value to add
     * @return {@code null} if the value was added successfully or the value corresponding to {@code k} if the value was
     * not added
     */
    public VK putIfAbsent(K k, VK v) {
        Node2<K, VK> entry = findNode(k);
        if (entry != null) {
            return entry.value;
        }
        addLast(k, v);
        return null;
    }


    /**
     * {@inheritDoc}
     */
    public Iterator<Map.Entry<K, VK>> iterator() {
        AscendingIterator<K,VK> iter = new AscendingIterator<K,VK>(head, tail);
        iterators.put(iter, Boolean.FALSE);
        return iter;
    }

    /**
     * 指定された主キーに対応するマッピングを削除します。
     * @param k 削除対象の主キー
     */
    public VK remove(K k) {
        Node2<K, VK> entry = findNode(k);
        if (entry == null) {
            return null;
        }
        count--;

        // Listeners run before unlinking, so they can still follow entry.prev and entry.next from
        // the removed node.
        if (!iterators.isEmpty()) {
            for (RemovalListener<K, VK> it : iterators.keySet()) {
                it.onNodeRemoved(entry);
            }
        }

        Node2<K, VK> p = entry.prev;
        if (p!=null) {
            p.next = entry.next;
        }
        else head = entry.next;
        p = entry.next;
        if (p!=null) {
            p.prev = entry.prev;
        }
        else tail = entry.prev;
        entry.next = null;
        entry.prev = null;
        return entry.value;
    }

    public int size() {
        return count;
    }

    public abstract static class RemovalListener<K, V> {
        abstract void onNodeRemoved(Node2<K, V> entry);
    }

    private abstract static class CursorIterator<K, V> extends RemovalListener<K, V> implements Iterator<Map.Entry<K, V>> {
        /**
         * start is the next node to return and end the last one, inclusive. Both are fixed at
         * creation, so nodes added later beyond end are not visited.
         */
        Node2<K, V> end;
        Node2<K, V> start;
        CursorIterator(Node2<K, V> start, Node2<K, V> end) {
            this.end = end;
            this.start = start;
        }

        private Node2<K, V> computeNext() {
            if (this.start == null || this.start == this.end || this.end == null) {
                return null;
            } else {
                return stepForward(this.start);
            }
        }

        @Override
        public void onNodeRemoved(Node2<K, V> entry) {
            // If the removed node is the only one left to visit, the iterator becomes empty.
            if (this.end == entry && entry == start) {
                this.end = this.start = null;
            }
            // Removing end pulls it back one step toward start. Removing start advances it, which
            // works only because the node is still linked during notification.
            if (this.end == entry) {
                this.end = stepBackward(end);
            }
            if (this.start == entry) {
                this.start = computeNext();
            }
        }

        abstract Node2<K, V> stepForward(Node2<K, V> e);
        abstract Node2<K, V> stepBackward(Node2<K, V> e);

        /**
         * Returns null once exhausted rather than throwing.
         */
        public Map.Entry<K, V> next() {
            Node2<K, V> tmp = this.start;
            this.start = computeNext();
            return tmp;
        }

        public boolean hasNext() {
            return start != null;
        }
    }

    public class HeadFirstIterator extends RemovalListener<K, VK> implements Iterator<Map.Entry<K, VK>> {

        private Node2<K, VK> current;
        private boolean atStart = true;
        HeadFirstIterator() { }

        @Override
        void onNodeRemoved(Node2<K, VK> removed) {
            if (removed == current) {
                // Stepping back to the predecessor makes the next call to next() land on the
                // removed node's successor. If the head was removed, atStart becomes true again
                // and next() restarts at the new head.
                current = current.prev;
                atStart = current == null;
            }
        }

        public Map.Entry<K, VK> next() {
            if (atStart) {
                atStart = false;
                current = head;
            } else {
                current = current != null ? current.next : null;
            }
            return current;
        }

        public boolean hasNext() {
            // This reads head and next live, so entries added after the iterator was created are
            // seen.
            return atStart
                    ? IterableMap.this.head != null
                    : current != null && current.next != null;
        }
    }

    private static class DescendingIterator<I, J> extends
            CursorIterator<I, J> {

        /**
         * Built with tail as start and head as end, so stepping forward follows prev.
         */
        DescendingIterator(Node2<I, J> start, Node2<I, J> end) {
            super(start, end);
        }

        @Override
        Node2<I, J> stepBackward(Node2<I, J> e) {
            return e.next;
        }

        @Override
        Node2<I, J> stepForward(Node2<I, J> e) {
            return e.prev;
        }
    }

    static class AscendingIterator<Z, Y> extends
            CursorIterator<Z, Y> {
        AscendingIterator(Node2<Z, Y> begin, Node2<Z, Y> end) {
            super(begin, end);
        }

        @Override
        Node2<Z, Y> stepForward(Node2<Z, Y> e) {
            return e.next;
        }

        @Override
        Node2<Z, Y> stepBackward(Node2<Z, Y> e) {
            return e.prev;
        }
    }

    static class Node2<K, V> implements Map.Entry<K, V> {

        Node2<K, V> next;

        Node2<K, V> prev;

		final K key;
		final V value;

		Node2(K k, V v) {
            key = k;
            value = v;
        }

        /**
         * equals and hashCode call methods on key and value, so both must be non-null. hashCode is
         * key ^ value, matching the Map.Entry formula.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this)
                return true;

            if (!(o instanceof Node2))
                return false;

            Node2 e1 = (Node2) o;
            return key.equals(e1.key) && value.equals(e1.value);
        }

        public K getKey() {
            return key;
        }

        public V getValue() {
            return value;
        }

        @Override
        public int hashCode() {
            return key.hashCode() ^ value.hashCode();
        }

        /**
         * Entries are immutable; a mapping changes only through remove and putIfAbsent.
         */
        public V setValue(V o) {
            throw new UnsupportedOperationException(
                    "An entry modification is not supported");
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

    @Override
    public String toString() {
        // The output format is "[k1=v1, k2=v2]", in insertion order.
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        Iterator<Map.Entry<K, VK>> i = this.iterator();
        while (i.hasNext()) {
            sb.append(i.next().toString());
            if (i.hasNext())
                sb.append(", ");
        }
        sb.append("]");
        return sb.toString();
    }
}
