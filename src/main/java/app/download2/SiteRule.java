/*
 * Holds one per-host download rule or one stored credential entry. Every field is volatile, while
 * parse and serialize are synchronized so that a whole record is read or written under one lock.
 * The text form joins the fields with "<l>". Instances sort by their order field.
 */
package app.download2;

public final class SiteRule implements Comparable {
    public volatile int chunkCount = 0;
    public volatile long id = -1L;
    public volatile String label = "";
    public volatile int order = 0;
    public volatile String savePath = "";
    public volatile String source = "";
    public volatile int speedLimit = 0;
    public volatile String user = "";
    public volatile int maxLoads = 0;
    public volatile String hostPattern = "";
    /**
     * SiteRules treats kind 0 as a host rule matched by findByHost, and kind 1 as a credential
     * entry matched by findByName and saveCredentials.
     */
    public volatile int kind = 0;
    public volatile String token = "";

    // Fields are separated by "<l>"; records written by older versions may lack the trailing fields.
    public final synchronized void parse(String data)
    {
        // Fewer than six fields throws ArrayIndexOutOfBoundsException, and a non-numeric value in
        // a numeric slot throws NumberFormatException. Fields already assigned before such a
        // failure keep their new values.
        String[] lines = data.split("<l>");
        this.hostPattern = lines[0];
        this.savePath = lines[1];
        this.label = lines[2];
        this.source = lines[3];
        this.maxLoads = Integer.parseInt(lines[4]);
        this.chunkCount = Integer.parseInt(lines[5]);

        // Each optional field is set only when present. A record with 9 fields sets order, user
        // and token, while kind and speedLimit keep their current values.
        if (lines.length >= 7) {
            this.order = Integer.parseInt(lines[6]);
        }
        if (lines.length >= 8) {
            this.user = lines[7];
        }
        if (lines.length >= 9) {
            this.token = lines[8];
        }
        if (lines.length >= 10) {
            this.kind = Integer.parseInt(lines[9]);
        }
        if (lines.length >= 11) {
            this.speedLimit = Integer.parseInt(lines[10]);
        }
    }


    /**
     * The order slot is written as -1 when this rule is not in SiteRules.rules.
     */
    public final synchronized String serialize() {
        // The rule's current position in the rule list is stored as its order.
        return this.hostPattern + "<l>" + this.savePath + "<l>" + this.label + "<l>" + this.source + "<l>" + this.maxLoads + "<l>" + this.chunkCount + "<l>" + SiteRules.indexOfRule(this) + "<l>" + this.user + "<l>" + this.token + "<l>" + this.kind + "<l>" + this.speedLimit;
    }

    @Override
    public final int compareTo(Object obj) {
        // Sorts ascending by order. Equal orders compare as 0, so their relative placement depends
        // on the sort used.
        return this.order > ((SiteRule) obj).order ? 1 : this.order < ((SiteRule) obj).order ? -1 : 0;
    }
}
