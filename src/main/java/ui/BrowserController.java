package ui;

/**
 * Type of BrowserActivity's browserController field, which the browser declares but never sets
 * or reads; nothing calls a member of it.
 */
public final class BrowserController {
}
