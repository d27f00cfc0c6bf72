/*
 * Installs downloaded APK content through the platform PackageInstaller from a background
 * Runnable. Mode 0 streams one APK file into a new session. Any other mode streams every .apk
 * entry of an archive into a single session as split parts. Both paths commit with a broadcast
 * PendingIntent aimed at ApkInstallReceiver, which receives the install result. On any failure the
 * session is abandoned if it was opened, and an InstallErrorReporter is posted to the main thread,
 * tagged 0 for the single-file path and 1 for the split path.
 */
package app.download2;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;

import app.util.AppUtils;
import app.util.DownloadUtils;
import com.obdefen.manager.receiver.ApkInstallReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ApkInstallTask implements Runnable {
    public final int mode;
    public final DownloadTask task;

    public ApkInstallTask(
            DownloadTask linkRecord,
            int mode

    ) {
        this.mode = mode;
        this.task = linkRecord;
    }

    /**
     * Chooses an input source before writing. A SAF-style path is parsed straight into a content
     * Uri. A plain path is opened as a File, and if that file is missing or cannot be opened, the
     * SAF lookup is tried as a fallback.
     */
    private void run_install() {
        DownloadTask linkRecord = this.task;
        PackageInstaller.Session session = null;
        try {
            Context appContext = AppUtils.appContext;
            PackageManager pm = appContext.getPackageManager();
            PackageInstaller pi = pm.getPackageInstaller();
            // Mode 1 is PackageInstaller.SessionParams.MODE_FULL_INSTALL, so the session supplies
            // a complete app rather than adding to an installed one.
            PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(1);
            int sessionId = pi.createSession(sessionParams);
            PackageInstaller.Session activeSession = pi.openSession(sessionId);
            session = activeSession;


            InputStream stream1 = null;
            // Every branch below either assigns this size or throws before openWrite, which uses
            // it as the declared length of the written entry.
            long sessionSize;

            if (DownloadUtils.isSafPath(linkRecord.filePath)) {
                android.net.Uri safUri = DownloadUtils.parseSafUri(linkRecord.filePath);
                if (safUri == null) {
                    throw new Exception("Invalid SAF path");
                }
                ContentResolver contentResolver = appContext.getContentResolver();
                stream1 = contentResolver.openInputStream(safUri);
                sessionSize = androidx.documentfile.provider.DocumentFile.fromSingleUri(appContext, safUri).length();
            } else {
                File file = new File(linkRecord.filePath);
                boolean fileExists_readable = file.exists();
                if (fileExists_readable) {
                    try {
                        FileInputStream fileInputStream = new FileInputStream(file);
                        stream1 = fileInputStream;
                        sessionSize = file.length();
                    } catch (Exception e) {
                        // A file that exists but cannot be opened is treated like a missing one,
                        // so the SAF fallback below still gets a chance.
                        sessionSize = 0;
                        fileExists_readable = false;
                    }
                } else {
                    sessionSize = 0;

                }
                // Fall back to SAF access when the file cannot be read directly.
                if (!fileExists_readable) {
                    android.net.Uri safUri = DownloadUtils.getFileUriWithSaf(appContext, linkRecord.filePath);
                    if (safUri == null) {
                        throw new Exception(
                                "Cannot access file - permission required: " +
                                        linkRecord.filePath
                        );
                    }
                    ContentResolver contentResolver = appContext.getContentResolver();
                    stream1 = contentResolver.openInputStream(safUri);
                    long safSize = DownloadUtils.getFileLength(appContext, linkRecord.filePath);
                    // A non-positive SAF length falls back to the size recorded on the task. For
                    // example, if getFileLength returns 0 and the task size is 5000000, the
                    // session entry is declared as 5000000 bytes.
                    sessionSize = safSize > 0 ? safSize : linkRecord.size;
                }
            }


            // The whole APK goes into a single entry named base.apk, starting at offset 0.
            OutputStream sessionStream = session.openWrite("base.apk", 0, sessionSize);
            byte[] buffer = new byte[8192];
            while (true) {
                int read = stream1.read(buffer);
                if (read == -1) {
                    break;
                }
                sessionStream.write(buffer, 0, read);
            }

            // fsync forces the written bytes to storage before the stream is closed and the
            // session is committed.
            session.fsync(sessionStream);
            sessionStream.close();
            stream1.close();

            Intent intent14 = new Intent(appContext, ApkInstallReceiver.class);
            // From API 31 a PendingIntent must state its mutability explicitly. It is made mutable
            // so the installer can add status extras to the broadcast it sends.
            int pendingIntentFlags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
            PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0,
                    intent14,

                    pendingIntentFlags);

            IntentSender statusReceiver = pendingIntent.getIntentSender();
            // commit returns without waiting. The install outcome arrives later at
            // ApkInstallReceiver through this sender.
            session.commit(statusReceiver);

        } catch (Exception e) {
            StringBuilder sb = new StringBuilder("installSingleApk error for path: ");
            android.util.Log.e("Link", sb.append(linkRecord.filePath).append(" - ")
                    .append(e.getMessage()).toString(), e);
            // session stays null if createSession or openSession failed, in which case there is
            // nothing to abandon.
            PackageInstaller.Session session2 = session;
            if (session2 != null) {
                session2.abandon();
            }
            android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
            // The error is handed to the main looper so that reporting happens on the UI thread
            // rather than on this worker.
            handler.post(new InstallErrorReporter(e, 0));
        }
    }

    /**
     * Reads linkRecord.filePath as a zip archive. Entries are visited in the archive's enumeration
     * order, and each non-directory entry whose name ends in .apk becomes one session entry. Other
     * entries are skipped.
     */
    private void run_installSplitApks() {
        DownloadTask linkRecord = this.task;
        PackageInstaller.Session session = null;
        try {


            Context appContext = AppUtils.appContext;
            PackageManager packageManager = appContext.getPackageManager();
            PackageInstaller packageInstaller = packageManager.getPackageInstaller();
            PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(1);
            int sessionId = packageInstaller.createSession(sessionParams);
            session = packageInstaller.openSession(sessionId);
            File xapkFile = new File(linkRecord.filePath);

            ZipFile zipFile = new ZipFile(xapkFile);
            Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
            int apkIndex = 0;
            while (enumeration.hasMoreElements()) {
                ZipEntry zipEntry = enumeration.nextElement();
                if (!zipEntry.isDirectory()&&zipEntry.getName().endsWith(".apk")) {
                    InputStream inputStream = zipFile.getInputStream(zipEntry);
                    // getSize returns -1 when the archive does not record the entry size. That
                    // value is passed through to openWrite, which accepts -1 as an unknown length.
                    long zipEntrySize = zipEntry.getSize();
                    OutputStream outputStream = session.openWrite("split_" + apkIndex, 0L, zipEntrySize);
                    byte[] buffer = new byte[8192];
                    while (true) {
                        int read = inputStream.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        outputStream.write(buffer, 0, read);
                    }
                    session.fsync(outputStream);
                    outputStream.close();
                    inputStream.close();
                    // The index advances only for written APK entries. For example, entries a.apk,
                    // icon.png and b.apk are written as split_0 and split_1.
                    apkIndex++;
                }
            }
            // The archive is closed only after all entries are written and before the commit,
            // since the session already holds its own copy of the bytes.
            zipFile.close();


            session.commit(PendingIntent.getBroadcast(appContext, 0,
                    new Intent(appContext, ApkInstallReceiver.class),
                    Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0).getIntentSender());
        } catch (Exception e) {
            if (session != null) {
                session.abandon();
            }

            android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
            handler.post(new InstallErrorReporter(e, 1));
        }
    }

    @Override
    public final void run() {
        // Only mode 0 selects the single-file install. Every other value, including negatives,
        // selects the split-archive install.
        switch (mode) {
            case 0:
              run_install();
                break;
            default:
                run_installSplitApks();
        }
    }

}
