/*
 * Builds presized HashMap or LinkedHashMap instances and stream collectors that fill them, plus
 * grouping helpers that keep a few chosen elements or one merged value per key. Sizing goes
 * through reduce, which turns an expected entry count and a halving count into a capacity that is
 * used with load factor 1. Every collector overload ends in one Collector.of whose accumulator and
 * combiner both call merge, so a duplicate key is resolved by a merge function instead of
 * throwing. topN, topOne and merge take a push-style source, a Consumer that is handed a
 * per-element sink. They group the accepted elements into per-key queues or counters and finish
 * through explicitCollect, which returns an immutable empty map when nothing was kept.
 */
package shz.core;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import shz.core.model.Counter;
import shz.core.queue.p.ConcurrentMinPQueue;
import shz.core.queue.p.ConcurrentRBBSTPQueue;
import shz.core.queue.p.MinPQueue;
import shz.core.queue.p.RBBSTPQueue;

/**
 * Fluent builder: get creates it, put adds entries, and build hands back the same map instance
 * cast to whatever type the caller assigns.
 */
public final class ToMap<K, V> {
    /**
     * The wrapped map; put writes straight into it and build returns this reference, not a copy.
     */
    private final Map<K, V>             map;
    /**
     * Largest power of two that reduce rounds up to, so the value stays inside int range.
     */
    private static final int            MAX               = 1 << 30;

    /**
     * A non-positive initCap uses the map's default sizing and skips reduce, whose bit arithmetic
     * on initCap - 1 would give 0 there. Otherwise reduce's capacity is paired with load factor 1.
     */
    private ToMap(int initCap, int more, boolean order) {
        if (initCap <= 0) map = order ? new LinkedHashMap<>() : new HashMap<>();
        else map = order
                ? new LinkedHashMap<>(reduce(initCap, more), 1)
                : new HashMap<>(reduce(initCap, more), 1);
    }

    /**
     * With no halving (more <= 0) or a single entry, returns the capacity that holds initCap
     * entries at load 0.75, e.g. 10 gives ceil(13.33) = 14. Otherwise initCap is rounded up to a
     * power of two, halved `more` times but not below 1, then divided by 0.75: initCap 100 with
     * more 2 gives 128, then 32, then ceil(42.67) = 43.
     */
    static int reduce(int initCap, int more) {
        if (more <= 0 || initCap == 1) return (int) Math.ceil(initCap / .75f);
        // Smears the highest set bit of initCap - 1 into every lower bit, so n + 1 is the smallest
        // power of two not below initCap (100 gives 127, then 128).
        int n = initCap - 1;
        n |= n >>> 1;
        n |= n >>> 2;
        n |= n >>> 4;
        n |= n >>> 8;
        n |= n >>> 16;
        // Clamps to MAX, because n + 1 would overflow once n reaches 2^31 - 1.
        n = (n >= MAX) ? MAX : n + 1;
        // Stopping at 1 keeps repeated halving from reaching 0.
        while (more-- > 0
                && n >= 2) n >>>= 1;
        return (int) Math.ceil(n / .75f);
    }

    /**
     * The shorter overloads default order to false (HashMap) and more to 0; get() passes initCap 0
     * and so uses default sizing.
     */
    public static <K, V> ToMap<K, V> get(int initCap, int more, boolean order) {
        return new ToMap<>(initCap, more, order);
    }

    public static <K, V> ToMap<K, V> get(int initCap, int more) {
        return new ToMap<>(initCap, more, false);
    }

    public static <K, V> ToMap<K, V> get(int initCap) {
        return new ToMap<>(initCap, 0, false);
    }

    public static <K, V> ToMap<K, V> get() {
        return new ToMap<>(0, 0, false);
    }

    @SuppressWarnings("unchecked")
    public <T> T build() {
        return (T) map;
    }

    public ToMap<K, V> put(Map<? extends K, ? extends V> map) {
        this.map.putAll(map);
        return this;
    }

    public <KK extends K, VV extends V> ToMap<K, V> put(KK k, VV v) {
        map.put(k, v);
        return this;
    }

