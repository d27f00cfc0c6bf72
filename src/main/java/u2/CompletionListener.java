package u2;

/**
 * The app's holder that a ColorPickerView gets from its ColorPreference (kind 1, the only one
 * used): the picker writes the colour being chosen into the owner.
 */
public final class CompletionListener {
    public final Object owner;
    public final int kind;

    public CompletionListener(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }
}
