package app.drawer;

/**
 * One type chip of the filter bar: the type id that DownloadQuery.filter takes, its title and
 * its icon.
 */
public final class FilterType {
    public final int id;
    public final int titleRes;
    public final int iconRes;

    public FilterType(int id, int titleRes, int iconRes) {
        this.id = id;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }
}