    /**
     * Unlike Collectors.toMap, a duplicate key never throws: merge resolves it, and values may be
     * null wherever the supplied map accepts them. The combiner folds the second partial map into
     * the first entry by entry under the same rule.
     */
    public static <E, K, V, M extends Map<K, V>> Collector<E, ?, M> collector(Function<? super E, ? extends K> keyMapper,
                                                                              Function<? super E, ? extends V> valueMapper,
                                                                              BinaryOperator<V> mergeFunction,
                                                                              Supplier<M> mapSupplier) {
        // The stream may call mapSupplier once per partial result, so it has to return a fresh map
        // on every call.
        return Collector.of(mapSupplier,
                (m, e) -> merge(keyMapper.apply(e), valueMapper.apply(e), m,
                        mergeFunction),
                (m1, m2) -> {
                    for (Map.Entry<K, V> e : m2.entrySet())
                        merge(e.getKey(), e.getValue(), m1, mergeFunction);
                    return m1;
                });
    }

    /**
     * A null current value, whether the key is absent or mapped to null, takes the new value
     * without calling mergeFunction; only a non-null old value is combined. With old 3, new 5 and
     * Integer::sum, 8 is stored.
     */
    private static <K, V, M extends Map<K, V>> void merge(K key, V value, M map, BinaryOperator<V> mergeFunction) {
        V oldValue;
        if ((oldValue = map.get(key)) == null)
            map.put(key, value);
        else
            map.put(key, mergeFunction.apply(oldValue, value));
    }

    public static <E, K, V, M extends Map<K, V>> Collector<E, ?, M> collector(Function<? super E, ? extends K> keyMapper,
                                                                              Function<? super E, ? extends V> valueMapper,
                                                                              Supplier<M> mapSupplier) {
        // Keeps the newer value unless it is null, so a later null never erases an earlier value.
        return collector(keyMapper, valueMapper, (oldOne, newOne) -> newOne == null ? oldOne : newOne, mapSupplier);
    }

    public static <E, K, V> Collector<E, ?, Map<K, V>> collector(Function<? super E, ? extends K> keyMapper,
                                                                 Function<? super E, ? extends V> valueMapper,
                                                                 int initCap,
                                                                 int more,
                                                                 boolean order) {
        // The lambda creates a new sized map on each call, which meets the fresh-map rule for the
        // supplier.
        return ToMap.collector(keyMapper, valueMapper, () -> ToMap.get(initCap, more, order).build());
    }

    public static <E, K, V> Collector<E, ?, Map<K, V>> collector(Function<? super E, ? extends K> keyMapper,
                                                                 Function<? super E, ? extends V> valueMapper,
                                                                 int initCap,
                                                                 int more) {
        return ToMap.collector(keyMapper, valueMapper, initCap, more, false);
    }

    public static <E, K, V> Collector<E, ?, Map<K, V>> collector(Function<? super E, ? extends K> keyMapper,
                                                                 Function<? super E, ? extends V> valueMapper,
                                                                 int initCap) {
        return ToMap.collector(keyMapper, valueMapper, initCap, 0, false);
    }

    public static <E, K, V> Map<K, V> explicitCollect(Stream<E> stream,
                                                      Function<? super E, ? extends K> keyMapper,
                                                      Function<? super E, ? extends V> valueMapper,
                                                      int initCap,
                                                      int more,
                                                      boolean order) {
        Map<K, V> map = stream.collect(collector(keyMapper, valueMapper, initCap, more, order));
        // An empty result is swapped for Collections.emptyMap(), which is immutable; a non-empty
        // result is the mutable collected map.
        return map.isEmpty() ? Collections.emptyMap() : map;
    }

    public static <E, K, V> Map<K, V> explicitCollect(Stream<E> stream,
                                                      Function<? super E, ? extends K> keyMapper,
                                                      Function<? super E, ? extends V> valueMapper,
                                                      int initCap) {
        return explicitCollect(stream, keyMapper, valueMapper, initCap, 0, false);
    }

