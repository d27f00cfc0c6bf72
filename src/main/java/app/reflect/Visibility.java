package app.reflect;

/**
 * Declaration order fixes the ordinal values, so reordering changes any ordinal-based lookup.
 */
public enum Visibility {
   PUBLIC,
   PROTECTED,
   INTERNAL,
   PRIVATE;

}
