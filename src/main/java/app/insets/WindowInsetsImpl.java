package app.insets;

import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

import j0.c_2;

/**
 * Base implementation with no insets: getters return c_2.e or null, and the insets are never round
 * or consumed.
 */
public class WindowInsetsImpl {

   public static final WindowInsetsCompat CONSUMED_INSETS;

   public final WindowInsetsCompat insets;

    public WindowInsetsImpl(@NonNull WindowInsetsCompat insets) {
        this.insets = insets;
    }

    public void applyToView(@NonNull View view) {
    }

    @NonNull
    public WindowInsetsCompat getRootInsets() {
        return this.insets;
    }

    @NonNull
    public WindowInsetsCompat getStableInsets() {
        return this.insets;
    }

    @NonNull
    public WindowInsetsCompat getSystemInsets() {
        return this.insets;
    }

    @NonNull
    public c_2 getInsetsForType(int i) {
        return c_2.e;
    }

    public boolean isRound() {
        return false;
    }

    public boolean isConsumed() {
        return false;
    }

    public void setInsetsArray(c_2[] insetsArr) {
    }

    public void setDisplayCutout(@Nullable WindowInsetsCompat displayCutout) {
    }

    public void setStableInsets(c_2 insets) {
    }

    @Override
    public boolean equals(Object obj) {
        // Identical objects are equal without comparing fields.
        if (this != obj) {
            if (!(obj instanceof WindowInsetsImpl)) {
                return false;
            }
            WindowInsetsImpl windowInsetsImpl = (WindowInsetsImpl) obj;
            // Compares the same five values that hashCode hashes, so equal objects always hash
            // alike.
            if (isConsumed() != windowInsetsImpl.isConsumed() || isRound() != windowInsetsImpl.isRound() || !Objects.equals(getMandatorySystemGestureInsets(), windowInsetsImpl.getMandatorySystemGestureInsets()) || !Objects.equals(getTappableElementInsets(), windowInsetsImpl.getTappableElementInsets()) || !Objects.equals(getDisplayCutout(), windowInsetsImpl.getDisplayCutout())) {
                return false;
            }
        }
        return true;
    }

    @NonNull
    public c_2 getInsetsIgnoringVisibility() {
        // Delegates to the mandatory gesture insets, so overriding that method changes this result
        // too.
        return getMandatorySystemGestureInsets();
    }

    @NonNull
    public c_2 getTappableElementInsets() {
        return c_2.e;
    }

    @Override
    public int hashCode() {
        return Objects.hash(isConsumed(), isRound(), getMandatorySystemGestureInsets(), getTappableElementInsets(), getDisplayCutout());
    }

    @NonNull
    public c_2 getSystemGestureInsets() {
        // Same delegation as getInsetsIgnoringVisibility.
        return getMandatorySystemGestureInsets();
    }

    @NonNull
    public c_2 getMandatorySystemGestureInsets() {
        return c_2.e;
    }

    @NonNull
    public c_2 getWaterfallInsets() {
        // Same delegation as getInsetsIgnoringVisibility.
        return getMandatorySystemGestureInsets();
    }

    @Nullable
    public DisplayCutout getDisplayCutout() {
        return null;
    }

    @NonNull
    public WindowInsetsCompat inset(int i, int i2, int i3, int i4) {
        // All four amounts are ignored, and the shared consumed insets are returned.
        return CONSUMED_INSETS;
    }

    static {
        // Picks the builder by API level: 30 and up, 29, or the base builder for older versions.
        int i = Build.VERSION.SDK_INT;
        // Consumed insets from the builder matching the platform version
        CONSUMED_INSETS = (i >= 30 ? new DownloadItem2() : i >= 29 ? new WindowInsetsImpl29() : new WindowInsetsImplBase())
                .build().impl.getRootInsets().impl.getStableInsets().impl.getSystemInsets();
    }
}