    public static <E, K, V> Collector<E, ?, Map<K, V>> collector(Function<? super E, ? extends K> keyMapper,
                                                                 Function<? super E, ? extends V> valueMapper,
                                                                 boolean order) {
        // Default-capacity maps; order picks LinkedHashMap, which keeps the order in which each
        // key was first inserted.
        return collector(keyMapper, valueMapper, order ? LinkedHashMap::new : HashMap::new);
    }

    public static <E, K, V> Collector<E, ?, Map<K, V>> collector(Function<? super E, ? extends K> keyMapper,
                                                                 Function<? super E, ? extends V> valueMapper) {
        return collector(keyMapper, valueMapper, false);
    }

    /**
     * Collects at default capacity, then rebuilds the map only when the requested headroom of
     * `more` extra entries is judged not to fit.
     */
    public static <E, K, V> Map<K, V> collect(Stream<E> stream,
                                              Function<? super E, ? extends K> keyMapper,
                                              Function<? super E, ? extends V> valueMapper,
                                              boolean order,
                                              int more) {
        // A negative more counts as no headroom.
        final int m = Math.max(more, 0);
        Map<K, V> map = stream.collect(collector(keyMapper, valueMapper, order));
        // @formatter:off
        if (map.isEmpty()) return m == 0 ? Collections.emptyMap() : ToMap.<K, V>get(m, 0, order).build();
        if (m == 0) return map;
        // a is the capacity for the current entries; b is the power-of-two bound for size + m,
        // halved once. Size 10 with more 5 gives a = 14 and b = ceil(8 / .75) = 11, so the map is
        // kept. Size 10 with more 100 gives a = 14 and b = ceil(64 / .75) = 86, so a copy is made.
        int a = ToMap.reduce(map.size(), 0), b = ToMap.reduce(m + map.size(), 1);
        if (a >= b) return map;
        // The copy is sized for size + m without halving: 110 gives ceil(146.67) = 147, at load
        // factor 1.
        int cap = ToMap.reduce(m + map.size(), 0);
        Map<K, V> result = order ? new LinkedHashMap<>(cap, 1) : new HashMap<>(cap, 1);
        result.putAll(map);
        return result;
        // @formatter:on
    }

    public static <E, K, V> Map<K, V> collect(Stream<E> stream,
                                              Function<? super E, ? extends K> keyMapper,
                                              Function<? super E, ? extends V> valueMapper,
                                              boolean order) {
        return collect(stream, keyMapper, valueMapper, order, 0);
    }

    public static <E, K, V> Map<K, V> collect(Stream<E> stream,
                                              Function<? super E, ? extends K> keyMapper,
                                              Function<? super E, ? extends V> valueMapper,
                                              int more) {
        return collect(stream, keyMapper, valueMapper, false, more);
    }

    public static <E, K, V> Map<K, V> collect(Stream<E> stream,
                                              Function<? super E, ? extends K> keyMapper,
                                              Function<? super E, ? extends V> valueMapper) {
        return collect(stream, keyMapper, valueMapper, false, 0);
    }

    /**
     * Nests one groupingBy per classifier, with the first classifier outermost, so two classifiers
     * give Map<k1, Map<k2, E>>. The innermost reducing starts from null and keeps the last element
     * in list order for each full key path. At least one classifier is required, since
     * classifiers[classifiers.length - 1] is read first, and groupingBy throws
     * NullPointerException when a classifier returns null.
     */
    @SafeVarargs
    public static <E, M extends Map<?, ?>> M unique(List<E> list, Function<E, ?>... classifiers) {
        // A null or empty list returns the immutable empty map.
        if (list == null || list.isEmpty()) return (M) Collections.emptyMap();
        Collector<E, ?, ? extends Map<?, ?>> collector =
                Collectors.groupingBy(classifiers[classifiers.length - 1], Collectors.reducing(null, (a, b) -> b));
        // Wraps outward from the second-to-last classifier down to the first.
        for (int i = classifiers.length - 2; i >= 0; i--)
            collector = Collectors.groupingBy(classifiers[i], collector);
        return (M) list.stream().collect(collector);
    }

