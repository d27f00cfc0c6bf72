package app.reflect;

public abstract class VisibilityMappings {
   /**
    * The length comes from w.e_2.d(3). Indexes 0, 1 and 2 are set to 1, 2 and 3.
    */
   public static final int[] mappings = new int[w.e_2.d(3).length];


   static {
      try {
         mappings[0] = 1;
      } catch (NoSuchFieldError e) {
      }

      try {
         mappings[1] = 2;
      } catch (NoSuchFieldError e) {
      }

      try {
         mappings[2] = 3;
      } catch (NoSuchFieldError e) {
      }

   }
}
