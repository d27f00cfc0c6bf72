/*
 * An immutable request value carrying one flag, whether a topics lookup should record an
 * observation; equality and hashing depend only on that flag.
 */
package ads.topics;

public final class GetTopicsRequest {
    public final boolean shouldRecordObservation;

    @Override
    public final boolean equals(final java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GetTopicsRequest)) {
            return false;
        }
        GetTopicsRequest other = (GetTopicsRequest) o;
        // Equality checks only the flag, so any two requests built with the same boolean are
        // equal.
        return other.shouldRecordObservation == this.shouldRecordObservation;
    }

    @Override
    public final int hashCode() {
        int res = 1169068184;
        // The values 1231 and 1237 are the standard Boolean.hashCode results, so only two hashes
        // occur: the base constant plus 1231 for true, or plus 1237 for false.
        res = res + (this.shouldRecordObservation ? 1231 : 1237);
        return res;
    }

    @Override
    public final java.lang.String toString() {
        // The SDK name shown here is a fixed literal, not a field.
        return "GetTopicsRequest: adsSdkName=com.google.android.gms.ads, shouldRecordObservation=" + this.shouldRecordObservation;
    }

    public GetTopicsRequest(final boolean shouldRecordObservation) {
        this.shouldRecordObservation = shouldRecordObservation;
    }

}