    @SafeVarargs
    public static <E, M extends Map<?, ?>> M uniqueMapper(List<E> list, Function<E, ?> lastFunc,
                                                          Function<E, ?>... classifiers) {
        if (list == null || list.isEmpty()) return (M) Collections.emptyMap();
        Collector<E, ?, ? extends Map<?, ?>> collector = Collectors.groupingBy(classifiers[classifiers.length - 1],
                Collectors.mapping(lastFunc, Collectors.reducing(null, (a, b) -> b)));
        for (int i = classifiers.length - 2; i >= 0; i--)
            collector = Collectors.groupingBy(classifiers[i], collector);
        return (M) list.stream().collect(collector);
    }

    /**
     * Drives consumer once with a sink. For each accepted element, its Counter supplies the group
     * key (t) and that key's limit (n). Once a key's queue holds n elements, a newcomer replaces
     * the queue head only when comparator ranks it strictly above the head, so ties keep the
     * earlier element. If a later element of the same key carries a smaller n, the while loop
     * first trims the queue down to it.
     */
    public static <E, K> Map<K, List<E>> topN(Consumer<Consumer<E>> consumer,
                                              Function<E, Counter<K>> groupKey,
                                              Predicate<E> predicate,
                                              BiFunction<E, E, Integer> comparator,
                                              boolean concurrent) {
        if (concurrent) {
            Map<K, ConcurrentRBBSTPQueue<E>> pq = new ConcurrentHashMap<>();
            consumer.accept(t -> {
                // Null elements are dropped; a null predicate accepts every element.
                if (t == null || (predicate != null
                        && !predicate.test(t))) return;
                Counter<K> counter = groupKey.apply(t);
                final ConcurrentRBBSTPQueue<E> queue = pq.computeIfAbsent(counter.t,
                        k -> ConcurrentMinPQueue.of(comparator::apply));
                // The queue's lock makes the size check, peek, poll and offer one step, so another
                // thread can't take the head between them.
                synchronized (queue) {
                    while (queue.size() > counter.n) queue.poll();
                    if (queue.size() == counter.n) {
                        if (comparator.apply(t, queue.peek()) > 0) {
                            queue.poll();
                            queue.offer(t);
                        }
                    } else queue.offer(t);
                }
            });
            // Each key maps to its queue's reverse() list. pq.size() presizes the result, and a
            // run that accepts no element returns the immutable empty map.
            return explicitCollect(pq.keySet().stream(),
                    Function.identity(),
                    k -> pq.get(k).reverse(), pq.size());
        } else {
            // Uses a plain HashMap and unlocked queues, so the sink must not be called from more
            // than one thread at a time.
            Map<K, RBBSTPQueue<E>> pq = new HashMap<>();
            consumer.accept(t -> {
                if (t == null
                        || (predicate != null && !predicate.test(t))) return;
                Counter<K> counter = groupKey.apply(t);
                final var queue = pq.computeIfAbsent(counter.t,
                        k -> MinPQueue.of(comparator::apply));
                while (queue.size() > counter.n) queue.poll();
                if (queue.size() == counter.n) {
                    if (comparator.apply(t, queue.peek()) > 0) {
                        queue.poll();
                        queue.offer(t);
                    }
                } else queue.offer(t);
            });
            return explicitCollect(pq.keySet().stream(), Function.identity(), k -> pq.get(k).reverse(), pq.size());
        }
    }

    public static <E, K> Map<K, List<E>> topN(Consumer<Consumer<E>> consumer, Function<E, Counter<K>> groupKey,
                                              Predicate<E> predicate,
                                              BiFunction<E, E, Integer> comparator) {
        return topN(consumer, groupKey, predicate, comparator, false);
    }

