package androidx.media3.datasource;

import k5.o_2;

/**
 * Each get() call delegates to DataSourceBitmapLoader.a(); nothing is cached here.
 */
public final class BitmapLoaderSupplier implements o_2 {
    @Override // k5.o_2
    public final Object get() {
        return DataSourceBitmapLoader.a();
    }
}
