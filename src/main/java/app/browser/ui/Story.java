/*
 * Data for one story card. Every field is fixed at construction except timestamp, which starts at
 * the current time in milliseconds and can be changed later.
 */
package app.browser.ui;

public final class Story {
    public final String imageUrl;
    public final boolean active;
    public final String title;
    public final String url;
    public long timestamp;

    public Story(String imageUrl, String title, String url, boolean activeShadow) {
        this.url = url;
        this.title = title;
        this.imageUrl = imageUrl;
        this.timestamp = System.currentTimeMillis();
        this.active = activeShadow;
    }
}