    public static <E, K> Map<K, List<E>> topN(Supplier<E> supplier, Function<E, Counter<K>> groupKey,
                                              Predicate<E> predicate,
                                              BiFunction<E, E, Integer> comparator,
                                              boolean concurrent) {
        // Help.runnable adapts the supplier into the consumer-driven source that the main overload
        // expects.
        return topN(Help.runnable(supplier), groupKey, predicate, comparator, concurrent);
    }

    public static <E, K> Map<K, List<E>> topN(Supplier<E> supplier, Function<E, Counter<K>> groupKey,
                                              Predicate<E> predicate,
                                              BiFunction<E, E, Integer> comparator) {
        return topN(supplier, groupKey, predicate, comparator, false);
    }

    public static <E, K> Map<K, List<E>> topN(Collection<E> collection, Function<E, Counter<K>> groupKey,
                                              Predicate<E> predicate,
                                              BiFunction<E, E, Integer> comparator) {
        // Collection sources always take the non-concurrent path.
        return topN(Help.runnable(collection), groupKey, predicate, comparator, false);
    }

    /**
     * Works like topN with a fixed limit of 1: each key keeps one element, replaced only when
     * comparator ranks a newcomer strictly above it. The result takes that element with poll().
     */
    public static <E, K> Map<K, E> topOne(Consumer<Consumer<E>> consumer,
                                          Function<E, K> groupKey,
                                          Predicate<E> predicate,
                                          BiFunction<E, E, Integer> comparator,
                                          boolean concurrent) {
        if (concurrent) {
            Map<K, ConcurrentRBBSTPQueue<E>> pq = new ConcurrentHashMap<>();
            consumer.accept(t -> {
                if (t == null
                        || (predicate != null && !predicate.test(t))) return;
                K key = groupKey.apply(t);
                final ConcurrentRBBSTPQueue<E> queue = pq.computeIfAbsent(key,
                        k -> ConcurrentMinPQueue.of(comparator::apply));
                synchronized (queue) {
                    while (queue.size() > 1) queue.poll();
                    if (queue.size() == 1) {
                        if (comparator.apply(t, queue.peek()) > 0) {
                            queue.poll();
                            queue.offer(t);
                        }
                    } else queue.offer(t);
                }
            });
            // Groups are only created when an element is accepted, so every queue polled here
            // holds exactly one element.
            return explicitCollect(pq.keySet().stream(), Function.identity(), k -> pq.get(k).poll(),
                    pq.size());
        } else {
            Map<K, RBBSTPQueue<E>> pq = new HashMap<>();
            consumer.accept(t -> {
                if (t == null
                        || (predicate != null && !predicate.test(t))) return;
                K key = groupKey.apply(t);
                final var queue = pq.computeIfAbsent(key, k -> MinPQueue.of(comparator::apply));
                while (queue.size() > 1) queue.poll();
                if (queue.size() == 1) {
                    if (comparator.apply(t, queue.peek()) > 0) {
                        queue.poll();
                        queue.offer(t);
                    }
                } else queue.offer(t);
            });
            return explicitCollect(pq.keySet().stream(), Function.identity(), k -> pq.get(k).poll(), pq.size());
        }
    }

    public static <E, K> Map<K, E> topOne(Consumer<Consumer<E>> consumer,
                                          Function<E, K> groupKey,
                                          Predicate<E> predicate,
                                          BiFunction<E, E, Integer> comparator) {
        return topOne(consumer, groupKey, predicate, comparator, false);
    }

    public static <E, K> Map<K, E> topOne(Supplier<E> supplier,
                                          Function<E, K> groupKey,
                                          Predicate<E> predicate,
                                          BiFunction<E, E, Integer> comparator, boolean concurrent) {
        return topOne(Help.runnable(supplier), groupKey, predicate, comparator, concurrent);
    }

    public static <E, K> Map<K, E> topOne(Supplier<E> supplier, Function<E, K> groupKey, Predicate<E> predicate,
                                          BiFunction<E, E, Integer> comparator) {
        return topOne(supplier, groupKey, predicate, comparator, false);
    }

