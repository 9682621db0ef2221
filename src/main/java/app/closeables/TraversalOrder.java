/*
 * Two traversal directions, with a cached list of both constants in declaration order.
 */
package app.closeables;

public enum TraversalOrder {
    TOP_DOWN,
    BOTTOM_UP;
    /**
     * 全部成员，按声明顺序排列。
     */
    private static final kotlin.enums.EnumEntries<TraversalOrder> lookup = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
