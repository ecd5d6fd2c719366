/*
 * Builds five sales and prints four ToMap results for them: a two-key map from chained put calls,
 * a stream collected by item, the two largest sales per shop, and one merged total sale per shop.
 */
package example;

import java.util.List;
import java.util.Map;

import shz.core.ToMap;
import shz.core.model.Counter;

/**
 * Makes a few records and prints what some of ToMap's calls give for them.
 */
public class Example {
    record Sale(String shop, String item, int amount) {
    }

    public static void main(String[] args) {
        List<Sale> sales = List.of(new Sale("north", "tea", 30), new Sale("north", "cake", 12),
                new Sale("south", "tea", 25), new Sale("north", "milk", 18), new Sale("south", "cake", 40));

        Map<String, Integer> built = ToMap.<String, Integer>get(2, 0, true).put("north", 1).put("south", 2).build();
        System.out.println("builder: " + built);

        Map<String, Integer> byItem = sales.stream().collect(ToMap.collector(Sale::item, Sale::amount));
        System.out.println("collector, last amount per item: " + byItem);

        Map<String, List<Sale>> top = ToMap.topN(sales, s -> Counter.of(s.shop(), 2), null,
                (a, b) -> Integer.compare(a.amount(), b.amount()));
        System.out.println("topN, two largest per shop: " + top);

        // The merge sums amounts into a new Sale with item "all", and c.t reads the merged value,
        // so north gives 30 + 12 + 18 = 60 and south gives 25 + 40 = 65.
        Map<String, Sale> total = ToMap.merge(sales, Sale::shop, null,
                (a, b) -> new Sale(a.shop(), "all", a.amount() + b.amount()), c -> c.t);
        System.out.println("merge, total per shop: " + total);
    }
}
