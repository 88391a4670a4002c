// Replacement for ru.noties.scrollable (not served): tells ScrollableLayout whether the content can still scroll.
package ru.noties.scrollable;

public interface CanScrollVerticallyDelegate {
    boolean canScrollVertically(int direction);
}
