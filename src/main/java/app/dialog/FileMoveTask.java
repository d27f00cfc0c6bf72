/*
 * Moves a download task's file to a new folder and/or renames it on its own thread, using the
 * paths and names the DownloadEditor holds. The copy step reads editor.originalPath into
 * editor.targetPath and deletes the source only after a full copy. The rename step then changes
 * the name in whatever folder task.filePath points to, through the document tree for SAF: paths or
 * a plain file rename otherwise. task.stage is set to 15 while copying, 16 after a copy, 17 after
 * a failed copy, 13 while renaming and -1 at the end. On failure the task is pointed back at its
 * original path or name.
 */
package app.dialog;

import android.net.Uri;

import com.obdefen.manager.R;
import com.obdefen.manager.dialog.DownloadEditor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import androidx.documentfile.provider.DocumentFile;
import app.download2.DownloadTask;
import app.util.AppUtils;
import app.util.DownloadUtils;

/** Background move/copy + rename for download tasks. */
public final class FileMoveTask extends Thread {

    public final DownloadEditor editor;
    public final boolean needsCopy;
    public final String folderPath;
    public final DownloadTask task;
    public final boolean notifyOnFinish;

    public FileMoveTask(DownloadEditor editor, boolean needsCopy, String folderPath,
                        DownloadTask task, boolean notifyOnFinish) {
        this.editor = editor;
        this.needsCopy = needsCopy;
        this.folderPath = folderPath;
        this.task = task;
        this.notifyOnFinish = notifyOnFinish;
    }

