package shz.core.model;

/**
 * A value with a count: topN reads t as a group key and n as its limit, merge keeps in t the
 * merged value and in n how many elements went in.
 */
public final class Counter<T> {
    public T   t;
    public int n;

    private Counter(T t, int n) {
        this.t = t;
        this.n = n;
    }

    public static <T> Counter<T> of(T t) {
        return new Counter<>(t, 1);
    }

    public static <T> Counter<T> of(T t, int n) {
        return new Counter<>(t, n);
    }

    public void increment(T t) {
        this.t = t;
        n++;
    }

    public synchronized void concurrentIncrement(T t) {
        increment(t);
    }
}
