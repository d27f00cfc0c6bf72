/*
 * Wraps one argument and a selector in a Callable. Kinds 0 to 3 forward the argument to a static
 * helper. Any other kind hands out sequential integer ids. Each id is kept under the key
 * "next_alarm_manager_id" in a WorkDatabase key-value store: the current value is read, the
 * following value is written back, and the value that was read is returned.
 */
package androidx.media3.datasource;

import androidx.work.impl.WorkDatabase;

import com.google.firebase.installations.FirebaseInstallations;
import com.vungle.ads.internal.VungleInternal;
import com.vungle.ads.internal.session.UnclosedAdDetector;

import java.util.concurrent.Callable;

public final class DispatchCallable implements Callable {
    // Selects which task call() runs.
    public final int kind;
    public final Object argument;

    public DispatchCallable(Object obj, int i) {
        this.kind = i;
        this.argument = obj;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        switch (this.kind) {
            case 0:
                return DataSourceBitmapLoader.b((byte[]) this.argument);
            case 1:
                return FirebaseInstallations.a((FirebaseInstallations) this.argument);
            case 2:
                return VungleInternal.b((y7.d_2) this.argument);
            case 3:
                return UnclosedAdDetector.a((UnclosedAdDetector) this.argument);
            default:
                final e3.i listener = (e3.i) this.argument;
                final WorkDatabase workDatabase = listener.a;
                final Long valueOf = workDatabase.r().c("next_alarm_manager_id");
                int longValue = 0;
                // A missing key starts the sequence at 0. A stored long outside the int range is
                // narrowed by the cast.
                int intValue = (valueOf != null ? (int) valueOf.longValue() : 0);
                // Wraps around to 0 instead of overflowing.
                if (intValue != Integer.MAX_VALUE) {
                    longValue = intValue + 1;
                }
                // The next id is stored before the current one is returned. For example, a stored
                // 5 returns 5 and stores 6, and a stored Integer.MAX_VALUE returns that value and
                // stores 0.
                workDatabase.r().e(new d3.d_2("next_alarm_manager_id", (long) longValue));
                return intValue;
        }
    }
}
