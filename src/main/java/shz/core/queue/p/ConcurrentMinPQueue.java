package shz.core.queue.p;

import java.util.Comparator;

/**
 * The ConcurrentRBBSTPQueue whose head is the least element by comparator.
 */
public final class ConcurrentMinPQueue<E> extends ConcurrentRBBSTPQueue<E> {
    private ConcurrentMinPQueue(Comparator<? super E> comparator) {
        super(comparator);
    }

    public static <E> ConcurrentMinPQueue<E> of(Comparator<? super E> comparator) {
        return new ConcurrentMinPQueue<>(comparator);
    }
}
