/*
 * Pairs a fixed index with an enabled flag that starts true.
 */
package app.dialog;

public final class IndexedFlag {
public boolean enabled = true;
public final int index;

public IndexedFlag(int i) {
    this.index = i;
}
}
