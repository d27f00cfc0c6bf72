package app.pool;

import java.util.ArrayList;

import app.browser.MultiTypeHolder;

public abstract class Pools {

   public static final MultiTypeHolder sharedPool = new MultiTypeHolder(6);

   public static volatile MultiTypeHolder[] poolArray;

   static {
      new ArrayList<>();
      // Starts as an empty array, so readers never see null.
      poolArray = new MultiTypeHolder[0];
   }

}
