/*
 * Holds one line of text in memory through TaskRegistry and stores it as a single "<l>"-separated
 * string in the books table. The three-argument constructor registers the record and starts a
 * background insert, which later puts the new row id in rowId.
 */
package app.download2;

import java.util.ArrayList;

public final class LineRecord implements Comparable {

    public volatile int lineNumber = 0;
    public volatile String text = "";
    public volatile String source = "";
    public volatile long rowId = -1;
    public volatile int priority = 0;

    public LineRecord() {
    }

    /**
     * Needs at least four parts; a text or source containing "<l>" shifts the later fields.
     */
    public final synchronized void parseLine(String line) {
        String[] split = line.split("<l>");
        this.lineNumber = Integer.parseInt(split[0]);
        this.text = split[1];
        this.source = split[2];
        this.priority = Integer.parseInt(split[3]);
    }

    /**
     * The fourth slot holds the registry index rather than the priority field, so parseLine reads
     * that index back as priority. Example: lineNumber 5, text "a" and source "b" at index 2 give
     * "5<l>a<l>b<l>2<l>", and split drops the trailing empty piece.
     */
    public final synchronized String toLine() {
        return this.lineNumber + "<l>" + this.text + "<l>" + this.source + "<l>" + TaskRegistry.indexOf(this) + "<l>";
    }

    @Override
    public final int compareTo(Object obj) {
        int own = this.priority;
        int other = ((LineRecord) obj).priority;
        if (own <= other) {
            if (this.priority < other) {
                return -1;
            }
            return 0;
        }
        return 1;
    }

    public LineRecord(int lineNumber, String text, String source) {
        this.lineNumber = lineNumber;
        synchronized (this) {
            this.text = text;
            this.source = source;
        }
        TaskRegistry.add(this);
        ArrayList arrayList = new ArrayList();
        arrayList.add(this);
        new DatabaseWriteThread(arrayList, 0).start();
    }
}
