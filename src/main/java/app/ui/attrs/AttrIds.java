/*
 * Static table of attribute ids; code that indexes into it depends on the order of the entries.
 */
package app.ui.attrs;

public abstract class AttrIds {
    public static final int[] attrs = {
        16843071,
        16843072,
        2130968754,
        2130968755,
        2130968756,
        2130968758,
        2130968759,
        2130968760,
        2130968972,
        2130968973,
        2130968975,
        2130968976,
        2130968978
    };
}
