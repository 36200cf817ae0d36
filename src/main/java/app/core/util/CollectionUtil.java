/*
 * findIndex, find and count feed each element to a Condition through test(), which stores the
 * element and its index in the object before calling condition(). forEach fills an Action's fields
 * the same way before calling run(). One closure object is reused across the whole loop, so after
 * a call its fields hold the last element visited.
 */
package app.core.util;

import java.util.List;

/**
 * List helpers that take a closure object, which reads the current element (and its index) from
 * its item (and index) fields.
 */
public final class CollectionUtil {
    private CollectionUtil() {
    }

    /**
     * condition() tells whether item matches.
     */
    public static abstract class Condition<T> {
        protected T item;
        protected int index;

        public T getItem() {
            return item;
        }

        protected abstract boolean condition();

        final boolean test(T item, int index) {
            this.item = item;
            this.index = index;
            return condition();
        }
    }

    /**
     * run() is called for each item in turn.
     */
    public static abstract class Action<T> {
        protected T item;
        protected int index;

        public T current() {
            return item;
        }

        public abstract void run();
    }

    /**
     * The index of the first element that matches, or -1.
     */
    public static <T> int findIndex(List<T> list, Condition<T> condition) {
        // The size is read once, so the closure must not add or remove elements of the list while
        // the loop runs.
        int n = list.size();
        for (int i = 0; i < n; i++) {
            if (condition.test(list.get(i), i)) return i;
        }
        return -1;
    }

    /**
     * The first element that matches, or null.
     */
    public static <T> T find(List<T> list, Condition<T> condition) {
        int i = findIndex(list, condition);
        // A null result means either that nothing matched or that the matching element is itself
        // null.
        return i == -1 ? null : list.get(i);
    }

    public static <T> int count(List<T> list, Condition<T> condition) {
        int count = 0;
        int n = list.size();
        for (int i = 0; i < n; i++) {
            // Unlike findIndex, this never stops early, so condition() runs once for every
            // element.
            if (condition.test(list.get(i), i)) count++;
        }
        return count;
    }

    public static <T> void forEach(List<T> list, Action<T> action) {
        int n = list.size();
        for (int i = 0; i < n; i++) {
            action.item = list.get(i);
            action.index = i;
            action.run();
        }
    }
}
