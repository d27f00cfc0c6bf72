package app.reflect;

import java.util.List;
import java.util.Map;

public interface ReflectCallable extends ReflectAnnotated {

   /**
    * Arguments are positional here, while callBy takes them as a map.
    */
   Object call(Object... args);

   Object callBy(Map args);

   List getParameters();

   ReflectType getReturnType();

   List getTypeParameters();

   Visibility getVisibility();

   boolean isAbstract();

   boolean isFinal();

   boolean isOpen();
}
