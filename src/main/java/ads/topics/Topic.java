/*
 * A value type for one topic, identified by taxonomy version, model version and topic code. Two
 * topics are equal only when all three fields match, and hashCode mixes the same three fields so
 * equal topics hash alike.
 */
package ads.topics;

public final class Topic {
    public final int topicCode;
    public final long modelVersion;
    public final long taxonomyVersion;

    @Override
    public final boolean equals(final java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Topic)) {
            return false;
        }
        Topic other = (Topic) o;
        long otherVersion = other.taxonomyVersion;
        if (this.taxonomyVersion == otherVersion) {
            otherVersion = other.modelVersion;
            if (this.modelVersion == otherVersion) {
                if (this.topicCode == other.topicCode) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Each long is folded into an int by XOR-ing its high and low 32 bits, the same way
        // Long.hashCode does.
        int res = (int) ((this.taxonomyVersion >>> 32) ^ this.taxonomyVersion);
        res = res * 31 + (int) ((this.modelVersion >>> 32) ^ this.modelVersion);
        // Worked example: taxonomy 1, model 2 and code 3 give 1, then 1*31+2=33, then
        // 33*31+3=1026.
        res = res * 31 + this.topicCode;
        return res;
    }

    @Override
    public final java.lang.String toString() {
        return "Topic { " + "TaxonomyVersion=" + this.taxonomyVersion + ", ModelVersion=" + this.modelVersion + ", TopicCode=" + this.topicCode + " }";
    }

    /**
     * The parameters come in the order taxonomy, model, code, unlike the field declarations, so
     * callers must pass the code last.
     */
    public Topic(final long taxonomyVersion, final long modelVersion, final int topicCode) {
        this.taxonomyVersion = taxonomyVersion;
        this.modelVersion = modelVersion;
        this.topicCode = topicCode;
    }

}
