/*
 * Checks what ToMap's builders, collectors and grouping calls return, using small fixed items and
 * large parallel feeds. A1 to A4 are in group a with scores 5, 9, 5 and 1, and B1 is alone in
 * group b; BY_SCORE orders items by score. The sources fed to topN, topOne and merge are lists, a
 * forEach consumer that passes a null, a supplier that returns null once drained, and a parallel
 * counter.
 */
package shz.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import shz.core.model.Counter;

class ToMapTest {
    record Item(String group, String name, int score) {
    }

    static final Item A1 = new Item("a", "x", 5), A2 = new Item("a", "y", 9), A3 = new Item("a", "z", 5),
            A4 = new Item("a", "w", 1), B1 = new Item("b", "x", 3);
    static final List<Item> ITEMS = List.of(A1, A2, A3, A4, B1);
    static final BiFunction<Item, Item, Integer> BY_SCORE = (x, y) -> Integer.compare(x.score(), y.score());
    // Threads take rising numbers from one count, so each keeps meeting a greater element than the kept ones.
    static final Consumer<Consumer<Integer>> PARALLEL = c -> {
        AtomicInteger next = new AtomicInteger();
        // Each of the million calls takes a distinct number from 0 to 999_999, whichever thread
        // runs it, so the greatest value fed is 999_999.
        IntStream.range(0, 1_000_000).parallel().forEach(i -> c.accept(next.getAndIncrement()));
    };

    @Test
    void builderKeepsInsertionOrderWhenAsked() {
        // The test expects true as the third argument to give a LinkedHashMap whose keys stay in
        // put order, including keys added through put(Map).
        Map<String, Integer> map = ToMap.<String, Integer>get(2, 0, true).put("b", 1).put("a", 2)
                .put(Map.of("c", 3)).build();
        assertInstanceOf(LinkedHashMap.class, map);
        assertEquals(List.of("b", "a", "c"), List.copyOf(map.keySet()));
        Map<String, Integer> plain = ToMap.<String, Integer>get().put("k", 1).build();
        assertEquals(HashMap.class, plain.getClass());
        assertEquals(Map.of("k", 1), plain);
    }

    @Test
    void collectorKeepsLaterValueUnlessNull() {
        // For key a, the later null is expected to leave the earlier 1; for b, the later 3
        // replaces 2.
        Map<String, String> map = Stream.of(new String[]{"a", "1"}, new String[]{"a", null},
                new String[]{"b", "2"}, new String[]{"b", "3"}).collect(ToMap.collector(e -> e[0], e -> e[1]));
        assertEquals(Map.of("a", "1", "b", "3"), map);
        // Keys are i mod 3 and values are summed into a TreeMap: 0+3+6 = 9, 1+4+7 = 12, 2+5+8 =
        // 15.
        Map<Integer, Integer> sums = IntStream.range(0, 9).boxed()
                .collect(ToMap.collector(i -> i % 3, i -> i, Integer::sum, TreeMap::new));
        assertEquals(new TreeMap<>(Map.of(0, 9, 1, 12, 2, 15)), sums);
        Map<String, Integer> ordered = Stream.of("c", "a", "b").collect(ToMap.collector(s -> s, String::length, 3, 1, true));
        assertEquals(List.of("c", "a", "b"), List.copyOf(ordered.keySet()));
    }

    @Test
    void parallelCollectorLetsTheLaterPartWin() {
        // The expected values 9999, 9997 and 9998 are the greatest i for each key, so the later
        // part of the stream wins after the parallel merge.
        Map<Integer, Integer> map = IntStream.range(0, 10_000).boxed().parallel()
                .collect(ToMap.collector(i -> i % 3, i -> i));
        assertEquals(Map.of(0, 9999, 1, 9997, 2, 9998), map);
    }

    @Test
    void explicitCollectAndCollect() {
        // Name x appears twice, A1 with 5 and then B1 with 3, and the expected 3 shows that the
        // later value is kept.
        assertEquals(Map.of("x", 3, "y", 9, "z", 5, "w", 1),
                ToMap.explicitCollect(ITEMS.stream(), Item::name, Item::score, 4));
        assertTrue(ToMap.explicitCollect(Stream.<Item>empty(), Item::name, Item::score, 4).isEmpty());
        // The expected values are the last scores met: A4's 1 for group a and B1's 3 for group b.
        assertEquals(Map.of("a", 1, "b", 3), ToMap.collect(ITEMS.stream(), Item::group, Item::score, 20));
        Map<String, Integer> empty = ToMap.collect(Stream.<Item>empty(), Item::name, Item::score, 3);
        // Putting into the empty result must work, so an empty source is expected to give a
        // changeable map.
        empty.put("k", 1);
        assertEquals(Map.of("k", 1), empty);
    }

    @Test
    void uniqueNestsOneLevelPerClassifier() {
        // The extra a/x item with score 7 has the same key path as A1 and is expected to replace
        // it.
        List<Item> list = List.of(A1, A2, B1, new Item("a", "x", 7));
        Map<String, Map<String, Item>> map = ToMap.unique(list, Item::group, Item::name);
        assertEquals(Map.of("a", Map.of("x", list.get(3), "y", A2), "b", Map.of("x", B1)), map);
        Map<String, Map<String, Integer>> scores = ToMap.uniqueMapper(list, Item::score, Item::group, Item::name);
        assertEquals(Map.of("a", Map.of("x", 7, "y", 9), "b", Map.of("x", 3)), scores);
        assertTrue(ToMap.<Item, Map<?, ?>>unique(null, Item::group).isEmpty());
        assertTrue(ToMap.<Item, Map<?, ?>>uniqueMapper(List.of(), Item::score, Item::group).isEmpty());
    }

