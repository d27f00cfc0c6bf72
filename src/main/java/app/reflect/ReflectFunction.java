package app.reflect;

/**
 * Adds function-only modifiers on top of the general callable members.
 */
public interface ReflectFunction extends ReflectCallable, y7.b_2 {

   boolean isExternal();

   boolean isInfix();

   boolean isInline();

   boolean isOperator();

   boolean isSuspend();
}
