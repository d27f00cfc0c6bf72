/*
 * Contract for reacting when a UrlTarget is selected or removed.
 */
package app.browser.ui;

public interface LinkCallback {
    void onLinkSelected(UrlTarget target);
    void onLinkRemoved(UrlTarget target);
}
