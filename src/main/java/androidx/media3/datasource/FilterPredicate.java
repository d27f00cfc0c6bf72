/*
 * A boolean check chosen by kind. Kind 0 tests a map entry and kind 1 tests a string through
 * DefaultHttpDataSource.NullFilteringHeadersMap helpers. Any other kind passes the string to a
 * separate helper.
 */
package androidx.media3.datasource;

import java.util.Map;

import k5.j_2;

public final class FilterPredicate implements j_2 {
    // Selects which check apply() runs.
    public final int kind;

    public FilterPredicate(final int i) {
        this.kind = i;
    }

    @Override // k5.j_2
    public final boolean apply(final Object obj) {
        final int kind = this.kind;
        if (kind == 0) {
            return DefaultHttpDataSource.NullFilteringHeadersMap.a((Map.Entry) obj);
        }
        if (kind == 1) {
            return DefaultHttpDataSource.NullFilteringHeadersMap.c((String) obj);
        }
        return f_2.a((String) obj);
    }
}
