/** Orders two objects for BuffEffect.sort: negative, zero or positive. */
public interface SortComparator {
    /**
     * Swapped arguments must give the opposite sign, or the sorted order is not settled.
     */
    int compare(Object a, Object b);
}
