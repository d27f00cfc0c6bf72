/*
 * Holds LineRecord entries in one static list, newest first, guarded by a lock on the list itself.
 * Lookups and filterByKind read a snapshot copy, while moveUp and moveDown reorder records
 * physically inside items, limited to one lineNumber kind, calling indexOf and filterByKind while
 * holding the lock. removeItems drops records and hands them to a DatabaseWriteThread with code 1.
 */
package app.download2;

import java.util.ArrayList;
import java.util.Collections;

public abstract class TaskRegistry {
    /**
     * Shared list whose positions are the record order, since moves change slots here rather than
     * a priority value.
     */
    public static final ArrayList items = new ArrayList();

    public static void add(LineRecord lineRecord) {
        synchronized (items) {
            // Inserted at index 0 so the newest record comes first; addAll instead appends at the
            // end.
            items.add(0, lineRecord);
        }
    }

    public static LineRecord get(int position) {
        synchronized (items) {
            // A position outside 0 to size-1 makes ArrayList throw IndexOutOfBoundsException.
            return (LineRecord) items.get(position);
        }
    }

    public static LineRecord find(int lineNumber, String text) {
        // Matches both lineNumber and text, the text ignoring case; the first match in list order
        // is returned.
        ArrayList list = snapshot();
        int size = list.size();

        for (int i = 0; i < size; ++i) {
            LineRecord record = (LineRecord) list.get(i);
            if (record != null
                    && lineNumber == record.lineNumber
                    && text.compareToIgnoreCase(record.text) == 0) {
                return record;
            }
        }

        return null;
    }

    public static int indexOf(LineRecord lineRecord) {
        synchronized (items) {
            return items.indexOf(lineRecord);
        }
    }

    public static void addAll(ArrayList list) {
        synchronized (items) {
            items.addAll(list);
        }
    }

    public static void clear() {
        synchronized (items) {
            items.clear();
        }
    }

    public static ArrayList snapshot() {
        synchronized (items) {
            // Shallow copy under the lock; the records themselves are shared with items.
            return (ArrayList) items.clone();
        }
    }

    public static ArrayList filterByKind(int lineNumber) {
        // Records of one lineNumber, in their order within items.
        ArrayList filtered = new ArrayList();
        ArrayList snapshot = snapshot();
        int size = snapshot.size();

        for (int i = 0; i < size; ++i) {
            LineRecord record = (LineRecord) snapshot.get(i);
            if (record != null && record.lineNumber == lineNumber) {
                filtered.add(record);
            }
        }

        return filtered;
    }

    public static void moveDown(int lineNumber, ArrayList list, boolean moveToBottom) {
        synchronized (items) {
            ArrayList visibleItems = new ArrayList();
            ArrayList selectedCopy = (ArrayList) list.clone();
            int selectedCount = selectedCopy.size();

            // Store each selected item's current position before sorting.
            for (int i = 0; i < selectedCount; ++i) {
                LineRecord record = (LineRecord) selectedCopy.get(i);
                // indexOf re-enters the lock already held here, which Java monitors allow.
                record.priority = indexOf(record);
            }

            Collections.sort(selectedCopy);
            if (!moveToBottom) {
                Collections.reverse(selectedCopy);
                int selectedCount2 = selectedCopy.size();

                for (int i = 0; i < selectedCount2; ++i) {
                    LineRecord record = (LineRecord) selectedCopy.get(i);
                    visibleItems.clear();
                    // The visible list is rebuilt on each pass because earlier swaps change it.
                    visibleItems.addAll(filterByKind(lineNumber));
                    int visibleIndex = visibleItems.indexOf(record);
                    // A record of another kind, or one already last of its kind, is not moved; a
                    // selected neighbour also blocks the swap.
                    if (visibleIndex != -1 && visibleIndex != visibleItems.size() - 1) {
                        LineRecord next = (LineRecord) visibleItems.get(visibleIndex + 1);
                        if (!selectedCopy.contains(next)) {
                            // Slots are looked up in the full list, since records of other kinds
                            // may sit between the two.
                            int recordIndex = items.indexOf(record);
                            int nextIndex = items.indexOf(next);
                            items.set(nextIndex, record);
                            items.set(recordIndex, next);
                        }
                    }
                }
            } else {
                visibleItems.clear();
                visibleItems.addAll(filterByKind(lineNumber));
                if (visibleItems.size() == 0) {
                    return;
                }

                LineRecord bottomAnchor = (LineRecord) visibleItems.get(visibleItems.size() - 1);
                // Example: items A, B, C, D all of this kind with sorted selection A, B: the
                // anchor index is 3; moving A gives B, C, D, A, then moving B gives C, D, A, B.
                int anchorIndex = items.indexOf(bottomAnchor);
                selectedCount = selectedCopy.size();

                for (int i = 0; i < selectedCount; ++i) {
                    LineRecord record = (LineRecord) selectedCopy.get(i);
                    // For a record that sat before the anchor, removal shifts the anchor left, so
                    // reinsertion at the saved index lands just after it.
                    items.remove(record);
                    items.add(anchorIndex, record);
                }
            }

        }
    }

