package shz.core.queue.p;

import java.util.Comparator;

/**
 * The RBBSTPQueue whose head is the least element by comparator.
 */
public final class MinPQueue<E> extends RBBSTPQueue<E> {
    private MinPQueue(Comparator<? super E> comparator) {
        super(comparator);
    }

    public static <E> MinPQueue<E> of(Comparator<? super E> comparator) {
        return new MinPQueue<>(comparator);
    }
}