    public static <E, K> Map<K, E> topOne(Collection<E> collection, Function<E, K> groupKey, Predicate<E> predicate,
                                          BiFunction<E, E, Integer> comparator) {
        return topOne(Help.runnable(collection), groupKey, predicate, comparator, false);
    }

    /**
     * Folds every accepted element of a key into one running value with merger, then finishes each
     * key. A key whose counter still has n == 1 keeps its stored element, and mapper is not
     * called. Otherwise mapper receives the whole counter and its result becomes the value; for
     * example, summing in merger and dividing by n in mapper gives a per-key average.
     */
    public static <E, K> Map<K, E> merge(Consumer<Consumer<E>> consumer,
                                         Function<E, K> groupKey,
                                         Predicate<E> predicate,
                                         BiFunction<E, E, E> merger,
                                         Function<Counter<E>, E> mapper,
                                         boolean concurrent) {
        if (concurrent) {
            Map<K, Counter<E>> map = new ConcurrentHashMap<>();
            consumer.accept(t -> {
                if (t == null
                        || (predicate != null && !predicate.test(t))) return;
                K key = groupKey.apply(t);
                // A new key stores t alone; only a later element of that key is merged in and
                // counted.
                Counter<E> counter = map.putIfAbsent(key, Counter.of(t));
                // The counter's lock keeps another thread's merge from landing between reading
                // counter.t and storing the merged value.
                if (counter != null) synchronized (counter) {
                    counter.concurrentIncrement(merger.apply(counter.t, t));
                }
            });
            return explicitCollect(map.keySet().stream(), Function.identity(), key -> {
                final Counter<E> counter = map.get(key);
                // A single-element key skips mapper, so mapper only ever sees counters that took
                // part in at least one merge.
                return counter.n == 1 ? counter.t : mapper.apply(counter);
            }, map.size());
        } else {
            // Unsynchronized path: the map and counters are updated without locks, so the source
            // must feed the sink from one thread.
            Map<K, Counter<E>> map = new HashMap<>();
            consumer.accept(t -> {
                if (t == null
                        || (predicate != null && !predicate.test(t))) return;
                K key = groupKey.apply(t);
                Counter<E> counter = map.putIfAbsent(key, Counter.of(t));
                // merger receives the running value first and the newcomer second; its result is
                // passed to increment.
                if (counter != null) counter.increment(merger.apply(counter.t, t));
            });
            return explicitCollect(map.keySet().stream(), Function.identity(), key -> {
                final Counter<E> counter = map.get(key);
                return counter.n == 1 ? counter.t : mapper.apply(counter);
            }, map.size());
        }
    }

    public static <E, K> Map<K, E> merge(Consumer<Consumer<E>> consumer,
                                         Function<E, K> groupKey,
                                         Predicate<E> predicate,
                                         BiFunction<E, E, E> merger,
                                         Function<Counter<E>, E> mapper) {
        return merge(consumer, groupKey, predicate, merger, mapper, false);
    }

    public static <E, K> Map<K, E> merge(Supplier<E> supplier,
                                         Function<E, K> groupKey,
                                         Predicate<E> predicate,
                                         BiFunction<E, E, E> merger,
                                         Function<Counter<E>, E> mapper,
                                         boolean concurrent) {
        // Help.runnable adapts the supplier into the consumer-driven source used by the main
        // overload.
        return merge(Help.runnable(supplier), groupKey, predicate, merger, mapper, concurrent);
    }

    public static <E, K> Map<K, E> merge(Supplier<E> supplier, Function<E, K> groupKey, Predicate<E> predicate,
                                         BiFunction<E, E, E> merger, Function<Counter<E>, E> mapper) {
        return merge(supplier, groupKey, predicate, merger, mapper, false);
    }

    public static <E, K> Map<K, E> merge(Collection<E> collection, Function<E, K> groupKey, Predicate<E> predicate,
                                         BiFunction<E, E, E> merger, Function<Counter<E>, E> mapper) {
        // Collection sources always take the non-concurrent path.
        return merge(Help.runnable(collection), groupKey, predicate, merger, mapper, false);
    }
}
