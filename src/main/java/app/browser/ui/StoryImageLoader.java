/*
 * Loads a story image off the main thread and shows it in an ImageView held through a weak
 * reference. The background step first tries a PNG in the cache directory's story_images folder,
 * named from the URL's hash code, and then falls back to an HTTP download. A bitmap from either
 * source goes into BrowserActivity.imageCache, and a downloaded one is also passed to
 * saveStoryImage. onPostExecute sets the image only if the activity is still active and the view
 * has not been collected.
 */
package app.browser.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.obdefen.manager.browser.BrowserActivity;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public final class StoryImageLoader extends AsyncTask {

    public final BrowserActivity activity;

    public final String url;

    public final WeakReference viewRef;

    public StoryImageLoader(BrowserActivity browserActivity, String str, WeakReference weakReference) {
        this.activity = browserActivity;
        this.url = str;
        this.viewRef = weakReference;
    }

    @Override
    public final Object doInBackground(Object[] objArr) {
        Bitmap bitmapDecodeFile;
        Void[] voidArr = (Void[]) objArr;
        BrowserActivity browserActivity = BrowserActivity.instance;
        BrowserActivity browserActivity2 = this.activity;
        String str = this.url;
        InputStream inputStream = null;
        Bitmap bitmap = null;
        // Try the on-disk cache first
        if (str != null) {
            try {
                // The file name comes from String.hashCode, so two URLs with equal hashes map to
                // the same cache file.
                File file = new File(new File(browserActivity2.getCacheDir(), "story_images"), "story_" + str.hashCode() + ".png");
                // A missing file, an empty file or a failed decode falls through to the network.
                if (file.exists() && file.length() > 0 && (bitmapDecodeFile = BitmapFactory.decodeFile(file.getAbsolutePath())) != null && !bitmapDecodeFile.isRecycled()) {
                    bitmap = bitmapDecodeFile;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A disk hit skips the network entirely. If the memory-cache put throws, the error is
        // printed and the bitmap is still returned.
        if (bitmap != null && !bitmap.isRecycled()) {
            try {
                BrowserActivity.imageCache.put(str, bitmap);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            return bitmap;
        }
        HttpURLConnection httpURLConnection = null;
        try {
            // A null url makes new URL throw; the catch below prints it and the method returns
            // null.
            httpURLConnection = (HttpURLConnection) new URL(str).openConnection();
            httpURLConnection.setConnectTimeout(5000);
            httpURLConnection.setReadTimeout(5000);
            httpURLConnection.setDoInput(true);
            httpURLConnection.connect();
            // Only a 200 response is decoded; any other code returns null. A null decode result is
            // returned without being cached or saved.
            if (httpURLConnection.getResponseCode() == 200) {
                inputStream = httpURLConnection.getInputStream();
                Bitmap bitmapDecodeStream = BitmapFactory.decodeStream(inputStream);
                if (bitmapDecodeStream != null && !bitmapDecodeStream.isRecycled()) {
                    try {
                        BrowserActivity.imageCache.put(str, bitmapDecodeStream);
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                    BrowserActivity.saveStoryImage(browserActivity2, str, bitmapDecodeStream);
                }
                return bitmapDecodeStream;
            }
        } catch (Exception e4) {
            e4.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception unused) {
                }
            }
            if (httpURLConnection != null) {
                try {
                    httpURLConnection.disconnect();
                } catch (Exception unused2) {
                }
            }
        }
        return null;
    }

    @Override
    public final void onPostExecute(Object obj) {
        Bitmap bitmap = (Bitmap) obj;
        if (this.activity.isActive()) {
            ImageView imageView = (ImageView) this.viewRef.get();
            // A collected view, a failed load or a recycled bitmap leaves the view unchanged.
            if (imageView == null || bitmap == null || bitmap.isRecycled()) {
                return;
            }
            imageView.setImageBitmap(bitmap);
        }
    }
}
