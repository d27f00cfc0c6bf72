/*
 * One Parcelable creator serves thirteen saved-state types, chosen by kind. Both createFromParcel
 * overloads and newArray switch on the same mapping, so one creator always builds and allocates
 * the same type. Kinds 1 to 11 map to fixed classes, and every other value, negatives included,
 * falls to TabState. Kind 0 returns the shared ParcelableState.EMPTY and accepts only a parcel
 * whose nested parcelable is null.
 */
package app.parcel;

import app.action.InputLayoutState;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.x_2;
import androidx.recyclerview.widget.a1_2;
import androidx.viewpager.widget.i;

import app.browser.BrowserState;
import app.coordinatorlayout.SavedState;
import app.drawer.DrawerState;
import app.panel.PanelState;
import app.sheet.SheetState;
import app.tabs.TabState;
import app.toolbar.SearchViewState;
import app.toolbar.ToolbarState;

public final class ParcelCreator implements Parcelable.ClassLoaderCreator {

    /**
     * Fixed per instance; it must match the class this creator is registered for, or reading
     * yields objects of another class.
     */
    public final int kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel in) {
        switch (kind) {
            case 0: {
                // The empty state carries only a null super state; a non-null one is rejected with
                // IllegalStateException instead of being discarded.
                Parcelable superState = in.readParcelable(null);
                if (superState != null) {
                    throw new IllegalStateException("superState must be null");
                }
                return ParcelableState.EMPTY;
            }
            case 1: {
                return new InputLayoutState(in, null);
            }
            case 2: {
                return new x_2(in, null);
            }
            case 3: {
                return new a1_2(in, null);
            }
            case 4: {
                return new i(in, null);
            }
            case 5: {
                return new SavedState(in, null);
            }
            case 6: {
                return new PanelState(in, null);
            }
            case 7: {
                return new SheetState(in, null);
            }
            case 8: {
                return new DrawerState(in, null);
            }
            case 9: {
                return new ToolbarState(in, null);
            }
            case 10: {
                return new SearchViewState(in, null);
            }
            case 11: {
                return new BrowserState(in, null);
            }
            // Catch-all: kind 12 and any out-of-range value restore a TabState.
            default: {
                return new TabState(in, null);
            }
        }
    }

    @Override
    public Object[] newArray(int size) {
        // Allocates an array of the requested length whose element class follows the same kind
        // mapping as createFromParcel.
        switch (kind) {
            case 0: return new ParcelableState[size];
            case 1: return new InputLayoutState[size];
            case 2: return new x_2[size];
            case 3: return new a1_2[size];
            case 4: return new i[size];
            case 5: return new SavedState[size];
            case 6: return new PanelState[size];
            case 7: return new SheetState[size];
            case 8: return new DrawerState[size];
            case 9: return new ToolbarState[size];
            case 10: return new SearchViewState[size];
            case 11: return new BrowserState[size];
            default: return new TabState[size];
        }
    }

    @Override
    public Object createFromParcel(Parcel in, ClassLoader loader) {
        switch (kind) {
            case 0: {
                Parcelable superState = in.readParcelable(loader);
                if (superState != null) {
                    throw new IllegalStateException("superState must be null");
                }
                return ParcelableState.EMPTY;
            }
            case 1: {
                return new InputLayoutState(in, loader);
            }
            case 2: {
                return new x_2(in, loader);
            }
            case 3: {
                return new a1_2(in, loader);
            }
            case 4: {
                return new i(in, loader);
            }
            case 5: {
                return new SavedState(in, loader);
            }
            case 6: {
                return new PanelState(in, loader);
            }
            case 7: {
                return new SheetState(in, loader);
            }
            case 8: {
                return new DrawerState(in, loader);
            }
            case 9: {
                return new ToolbarState(in, loader);
            }
            case 10: {
                return new SearchViewState(in, loader);
            }
            case 11: {
                return new BrowserState(in, loader);
            }
            default: {
                return new TabState(in, loader);
            }
        }
    }

}
