/*
 * Wraps three callbacks of an AppCompat text view in try/catch, so an index error raised inside
 * the superclass ends that one call instead of reaching the caller.
 */
package com.obdefen.manager.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.appcompat.widget.AppCompatTextView;

/** Text view that swallows IndexOutOfBoundsException thrown while handling touches or text changes. */
public class SafeTextView extends AppCompatTextView {
    public SafeTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning false on the exception reports the event as unconsumed to the parent.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        try {
            return super.dispatchTouchEvent(event);
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }
    /**
     * The new text is already in place when this runs, so a failure only skips the superclass's
     * reaction to the change.
     */
    @Override
    public final void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        try {
            super.onTextChanged(text, start, lengthBefore, lengthAfter);
        } catch (IndexOutOfBoundsException ignored) {
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        try {
            return super.onTouchEvent(event);
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }
}
