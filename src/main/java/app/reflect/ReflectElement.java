package app.reflect;

/**
 * Declares no members of its own; it only combines both supertypes.
 */
public interface ReflectElement extends ReflectNamed, k8.p_2 {
}
