package androidx.media3.extractor.ts;

import android.util.Log;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * The app's argument-free listeners (not a media3 class); kind picks the branch.
 * 17 the in-app review request failed; 29 the browser's main content is padded by the system bars
 * it draws under.
 */
public final class a_2 implements OnFailureListener, OnApplyWindowInsetsListener {
    public final int kind;

    public a_2(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onFailure(Exception e) {
        Log.e("InAppReview", "Review flow request failed: " + e.getMessage(), e);
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }
}
