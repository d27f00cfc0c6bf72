package androidx.media3.datasource;

import com.google.common.base.Supplier;

/**
 * Each get() call delegates to DataSourceBitmapLoader.DEFAULT_EXECUTOR_SERVICE; nothing is cached
 * here.
 */
public final class BitmapLoaderSupplier implements Supplier {
    @Override
    public final Object get() {
        return DataSourceBitmapLoader.DEFAULT_EXECUTOR_SERVICE.get();
    }
}