    @Override
    public final void run() {
        if (needsCopy) {
            // The target folder is created first; a source of length 0, a missing one included,
            // skips the copy and leaves filePath as it was.
            new File(folderPath).mkdirs();
            File fromFile = new File(editor.originalPath);
            File toFile = new File(editor.targetPath);

            task.bytesBase = fromFile.length();
            if (task.bytesBase != 0) {
                // The whole source size must fit in the target folder's free space; otherwise
                // nothing is copied and the task stays on the original path.
                if (AppUtils.getAvailableSpace(folderPath) < task.bytesBase) {
                    AppUtils.sendMessage(AppUtils.getStringSafe(R.string.not_enough_space) + " " + task.fileName, true);
                    task.filePath = editor.originalPath;
                } else {
                    boolean moved = false;
                    try {
                        FileInputStream inputStream = new FileInputStream(fromFile);
                        FileOutputStream outputStream;
                        // If the target cannot be opened, the source stream is closed before
                        // rethrowing, and the outer catch leaves moved false.
                        try {
                            outputStream = new FileOutputStream(toFile);
                        } catch (Throwable e) {
                            inputStream.close();
                            throw e;
                        }
                        task.stage = 15;
                        byte[] buffer = new byte[64 * 1024];
                        // createdAt is reset and grows by each chunk written, counting copied
                        // bytes against bytesBase, with a 10 ms pause after each chunk of up to 64
                        // KiB. Example: a 200 KiB file takes four reads (64, 64, 64, 8 KiB), so
                        // createdAt ends at 204800.
                        task.createdAt = 0;
                        try {
                            while (true) {
                                int bytesRead = inputStream.read(buffer);
                                if (bytesRead == -1)
                                    break;
                                outputStream.write(buffer, 0, bytesRead);
                                task.createdAt += bytesRead;
                                AppUtils.sleep(10);
                            }
                            try {
                                inputStream.close();
                            } catch (Throwable e) {
                            }
                            try {
                                outputStream.flush();
                                outputStream.close();
                            } catch (Throwable e) {
                            }
                            // For a finished task (status 2) the media scan runs for the old path
                            // and then the new one, leaving filePath on the target.
                            if (task.status == 2) {
                                task.filePath = editor.originalPath;
                                AppUtils.scanMediaFile(task, false);
                                task.filePath = editor.targetPath;
                                AppUtils.scanMediaFile(task, true);
                            }
                            task.stage = 16;
                            // The source is deleted only after the loop finished without throwing.
                            fromFile.delete();
                            moved = true;
                        } catch (Throwable e) {
                            // Copy failed: drop the partial target and keep the original path
                            try {
                                inputStream.close();
                            } catch (Throwable e1) {
                            }
                            try {
                                outputStream.close();
                            } catch (Throwable e1) {
                            }
                            if (task.stage != 17)
                                AppUtils.sendMessage(AppUtils.getStringSafe(R.string.error_moving) + " " + task.fileName, true);
                            task.filePath = editor.originalPath;
                            task.stage = 17;
                            toFile.delete();
                        }
                    } catch (Throwable e) {
                    }
                    // moved stays false if either stream failed to open or the copy threw; a
                    // failed copy (stage 17) has already been reported above.
                    if (!moved && task.stage != 17) {
                        AppUtils.sendMessage(AppUtils.getStringSafe(R.string.error_moving) + " " + task.fileName, true);
                        task.filePath = editor.originalPath;
                    }
                }
            }
        }

        // Renaming runs only when the names differ ignoring case, so a change of letter case alone
        // is not applied to the file.
        if (editor.targetFileName.compareToIgnoreCase(editor.originalFileName) != 0) {
            task.stage = 13;
            if (DownloadUtils.isSafPath(task.filePath)) {
                boolean renameOk = false;
                try {
                    Uri uri = DownloadUtils.parseSafUri(task.filePath);
                    if (uri != null) {
                        Uri treeUri = null;
                        String uriStr = uri.toString();
                        if (uriStr.contains("/document/"))
                            treeUri = Uri.parse(uriStr.substring(0, uriStr.indexOf("/document/")));
                        if (treeUri != null) {
                            DocumentFile treeRoot = DocumentFile.fromTreeUri(AppUtils.appContext, treeUri);
                            DocumentFile existing = DownloadUtils.findChildByName(treeRoot, editor.originalFileName);
                            if (existing != null && existing.exists()) {
                                renameOk = existing.renameTo(editor.targetFileName);
                                if (renameOk) {
                                    // The child is looked up again by its new name and its URI
                                    // stored; if the lookup fails, filePath keeps the old URI.
                                    DocumentFile renamed = DownloadUtils.findChildByName(treeRoot, editor.targetFileName);
                                    if (renamed != null)
                                        task.filePath = "SAF:" + renamed.getUri().toString();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }

                if (!renameOk) {
                    AppUtils.sendMessage(AppUtils.getStringSafe(R.string.error_renaming) + " " + task.fileName, true);
                    // A failed SAF rename, an exception included, puts the task back on its
                    // original name.
                    task.setUrlAndName(task.url, editor.originalFileName);
                }
            } else {
                int lastSlash = task.filePath.lastIndexOf("/");
                // A path with no directory part returns here, after the same stage reset and
                // tryStartDownload as below.
                if (lastSlash <= 0) {
                    AppUtils.sendMessage(AppUtils.getStringSafe(R.string.error_renaming) + " " + task.fileName, true);
                    task.setUrlAndName(task.url, editor.originalFileName);
                    task.stage = -1;
                    if (notifyOnFinish && task.status != 2)
                        task.tryStartDownload();
                    return;
                }
                boolean renameOk = false;
                String dirPath = task.filePath.substring(0, lastSlash);
                // Both paths are rebuilt in the directory of the current filePath, so after a move
                // the rename happens in the new folder. Example: /sdcard/Download/a.bin renamed
                // from a.bin to b.bin gives /sdcard/Download/b.bin as targetPath.
                editor.originalPath = new StringBuilder(dirPath).append("/").append(editor.originalFileName).toString();
                editor.targetPath = new StringBuilder(dirPath).append("/").append(editor.targetFileName).toString();
                File oldFile = new File(editor.originalPath);
                Uri renamedUri = null;
                // Only an existing, non-empty file is renamed; renameFile returning null counts as
                // failure.
                if (oldFile.exists() && oldFile.length() > 0) {
                    renamedUri = AppUtils.renameFile(editor.originalPath, editor.targetFileName);
                    renameOk = (renamedUri != null);
                }
                if (renameOk) {
                    if (task.status == 2) {
                        task.filePath = editor.originalPath;
                        AppUtils.scanMediaFile(task, false);
                        task.filePath = editor.targetPath;
                        AppUtils.scanMediaFile(task, true);
                    } else {
                        task.filePath = editor.targetPath;
                    }
                    // A content URI result is stored as a SAF path
                    if (renamedUri != null && "content".equals(renamedUri.getScheme()))
                        task.filePath = "SAF:" + renamedUri.toString();
                } else {
                    // A file that exists but was not renamed, an empty one included, is reported
                    // and the task reverts to its original name. With no file at all the new name
                    // is kept silently and filePath stays on the original path.
                    if (oldFile.length() != 0 || oldFile.exists()) {
                        AppUtils.sendMessage(AppUtils.getStringSafe(R.string.error_renaming) + " " + task.fileName, true);
                        task.filePath = editor.originalPath;
                        task.setUrlAndName(task.url, editor.originalFileName);
                    } else
                        task.filePath = editor.originalPath;
                }
            }
        }
        task.stage = -1;
        // The download is restarted only when notifyOnFinish is set and the task had not finished
        // (status 2).
        if (notifyOnFinish && task.status != 2)
            task.tryStartDownload();
    }
}