    public static void moveUp(int lineNumber, ArrayList list, boolean moveToTop) {
        synchronized (items) {
            ArrayList filtered = new ArrayList();
            ArrayList selected = (ArrayList) list.clone();
            int selectedCount = selected.size();

            // Store each selected item's current position before sorting.
            for (int i = 0; i < selectedCount; ++i) {
                LineRecord record = (LineRecord) selected.get(i);
                record.priority = indexOf(record);
            }

            Collections.sort(selected);
            if (!moveToTop) {
                int selectedCount2 = selected.size();

                for (int itemIndex = 0; itemIndex < selectedCount2; ++itemIndex) {
                    LineRecord record = (LineRecord) selected.get(itemIndex);
                    filtered.clear();
                    filtered.addAll(filterByKind(lineNumber));
                    int visibleIndex = filtered.indexOf(record);
                    // The first record of its kind, or one of another kind, stays put; a selected
                    // neighbour blocks the swap.
                    if (visibleIndex != -1 && visibleIndex != 0) {
                        LineRecord prev = (LineRecord) filtered.get(visibleIndex - 1);
                        if (!selected.contains(prev)) {
                            int recordIndex = items.indexOf(record);
                            int prevIndex = items.indexOf(prev);
                            items.set(prevIndex, record);
                            items.set(recordIndex, prev);
                        }
                    }
                }
            } else {
                filtered.clear();
                filtered.addAll(filterByKind(lineNumber));
                if (filtered.size() == 0) {
                    return;
                }

                LineRecord topAnchor = (LineRecord) filtered.get(0);
                int topIndex;
                topIndex = items.indexOf(topAnchor);
                // Example: items A, B, C, D with sorted selection C, D: reversed to D, C,
                // inserting D at 0 gives D, A, B, C, then C gives C, D, A, B, keeping the sorted
                // order at the top.
                Collections.reverse(selected);
                selectedCount = selected.size();

                for (int itemIndex = 0; itemIndex < selectedCount; ++itemIndex) {
                    LineRecord record = (LineRecord) selected.get(itemIndex);
                    items.remove(record);
                    items.add(topIndex, record);
                }
            }

        }
    }

    public static void removeItems(ArrayList list) {
        // An empty list does nothing and starts no write.
        if (list.size() != 0) {
            // The clone is removed and given to the write thread, so clearing the caller's list
            // afterwards does not affect it; each removal takes the lock separately, so other
            // threads can act between removals.
            ArrayList itemdelete = (ArrayList) list.clone();
            int listLength = itemdelete.size();

            for (int i = 0; i < listLength; ++i) {
                LineRecord lineRecord = (LineRecord) itemdelete.get(i);
                synchronized (items) {
                    items.remove(lineRecord);
                }
            }

            (new DatabaseWriteThread(itemdelete, 1)).start();
            list.clear();
        }
    }
}
