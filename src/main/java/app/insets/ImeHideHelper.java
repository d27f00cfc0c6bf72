package app.insets;

import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;

import java.util.concurrent.atomic.AtomicBoolean;

import app.browser.MultiTypeHolder;

public final class ImeHideHelper extends MultiTypeHolder {

   public View view;

   @Override
   public final void hideKeyboard() {
      View view = this.view;
      WindowInsetsController controller;
      if (view != null) {
         // getWindowInsetsController exists only on API 30 and up.
         controller = view.getWindowInsetsController();
      } else {
         controller = null;
      }

      if (controller != null) {
         // The flag can only be set by a callback that arrives between registering and removing
         // the listener.
         AtomicBoolean imeControllable = new AtomicBoolean(false);
         WindowInsetsController.OnControllableInsetsChangedListener listener =
               (insetsController, typeMask) -> imeControllable.set((typeMask & WindowInsets.Type.ime()) != 0);
         controller.addOnControllableInsetsChangedListener(listener);
         // Fall back to the input method manager when the IME is not controllable
         if (!imeControllable.get() && view != null) {
            ((InputMethodManager) view.getContext().getSystemService("input_method"))
                  .hideSoftInputFromWindow(view.getWindowToken(), 0);
         }

         controller.removeOnControllableInsetsChangedListener(listener);
         // Runs even after the input method manager fallback, so both hide paths are tried.
         controller.hide(WindowInsets.Type.ime());
         return;
      }

      // Without a view or controller, hiding is left to the superclass.
      super.hideKeyboard();
   }

   public ImeHideHelper(Object o, int i) {
      super(o, i);
   }
}
