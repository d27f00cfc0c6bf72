/*
 * Message body tagged by type: 0 holds a string, 1 marks a byte array. The array is only
 * null-checked, not kept, so text is null for type 1.
 */
package app.webkit.compat;

import java.util.Objects;

public final class WebMessagePayload {

    public final String text;
    public final int type;

    public WebMessagePayload(String string) {
        super();
        this.text = string;
        this.type = 0;
    }

    public WebMessagePayload(byte[] arrayBuffer) {
        super();
        Objects.requireNonNull(arrayBuffer);
        this.text = null;
        this.type = 1;
    }
}
