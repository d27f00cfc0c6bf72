package app.browser.ui;

/**
 * Callback handed to MediaJSInterface for one tab; TaggedHolder implements it. Also reports cast
 * failures for the cast clients that hold a TaggedHolder.
 */
public interface MediaCallback {
    void showCastFailure(String message);
}
