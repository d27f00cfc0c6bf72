package app.browser.ui;

import android.os.Handler;
import android.os.Looper;

import com.obdefen.manager.browser.PageSourceActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Loads the page source for PageSourceActivity off the main thread: from the source_file path when
 * it can be read, else the inline source_code. The result is shown by PageSourceLoadTask mode 0.
 */
public final class BackgroundTask implements Runnable {
    public final int mode;
    public final PageSourceActivity activity;
    public final String path;
    public final String code;

    public BackgroundTask(PageSourceActivity activity, String path, String code, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.path = path;
        this.code = code;
    }

    @Override
    public final void run() {
        String source = this.code;
        if (this.path != null) {
            File file = new File(this.path);
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[8192];
                int n;
                while ((n = reader.read(buf)) != -1) {
                    sb.append(buf, 0, n);
                }
                source = sb.toString();
            } catch (Exception e) {
                app.log.AppLog.logError(e, new StringBuilder("Error reading page source: "), "PageSourceActivity");
            }
        }
        new Handler(Looper.getMainLooper()).post(new PageSourceLoadTask(this.activity, source, 0));
    }
}
