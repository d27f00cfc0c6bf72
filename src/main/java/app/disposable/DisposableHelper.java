package app.disposable;

import io.reactivex.exceptions.ProtocolViolationException;

import java.util.concurrent.atomic.AtomicReference;

/**
 * DISPOSED is the terminal marker stored in references. Once set, it is never replaced.
 */
public enum DisposableHelper implements o7.b_2 {
   DISPOSED;

   // Swaps in DISPOSED and disposes the previous value, if any
   public static void dispose(AtomicReference reference) {
      o7.b_2 current = (o7.b_2)reference.get();
      DisposableHelper disposed = DISPOSED;
      // The plain read avoids a write when the reference is already disposed.
      if (current != disposed) {
         o7.b_2 previous = (o7.b_2)reference.getAndSet(disposed);
         // getAndSet lets only one caller receive the old value, so it is disposed once.
         if (previous != disposed && previous != null) {
            previous.a();
         }
      }
   }

   // Replaces the current value without disposing it; disposes the new one if already disposed
   public static boolean replace(AtomicReference reference, o7.b_2 disposable) {
      while (true) {
         o7.b_2 current = (o7.b_2)reference.get();
         // After disposal, the incoming value is disposed at once and false is returned.
         if (current == DISPOSED) {
            if (disposable != null) {
               disposable.a();
            }

            return false;
         }

         // Retry the CAS while the value is unchanged. If it changed, the outer loop reads it
         // again.
         do {
            if (reference.compareAndSet(current, disposable)) {
               return true;
            }
         } while(reference.get() == current);
      }
   }

   /**
    * Succeeds only on a null reference. Otherwise the argument is disposed, and a non-disposed
    * slot is reported as a protocol violation.
    */
   public static boolean setOnce(AtomicReference reference, o7.b_2 disposable) {
      do {
         if (reference.compareAndSet(null, disposable)) {
            return true;
         }
      } while(reference.get() == null);

      disposable.a();
      if (reference.get() != DISPOSED) {
         p9.b_2.u(new ProtocolViolationException("Disposable already set!"));
      }

      return false;
   }

    @Override
    public final void a() {
    }
}
