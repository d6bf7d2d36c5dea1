/*
 * Declares one callback, onHistoryChanged, which takes no arguments and returns nothing.
 */
package torvito.listener;

public interface OnHistoryListener {
    void onHistoryChanged();
}
