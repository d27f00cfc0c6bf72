package app.reflect;

/**
 * Adds function-only modifiers on top of the general callable members.
 */
public interface ReflectFunction extends ReflectCallable, kotlin.Function {

   boolean isExternal();

   boolean isInfix();

   boolean isInline();

   boolean isOperator();

   boolean isSuspend();
}
