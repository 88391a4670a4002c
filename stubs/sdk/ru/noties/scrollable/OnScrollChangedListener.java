// Replacement for ru.noties.scrollable (not served): reports ScrollableLayout's scroll, 0..maxY.
package ru.noties.scrollable;

public interface OnScrollChangedListener {
    void onScrollChanged(int y, int oldY, int maxY);
}
