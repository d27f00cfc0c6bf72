package app.disposable;

import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.ProtocolViolationException;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.atomic.AtomicReference;

/**
 * DISPOSED is the terminal marker stored in references. Once set, it is never replaced.
 */
public enum DisposableHelper implements Disposable {
   DISPOSED;

   // Swaps in DISPOSED and disposes the previous value, if any
   public static void dispose(AtomicReference reference) {
      Disposable current = (Disposable)reference.get();
      DisposableHelper disposed = DISPOSED;
      // The plain read avoids a write when the reference is already disposed.
      if (current != disposed) {
         Disposable previous = (Disposable)reference.getAndSet(disposed);
         // getAndSet lets only one caller receive the old value, so it is disposed once.
         if (previous != disposed && previous != null) {
            previous.dispose();
         }
      }
   }

   // Replaces the current value without disposing it; disposes the new one if already disposed
   public static boolean replace(AtomicReference reference, Disposable disposable) {
      while (true) {
         Disposable current = (Disposable)reference.get();
         // After disposal, the incoming value is disposed at once and false is returned.
         if (current == DISPOSED) {
            if (disposable != null) {
               disposable.dispose();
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
   public static boolean setOnce(AtomicReference reference, Disposable disposable) {
      do {
         if (reference.compareAndSet(null, disposable)) {
            return true;
         }
      } while(reference.get() == null);

      disposable.dispose();
      if (reference.get() != DISPOSED) {
         RxJavaPlugins.onError(new ProtocolViolationException("Disposable already set!"));
      }

      return false;
   }

    @Override
    public final void dispose() {
    }

    @Override
    public final boolean isDisposed() {
        return true;
    }
}
