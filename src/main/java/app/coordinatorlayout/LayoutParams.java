/*
 * Holds the per-child layout settings of a coordinator-style layout: gravity, anchor id and
 * gravity, keyline, inset and dodge edges, blocking flags and an optional behavior object. The
 * attribute-set constructor reads these from styled XML attributes. When a behavior class name is
 * given, it expands that name, builds the class by reflection with the context and attributes, and
 * then calls onAttachedToLayoutParams on it. The copy constructors take only the size and margin
 * values from their source. Every coordinator-specific field goes back to its default.
 */
package app.coordinatorlayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import coordinatorres.Styleable;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public final class LayoutParams extends ViewGroup.MarginLayoutParams {

    public View anchorDirectChild;
    public int anchorGravity;
    public int anchorId;
    public View anchorView;
    public int dodgeInsetEdge;
    public boolean didBlockNestedScroll;
    public boolean didBlockTouch;
    public NativeAdLoadListener behavior;
    public int gravity;
    public boolean hasBehavior;
    public int insetEdge;
    public final Rect insetRect;
    public int keyline;
    public int offsetX;
    public int offsetY;

    public LayoutParams() {
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so both width and height wrap their content.
        super(-2, -2);
        this.hasBehavior = false;
        this.gravity = 0;
        this.anchorGravity = 0;
        // -1 is the same default the XML constructor uses when the keyline or anchor attribute is
        // absent.
        this.keyline = -1;
        this.anchorId = -1;
        this.insetEdge = 0;
        this.dodgeInsetEdge = 0;
        this.insetRect = new Rect();
    }

    /**
     * Type 0 reports the touch flag and type 1 the nested-scroll flag; any other type counts as
     * not blocking.
     */
    public final boolean isBlockingInteraction(int type) {
        switch (type) {
            case 0:
                return this.didBlockTouch;
            case 1:
                return this.didBlockNestedScroll;
            default:
                return false;
        }
    }

    public LayoutParams(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.hasBehavior = false;
        this.gravity = 0;
        this.anchorGravity = 0;
        this.keyline = -1;
        this.anchorId = -1;
        this.insetEdge = 0;
        this.dodgeInsetEdge = 0;
        this.insetRect = new Rect();
        // The indexes read below (0 to 6) are positions in Styleable.layoutParamsAttrs, so that
        // array's order must match them.
        TypedArray a = context.obtainStyledAttributes(attrs, Styleable.layoutParamsAttrs);
        this.gravity = a.getInteger(0, 0);
        this.anchorId = a.getResourceId(1, -1);
        this.anchorGravity = a.getInteger(2, 0);
        this.keyline = a.getInteger(6, -1);
        this.insetEdge = a.getInt(5, 0);
        this.dodgeInsetEdge = a.getInt(4, 0);
        // hasBehavior is true whenever the attribute is present, even if empty; an empty name
        // leaves behavior null.
        this.hasBehavior = a.hasValue(3);
        if (this.hasBehavior) {
            String className = a.getString(3);
            if (TextUtils.isEmpty(className)) {
                behavior = null;
            } else {
                // A leading dot is resolved against the app package, e.g. ".MyBehavior" in package
                // "com.example" becomes "com.example.MyBehavior".
                if (className.startsWith(".")) {
                    className = context.getPackageName() + className;
                } else if (className.indexOf(46) < 0) {
                    String coordinatorLayoutChildDefaultBehaviorPackage = CoordinatorLayout.t;
                    if (!TextUtils.isEmpty(coordinatorLayoutChildDefaultBehaviorPackage)) {
                        className = coordinatorLayoutChildDefaultBehaviorPackage + '.' + className;
                    }
                }
                try {
                    // Behavior constructors are cached per thread by class name
                    Map constructors = (Map) CoordinatorLayout.v.get();
                    if (constructors == null) {
                        constructors = new HashMap<>();
                        CoordinatorLayout.v.set(constructors);
                    }
                    Constructor c = (Constructor) constructors.get(className);
                    if (c == null) {
                        // The class is loaded without initialising it, and the constructor found
                        // is reused from the map on later inflations.
                        c = Class.forName(className, false, context.getClassLoader()).getConstructor(CoordinatorLayout.u);
                        c.setAccessible(true);
                        constructors.put(className, c);
                    }
                    // The constructor is called with the context and attribute set, so it must
                    // accept exactly those two arguments.
                    behavior = (NativeAdLoadListener) c.newInstance(context, attrs);
                } catch (Exception e) {
                    throw new RuntimeException(androidx.media3.extractor.text.webvtt.a_2.i(
                            "Could not inflate Behavior subclass ", className), e);
                }
            }
        }
        // The array is recycled only after every attribute has been read, including the class name
        // string.
        a.recycle();
        // The behavior is notified only after all attributes, anchor and gravity included, have
        // been set.
        if (this.behavior != null) {
            this.behavior.onAttachedToLayoutParams(this);
        }
    }

    /**
     * Only the size and margin values are copied from p; anchor, behavior and keyline are not
     * carried over.
     */
    public LayoutParams(LayoutParams p) {
        super(p);
        this.hasBehavior = false;
        this.gravity = 0;
        this.anchorGravity = 0;
        this.keyline = -1;
        this.anchorId = -1;
        this.insetEdge = 0;
        this.dodgeInsetEdge = 0;
        this.insetRect = new Rect();
    }

    public LayoutParams(ViewGroup.MarginLayoutParams source) {
        super(source);
        this.hasBehavior = false;
        this.gravity = 0;
        this.anchorGravity = 0;
        this.keyline = -1;
        this.anchorId = -1;
        this.insetEdge = 0;
        this.dodgeInsetEdge = 0;
        this.insetRect = new Rect();
    }

    /**
     * A plain ViewGroup.LayoutParams supplies only width and height, so all margins start at zero.
     */
    public LayoutParams(ViewGroup.LayoutParams p) {
        super(p);
        this.hasBehavior = false;
        this.gravity = 0;
        this.anchorGravity = 0;
        this.keyline = -1;
        this.anchorId = -1;
        this.insetEdge = 0;
        this.dodgeInsetEdge = 0;
        this.insetRect = new Rect();
    }
}
