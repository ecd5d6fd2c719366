package shz.core;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class Help {
    private Help() {
    }

    /**
     * Feeds the action with supplier.get() until it returns null, so null marks the end of input.
     */
    public static <E> Consumer<Consumer<E>> runnable(Supplier<E> supplier) {
        return action -> {
            E e;
            while ((e = supplier.get()) != null) action.accept(e);
        };
    }

    public static <E> Consumer<Consumer<E>> runnable(Collection<E> collection) {
        return collection::forEach;
    }
}
