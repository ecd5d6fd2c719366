/*
 * Overrides each RBBSTPQueue call as a synchronized method, so calls on one queue lock that
 * instance and run one at a time over the shared tree and size.
 */
package shz.core.queue.p;

import java.util.Comparator;
import java.util.List;

/**
 * The RBBSTPQueue with each call synchronized, so several threads may offer and poll.
 */
public abstract class ConcurrentRBBSTPQueue<E> extends RBBSTPQueue<E> {
    protected ConcurrentRBBSTPQueue(Comparator<? super E> comparator) {
        super(comparator);
    }

    @Override
    public synchronized void offer(E e) {
        super.offer(e);
    }

    @Override
    public synchronized E peek() {
        return super.peek();
    }

    @Override
    public synchronized E poll() {
        return super.poll();
    }

    @Override
    public synchronized int size() {
        return super.size();
    }

    /**
     * Holding the lock while copying keeps the list free of half-done offers or polls.
     */
    @Override
    public synchronized List<E> reverse() {
        return super.reverse();
    }
}
