package shz.core.queue.p;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A priority queue held in a red-black BST (TreeMap) ordered by a comparator; the head is the
 * least element by that comparator.
 */
public abstract class RBBSTPQueue<E> {
    // Elements that compare equal share one key, so each key holds all of them in offer order.
    private final TreeMap<E, Deque<E>> tree;
    private int                        size;

    protected RBBSTPQueue(Comparator<? super E> comparator) {
        tree = new TreeMap<>(comparator);
    }

    public void offer(E e) {
        tree.computeIfAbsent(e, k -> new ArrayDeque<>()).addLast(e);
        size++;
    }

    /**
     * Among equal elements the last offered is the head, so the one offered first is polled last.
     */
    public E peek() {
        return size == 0 ? null : tree.firstEntry().getValue().peekLast();
    }

    public E poll() {
        if (size == 0) return null;
        Map.Entry<E, Deque<E>> head = tree.firstEntry();
        E e = head.getValue().pollLast();
        if (head.getValue().isEmpty()) tree.remove(head.getKey());
        size--;
        return e;
    }

    public int size() {
        return size;
    }

    /**
     * A new list of all elements from the last to be polled to the head; the queue is unchanged.
     */
    public List<E> reverse() {
        List<E> list = new ArrayList<>(size);
        for (Deque<E> equal : tree.descendingMap().values()) list.addAll(equal);
        return list;
    }
}
