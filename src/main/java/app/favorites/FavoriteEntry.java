package app.favorites;

/**
 * One favourites list: its id (the key of its saved items), its shown title and when it was made.
 */
public final class FavoriteEntry {
    public final String id;
    public String title;
    public final long createdAt;

    public FavoriteEntry(String id, String title, long createdAt) {
        this.id = id;
        this.title = title;
        this.createdAt = createdAt;
    }
}
