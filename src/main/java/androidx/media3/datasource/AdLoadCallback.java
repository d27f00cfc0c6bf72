/*
 * Bundles three untyped arguments and an integer selector into one Callable, so a task can be
 * handed to an executor. Its call() method casts the arguments to the types the chosen branch
 * needs. Selector 0 decodes through a static DataSourceBitmapLoader method. Any other value runs
 * two queries on a WorkDatabase: it fills the caller's list as a side effect and returns the
 * second result.
 */
package androidx.media3.datasource;

import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.work.impl.WorkDatabase;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class AdLoadCallback implements Callable {
    // Selects which task call() runs.
    public final int kind;
    /**
     * These slots hold different types for each kind, so a mismatch only shows up as a
     * ClassCastException inside call().
     */
    public final Object first;
    public final Object second;
    public final Object third;

    public AdLoadCallback(Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        switch (this.kind) {
            case 0:
                return DataSourceBitmapLoader.c((DataSourceBitmapLoader) this.first, (Uri) this.second, (BitmapFactory.Options) this.third);
            default:
                final v2.e_2 owner = (v2.e_2) this.first;
                final ArrayList list = (ArrayList) this.second;
                final String str = (String) this.third;
                final WorkDatabase workDatabase = owner.e;
                // The list passed in as the second argument is changed in place before the return,
                // so the caller sees the first query's rows when call() finishes.
                list.addAll(workDatabase.w().g(str));
                return workDatabase.v().i(str);
        }
    }
}
