/*
 * Responds to a dialog click by opening the system folder picker (ACTION_OPEN_DOCUMENT_TREE) with
 * read, write and persistable grants, started on the given activity with request code 2001. On API
 * 26 and later it first tries to open the picker at a folder derived from the path: mode 0 builds
 * a primary-storage document id, and any other mode builds one on the SD card volume that
 * DownloadUtils finds in the path. If the picker cannot be launched, the pending DownloadUtils
 * callback is cancelled and cleared.
 */
package app.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;

public final class FolderAccessListener implements DialogInterface.OnClickListener {
    /**
     * 0 targets primary shared storage; any other value targets the SD card volume.
     */
    public final int mode;
    public final Activity activity;
    /**
     * A file path; the picker opens at its parent folder.
     */
    public final String path;

    public FolderAccessListener(Activity activity, String path, int modes) {
        this.mode = modes;
        this.activity = activity;
        this.path = path;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                Activity originalActivity = this.activity;
                // With a null activity, mode 0 does nothing; the default branch has no such check.
                if (originalActivity != null) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    // EXTRA_INITIAL_URI only applies from API 26 on; older versions open the
                    // picker at its default place.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Extract relative path from this.path
                        String relativePath = "Download";
                        try {
                            if (this.path != null) {
                                File dir = new File(this.path).getParentFile();
                                if (dir != null) {
                                    String absPath = dir.getAbsolutePath();
                                    int idx = absPath.indexOf("/storage/emulated/0/");
                                    if (idx >= 0) {
                                        // 20 is the length of "/storage/emulated/0/". Example:
                                        // "/storage/emulated/0/Movies/Clips/a.mp4" gives the
                                        // parent "Movies/Clips" and the id "primary:Movies/Clips".
                                        relativePath = absPath.substring(idx + 20);
                                    }
                                }
                            }

                            String folderName = "primary:" + relativePath;
                            Log.d("LegacyFolderAccess", "requestFolderAccessForPath: Opening SAF at " + folderName);
                            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                                    DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", folderName));
                        } catch (Exception e) {
                            // A failure here only loses the starting folder; the picker is still
                            // launched below.
                            app.log.AppLog.logError(e,
                                    new StringBuilder("Failed to set initial URI: "), "LegacyFolderAccess");
                        }
                    }
                    try {
                        originalActivity.startActivityForResult(intent, 2001);
                    } catch (Exception e) {
                        app.log.AppLog.logError(e,
                                new StringBuilder("Failed to launch folder picker: "), "LegacyFolderAccess");
                        // The waiting callback is told of the cancel, so its caller is not left
                        // without an answer when no picker appears.
                        if (DownloadUtils.pendingCallback != null) {
                            DownloadUtils.pendingCallback.onCancelled();
                            DownloadUtils.pendingCallback = null;
                        }
                    }
                }
                return;
            default:
                Activity act = this.activity;
                String targetDirPath = this.path;
                Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                picker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                picker.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                picker.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        String sdCardName = DownloadUtils.getSdCardVolumeName(targetDirPath);
                        if (sdCardName != null) {
                            // The +1 skips the slash after the volume name. Example:
                            // "/storage/VOL/Download/a.mp4" with volume "VOL" gives rel
                            // "Download/a.mp4", parentRel "Download" and the id "VOL:Download". A
                            // rel with no slash after its first character is used whole.
                            int idx = targetDirPath.indexOf(sdCardName) + sdCardName.length() + 1;
                            // When the path ends at the volume name, there is no folder to
                            // preselect and no initial URI is set.
                            if (idx < targetDirPath.length()) {
                                String rel = targetDirPath.substring(idx);
                                int lastSlash = rel.lastIndexOf("/");
                                String parentRel = lastSlash > 0 ? rel.substring(0, lastSlash) : rel;
                                String volumeFolderName = sdCardName + ":" + parentRel;
                                Log.d("LegacyFolderAccess", "requestLegacySdCardFolderAccess: Opening SAF at " + volumeFolderName);
                                picker.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                                        DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", volumeFolderName));
                            }
                        }
                    } catch (Exception e) {
                        app.log.AppLog.logError(e,
                                new StringBuilder("Failed to set initial URI for SD Card: "), "LegacyFolderAccess");
                    }
                }
                try {
                    act.startActivityForResult(picker, 2001);
                } catch (Exception e) {
                    app.log.AppLog.logError(e,
                            new StringBuilder("Failed to launch folder picker: "), "LegacyFolderAccess");
                    // As in mode 0, a failed launch cancels and clears the pending callback.
                    if (DownloadUtils.pendingCallback != null) {
                        DownloadUtils.pendingCallback.onCancelled();
                        DownloadUtils.pendingCallback = null;
                    }
                }
                return;
        }
    }
}
