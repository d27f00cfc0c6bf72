package com.obdefen.manager.testing;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** What the player tests share: tiny media made by Debian's ffmpeg, a document provider serving it, and waiting. */
public final class PlayerMedia {

    public static final String AUTHORITY = "com.obdefen.manager.test.documents";

    private PlayerMedia() {
    }

    /** ffmpeg ARGS... into the cache dir as NAME. */
    public static File make(String name, String... args) throws Exception {
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        String[] cmd = new String[args.length + 5];
        cmd[0] = "ffmpeg";
        cmd[1] = "-v";
        cmd[2] = "error";
        cmd[3] = "-y";
        System.arraycopy(args, 0, cmd, 4, args.length);
        cmd[cmd.length - 1] = out.getPath();
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return out;
    }

    /** A content:// document for FILE, as the storage access framework hands one out. */
    public static Uri document(File file) {
        Robolectric.setupContentProvider(Documents.class, AUTHORITY);
        return Uri.parse("content://" + AUTHORITY + "/document/" + file.getName());
    }

    /** Runs the main looper in 20 ms steps while background threads work, up to SECONDS. */
    public static boolean waitFor(BooleanSupplier cond, int seconds) throws Exception {
        for (int i = 0; i < seconds * 40 && !cond.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        return cond.getAsBoolean();
    }

    /** Serves the files of the cache dir by name, read-only. */
    public static final class Documents extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }
}
