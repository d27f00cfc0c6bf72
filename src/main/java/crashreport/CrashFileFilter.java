package crashreport;

import com.google.firebase.crashlytics.internal.persistence.CrashlyticsReportPersistence;

import java.io.File;
import java.io.FilenameFilter;

/** Delegates file name filtering to one of two CrashlyticsReportPersistence checks, chosen by kind. */
public final class CrashFileFilter implements FilenameFilter {

  public final int kind;

  public CrashFileFilter(int i) {
    this.kind = i;
  }

  @Override
  public final boolean accept(File dir, String name) {
    // Kind 0 picks the first check. Every other value, negatives included, picks the second.
    switch (this.kind) {
      case 0:
        return CrashlyticsReportPersistence.a(dir, name);
      default:
        return CrashlyticsReportPersistence.b(dir, name);
    }
  }
}