    static Consumer<Consumer<Item>> withNull() {
        // A null sits between A1 and A2, and the expected topN results hold no entry for it.
        return action -> Arrays.asList(A1, null, A2, A3, A4, B1).forEach(action);
    }

    static Supplier<Item> supplier() {
        Iterator<Item> it = ITEMS.iterator();
        // The supplier returns null once the list is used up, which Help.runnable treats as the
        // end of input.
        return () -> it.hasNext() ? it.next() : null;
    }

    @Test
    void topNKeepsTheGreatestPerGroupFromEverySource() {
        // Group a keeps scores 9 and then 5; of the two items tied at 5, A1 arrives before A3 and
        // is the one kept.
        Map<String, List<Item>> expected = Map.of("a", List.of(A2, A1), "b", List.of(B1));
        for (boolean concurrent : new boolean[]{false, true})
            assertEquals(expected, ToMap.topN(withNull(), i -> Counter.of(i.group(), 2), null, BY_SCORE,
                    concurrent));
        assertEquals(expected, ToMap.topN(supplier(), i -> Counter.of(i.group(), 2), null, BY_SCORE));
        // The predicate drops A2, so the tie at 5 keeps both, first seen first.
        assertEquals(Map.of("a", List.of(A1, A3)), ToMap.topN(ITEMS, i -> Counter.of(i.group(), 2),
                i -> i.score() > 3 && i.score() < 9, BY_SCORE));
        // Several threads feeding one group still keep exactly its greatest.
        assertEquals(Map.of("a", List.of(999_999)), ToMap.topN(PARALLEL, i -> Counter.of("a", 1),
                null, Integer::compare, true));
    }

    @Test
    void topOneKeepsTheFirstOnATie() {
        // A1 and A3 tie at 5 in group a, and the expected A1 is the first of the two met.
        List<Item> list = List.of(A1, A4, A3, B1);
        for (boolean concurrent : new boolean[]{false, true})
            assertEquals(Map.of("a", A1, "b", B1), ToMap.topOne(list::forEach, Item::group, null, BY_SCORE,
                    concurrent));
        // The filter keeps only scores above 3, so B1 with score 3 is dropped, group b is absent,
        // and A2 with 9 wins group a.
        assertEquals(Map.of("a", A2), ToMap.topOne(supplier(), Item::group, i -> i.score() > 3, BY_SCORE));
        assertEquals(Map.of("a", 999_999), ToMap.topOne(PARALLEL, i -> "a", null, Integer::compare, true));
    }

    @Test
    void mergeLeavesALoneElementAndMergesTheRestOnce() {
        List<Integer> list = List.of(4, 2, 8, 6);
        for (boolean concurrent : new boolean[]{false, true}) {
            // The lone 4 under a comes back unchanged, while b merges 2, 8 and 6 into 16.
            assertEquals(Map.of("a", 4, "b", 16), ToMap.merge(list::forEach, i -> i == 4 ? "a" : "b", null,
                    Integer::sum, c -> c.t, concurrent));
            // Dividing by c.n gives a mean: 16 / 3 = 5 in integer division for b, and a's lone 4
            // divided by its count of 1 stays 4.
            assertEquals(Map.of("a", 4, "b", 5), ToMap.merge(list::forEach, i -> i == 4 ? "a" : "b", null,
                    Integer::sum, c -> c.t / c.n, concurrent));
        }
        // The parallel sum of 0 to 199_999 must be 199_999 × 200_000 / 2 = 19_999_900_000, which
        // needs long rather than int.
        assertEquals(Map.of("a", 199_999L * 200_000 / 2), ToMap.merge(c -> LongStream.range(0, 200_000).boxed()
                .parallel().forEach(c), i -> "a", null, Long::sum, x -> x.t, true));
        assertEquals(Map.of("b", 16), ToMap.merge(list, i -> i == 4 ? "a" : "b", i -> i != 4, Integer::sum, c -> c.t));
    }

    @Test
    void reduceGivesTheCommentedCapacities() {
        assertEquals(134, ToMap.reduce(100, 0));
        assertEquals(43, ToMap.reduce(100, 2));
        assertEquals(2, ToMap.reduce(1, 5));
        // Inputs 64 and 65 with 1 give 43 and 86, so the result doubles once the first argument
        // passes 64.
        assertEquals(43, ToMap.reduce(64, 1));
        assertEquals(86, ToMap.reduce(65, 1));
        assertEquals(2, ToMap.reduce(100, 40));
        // Above 2^30 the power of two is capped, so it cannot overflow to a negative capacity.
        assertEquals(ToMap.reduce(1 << 30, 1), ToMap.reduce(Integer.MAX_VALUE, 1));
        assertTrue(ToMap.reduce(Integer.MAX_VALUE, 1) > 0);
    }
}
