/*
 * Answers five integer queries of its base class from the fields and methods of a
 * CarouselLayoutManager, with one set of answers for mode 0 and another for every other mode.
 */
package app.carousel;

import androidx.fragment.app.t0_2;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.carousel.CarouselLayoutManager;

/** Reads the layout bounds of a {@link CarouselLayoutManager} for one of two orientations. */
public final class CarouselEdgeProvider extends t0_2 {

    public final int mode;
    public final CarouselLayoutManager manager;

    public CarouselEdgeProvider(CarouselLayoutManager manager, int direction) {
        // Only direction 1 passes HORIZONTAL to the base class, while 0 and every other value pass
        // VERTICAL. The methods below test only for 0, so any non-zero direction takes their
        // default branches.
        super((direction == 1) ? RecyclerView.HORIZONTAL : RecyclerView.VERTICAL);
        this.mode = direction;
        this.manager = manager;
    }

    @Override
    public final int c() {
        switch (this.mode) {
            case 0 -> {
                return manager.o;
            }
            default -> {
                // The default branch subtracts D() from o, while mode 0 returns o unchanged.
                return (manager.o - manager.D());
            }
        }
    }

    @Override
    public final int d() {
        switch (this.mode) {
            case 0 -> {
                return manager.E();
            }
            default -> {
                return 0;
            }
        }
    }

    @Override
    public final int e() {
        switch (this.mode) {
            case 0 -> {
                return (manager.n - manager.F());
            }
            default -> {
                return manager.n;
            }
        }
    }

    @Override
    public final int f() {
        switch (this.mode) {
            case 0 -> {
                return 0;
            }
            default -> {
                // Returns n only when D0() is true, otherwise 0.
                return (manager.D0()) ? manager.n : 0;
            }
        }
    }

    @Override
    public final int g() {
        switch (this.mode) {
            case 0 -> {
                return 0;
            }
            default -> {
                return manager.G();
            }
        }
    }
}
