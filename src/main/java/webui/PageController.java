package webui;

/**
 * Type of BrowserActivity's pageController field, which the browser declares but never sets or
 * reads; nothing calls a member of it.
 */
public final class PageController {
}
