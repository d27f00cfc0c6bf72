package app.browser.ui;

import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import app.compat.ActionHandler;
import com.obdefen.manager.R;
import com.obdefen.manager.browser.BrowserActivity;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * Scratch paths, matrices and point arrays are reused across calls, so one instance must not build
 * two shapes at the same time.
 */
public final class FeatureTutorial {
    // The fields serve two modes: the tutorial (activity constructor) and
    // corner/edge path building (no-argument constructor), each casting them to its own types.
    public final Object activity;
    public final Object prefs;
    public final Object handler;
    public final Object boldTypeface;
    public final Object regularTypeface;
    public Object path;
    public Object shapePath;
    public Object points;
    public Object tempPoints;
    public Object drawer;
    public Object scratchPath;
    public boolean enabled;

    public FeatureTutorial(BrowserActivity activity) {
        this.enabled = false;
        this.activity = activity;
        this.prefs = activity.getSharedPreferences("feature_tutorial_prefs", 0);
        this.handler = new Handler(Looper.getMainLooper());
        Typeface bold;
        Typeface regular;

        // If either font fails to load, both fall back to the system defaults, so in tutorial mode
        // neither typeface field is ever null.
        try {
            bold = androidx.core.content.res.ResourcesCompat.getFont(activity, R.font.tajawal_bold);
            regular = androidx.core.content.res.ResourcesCompat.getFont(activity, R.font.tajawal_regular);
        } catch (Exception e) {
            bold = Typeface.DEFAULT_BOLD;
            regular = Typeface.DEFAULT;
        }

        this.boldTypeface = bold;
        this.regularTypeface = regular;
    }

    public static void closeDrawerThenShowScanner(FeatureTutorial f) {
        // A finishing activity returns here without writing the shown flag.
        if (((BrowserActivity) f.activity).isFinishing()) {
            return;
        }
        DrawerLayout drawer = (DrawerLayout) f.drawer;
        if (drawer != null) {
            drawer.openDrawer(8388613);
            ((Handler) f.handler).postDelayed(new TutorialRunnable(f, 0), 400L);
            return;
        }

        f.showScannerTutorial();
    }

    public static void showIncognitoTutorial(FeatureTutorial f) {
        BrowserActivity activity = (BrowserActivity) f.activity;
        if (!activity.isFinishing()) {
            View anchor = (View) f.points;
            if (anchor != null) {
                com.getkeepsafe.taptargetview.TapTargetView.showFor(activity, f.buildIncognitoTutorial(anchor, activity.getString(R.string.tutorial_incognito_title), activity.getString(R.string.tutorial_incognito_desc)), new ToggleCallback(f, 2));
                return;
            }
        }

        // With no anchor view, the chain moves on to the next step.
        f.closeDrawerThenShowIncognito();
    }

    /**
     * Works only on an instance from the no-argument constructor; the tutorial constructor's field
     * types fail these casts.
     */
    public final void buildShapePath(x4.k_2 model, float interpolation, RectF bounds, p4.b_2 listener, Path path) {
        Matrix[] edgeTransforms = (Matrix[]) this.handler;
        float[] points = (float[]) this.points;
        x4.t_2[] cornerPaths = (x4.t_2[]) this.activity;
        Matrix[] cornerTransforms = (Matrix[]) this.prefs;
        // The output and scratch paths are rewound first because they still hold the previous
        // call's geometry.
        path.rewind();
        Path overlappedEdgePath = (Path) this.regularTypeface;
        overlappedEdgePath.rewind();
        Path boundsPath = (Path) this.path;
        boundsPath.rewind();
        boundsPath.addRect(bounds, Path.Direction.CW);

        int index;
        // This pass sets up every corner and edge transform. The second pass reads the next
        // corner's transform (index 3 reads corner 0), so this pass must finish first.
        for(index = 0; index < 4; ++index) {
            PointF corner = (PointF) this.boldTypeface;
            x4.c_2 cornerSize;
            if (index != 1) {
                if (index != 2) {
                    if (index != 3) {
                        cornerSize = model.f;
                    } else {
                        cornerSize = model.e;
                    }
                } else {
                    cornerSize = model.h;
                }
            } else {
                cornerSize = model.g;
            }

            e7.c_2 cornerTreatment;
            if (index != 1) {
                if (index != 2) {
                    if (index != 3) {
                        cornerTreatment = model.b;
                    } else {
                        cornerTreatment = model.a;
                    }
                } else {
                    cornerTreatment = model.d;
                }
            } else {
                cornerTreatment = model.c;
            }

            x4.t_2 cornerPath = cornerPaths[index];
            cornerTreatment.getClass();
            cornerTreatment.e(cornerPath, interpolation, cornerSize.a(bounds));
            int next = index + 1;
            // The corners run clockwise from (right, top) and rotate by 90, 180, 270 and then 0
            // degrees for index 0 to 3.
            float angle = (float)(next % 4 * 90);
            cornerTransforms[index].reset();
            if (index != 1) {
                if (index != 2) {
                    if (index != 3) {
                        corner.set(bounds.right, bounds.top);
                    } else {
                        corner.set(bounds.left, bounds.top);
                    }
                } else {
                    corner.set(bounds.left, bounds.bottom);
                }
            } else {
                corner.set(bounds.right, bounds.bottom);
            }

            cornerTransforms[index].setTranslate(corner.x, corner.y);
            cornerTransforms[index].preRotate(angle);
            x4.t_2 endPath = cornerPaths[index];
            points[0] = endPath.b;
            points[1] = endPath.c;
            // The points array is shared scratch space, and each mapPoints call overwrites the
            // previous result.
            cornerTransforms[index].mapPoints(points);
            edgeTransforms[index].reset();
            edgeTransforms[index].setTranslate(points[0], points[1]);
            edgeTransforms[index].preRotate(angle);
        }

        for(index = 0; index < 4; ++index) {
            x4.t_2 startPath = cornerPaths[index];
            startPath.getClass();
            points[0] = 0.0F;
            points[1] = startPath.a;
            cornerTransforms[index].mapPoints(points);
            // Only the first corner starts a new contour. The other corners join the same contour,
            // so the outline stays one closed path.
            if (index == 0) {
                path.moveTo(points[0], points[1]);
            } else {
                path.lineTo(points[0], points[1]);
            }

            cornerPaths[index].b(cornerTransforms[index], path);
            if (listener != null) {
                x4.t_2 cornerPath = cornerPaths[index];
                Matrix cornerTransform = cornerTransforms[index];
                x4.g_2 drawable = (x4.g_2) listener.b;
                BitSet incompatibleOps = drawable.d;
                cornerPath.getClass();
                // Bits 0 to 3 are for corners and bits 4 to 7 for edges, as at the edge step
                // below.
                incompatibleOps.set(index, false);
                x4.s_2[] cornerOperations = drawable.b;
                cornerPath.a(cornerPath.e);
                // The matrix and operation list are copied so that reusing the shared transforms
                // on later calls leaves the stored operations unchanged.
                Matrix transformCopy = new Matrix(cornerTransform);
                ArrayList operations = new ArrayList<>(cornerPath.g);
                cornerOperations[index] = new x4.m_2(operations, transformCopy);
            }

            Path edgePath = (Path) this.drawer;
            x4.t_2 edgeShape = (x4.t_2) this.shapePath;
            int next = index + 1;
            int nextIndex = next % 4;
            x4.t_2 endPath = cornerPaths[index];
            points[0] = endPath.b;
            points[1] = endPath.c;
            cornerTransforms[index].mapPoints(points);
            float[] nextPoints = (float[]) this.tempPoints;
            x4.t_2 nextPath = cornerPaths[nextIndex];
            nextPath.getClass();
            nextPoints[0] = 0.0F;
            nextPoints[1] = nextPath.a;
            cornerTransforms[nextIndex].mapPoints(nextPoints);
            // 0.001 is taken off the gap between corners and the result is floored at 0. For
            // example, a gap of 10 gives 9.999, and overlapping corners give 0.
            float edgeLength = Math.max((float)Math.hypot((double)(points[0] - nextPoints[0]), (double)(points[1] - nextPoints[1])) - 0.001F, 0.0F);
            x4.t_2 currentEndPath = cornerPaths[index];
            points[0] = currentEndPath.b;
            points[1] = currentEndPath.c;
            cornerTransforms[index].mapPoints(points);
            if (index != 1 && index != 3) {
                Math.abs(bounds.centerY() - points[1]);
            } else {
                Math.abs(bounds.centerX() - points[0]);
            }

            edgeShape.d(0.0F, 270.0F, 0.0F);
            (index != 1 ? index != 2 ? index != 3 ? model.j : model.i : model.l : model.k).getClass();
            edgeShape.c(edgeLength, 0.0F);
            edgePath.reset();
            edgeShape.b(edgeTransforms[index], edgePath);
            // cornerOverlaps intersects edgePath in place, so after a true result the difference
            // is taken from that intersection.
            if (this.enabled && (this.cornerOverlaps(edgePath, index) || this.cornerOverlaps(edgePath, nextIndex))) {
                // Overlapping edges go into a separate path with the bounds rectangle removed, and
                // are merged in after the outline is closed.
                edgePath.op(edgePath, boundsPath, Path.Op.DIFFERENCE);
                points[0] = 0.0F;
                points[1] = edgeShape.a;
                edgeTransforms[index].mapPoints(points);
                overlappedEdgePath.moveTo(points[0], points[1]);
                edgeShape.b(edgeTransforms[index], overlappedEdgePath);
            } else {
                edgeShape.b(edgeTransforms[index], path);
            }

            if (listener != null) {
                Matrix edgeTransform = edgeTransforms[index];
                x4.g_2 drawable = (x4.g_2) listener.b;
                drawable.d.set(index + 4, false);
                x4.s_2[] edgeOperations = drawable.c;
                edgeShape.a(edgeShape.e);
                Matrix transformCopy = new Matrix(edgeTransform);
                ArrayList operations = new ArrayList<>(edgeShape.g);
                edgeOperations[index] = new x4.m_2(operations, transformCopy);
            }
        }

        path.close();
        overlappedEdgePath.close();
        // The union runs only when some edge overlapped, so the plain outline is left as it is
        // otherwise.
        if (!overlappedEdgePath.isEmpty()) {
            path.op(overlappedEdgePath, Path.Op.UNION);
        }
    }

    public void closeDrawerThenShowIncognito() {
        if (((BrowserActivity) this.activity).isFinishing()) {
            return;
        }
        DrawerLayout drawer = (DrawerLayout) this.drawer;
        if (drawer != null) {
            // The follow-up here is always the scanner tutorial, whether it is delayed or run
            // straight away.
            drawer.closeDrawers();
            ((Handler) this.handler).postDelayed(new TutorialRunnable(this, 1), 400L);
            return;
        }

        this.showScannerTutorial();
    }

    /**
     * The only differences from the scanner target are the values passed to b (0.8 here, 0.96
     * there) and d (30 here, 45 there).
     */
    public com.getkeepsafe.taptargetview.TapTarget buildIncognitoTutorial(View view, String title, String description) {
        Typeface regular = (Typeface) this.regularTypeface;
        com.getkeepsafe.taptargetview.TapTarget target = com.getkeepsafe.taptargetview.TapTarget.forView(view, title, description);
        target.outerCircleColor(R.color.green);
        target.outerCircleAlpha(0.8F);
        target.targetCircleColor(android.R.color.white);
        target.titleTextColor(android.R.color.white);
        target.titleTextSize(15);
        target.descriptionTextColor(android.R.color.white);
        target.dimColor(android.R.color.black);
        target.drawShadow(true);
        target.targetRadius(30);
        Typeface bold = (Typeface) this.boldTypeface;
        // Typefaces are applied only when both are present; otherwise the target keeps its own.
        if (bold != null && regular != null) {
            target.titleTypeface(bold);
            target.descriptionTypeface(regular);
        }

        return target;
    }

    public com.getkeepsafe.taptargetview.TapTarget buildScannerTutorial(View view, String title, String description) {
        Typeface regular = (Typeface) this.regularTypeface;
        com.getkeepsafe.taptargetview.TapTarget target = com.getkeepsafe.taptargetview.TapTarget.forView(view, title, description);
        target.outerCircleColor(R.color.green);
        target.outerCircleAlpha(0.96F);
        target.targetCircleColor(android.R.color.white);
        target.titleTextColor(android.R.color.white);
        target.titleTextSize(15);
        target.descriptionTextColor(android.R.color.white);
        target.dimColor(android.R.color.black);
        target.drawShadow(true);
        target.targetRadius(45);
        Typeface bold = (Typeface) this.boldTypeface;
        if (bold != null && regular != null) {
            target.titleTypeface(bold);
            target.descriptionTypeface(regular);
        }

        return target;
    }

    public void markTutorialShown() {
        this.enabled = false;
        ((SharedPreferences) this.prefs).edit().putBoolean("tutorial_shown", true).putInt("tutorial_version", 1).apply();
        ActionHandler listener = (ActionHandler) this.scratchPath;
        if (listener != null) {
            listener.getClass();
        }

    }

    /**
     * Mutates the passed path into its intersection with corner index. Needs the no-argument
     * constructor's field types.
     */
    public final boolean cornerOverlaps(Path path, int index) {
        Path cornerPath = (Path) this.scratchPath;
        cornerPath.reset();
        ((x4.t_2[]) this.activity)[index].b(((Matrix[]) this.prefs)[index], cornerPath);
        RectF pathBounds = new RectF();
        path.computeBounds(pathBounds, true);
        // The second computeBounds overwrites the first, and the third overwrites both, so only
        // the intersection's bounds are checked.
        cornerPath.computeBounds(pathBounds, true);
        path.op(cornerPath, Path.Op.INTERSECT);
        path.computeBounds(pathBounds, true);
        return !pathBounds.isEmpty() || pathBounds.width() > 1.0F && pathBounds.height() > 1.0F;
    }

    public void showScannerTutorial() {
        BrowserActivity activity = (BrowserActivity) this.activity;
        if (!activity.isFinishing()) {
            View anchor = (View) this.tempPoints;
            if (anchor != null) {
                com.getkeepsafe.taptargetview.TapTargetView.showFor(activity, this.buildScannerTutorial(anchor, activity.getString(R.string.tutorial_download_scanner_title), activity.getString(R.string.tutorial_download_scanner_desc)), new ToggleCallback(this, 3));
                return;
            }
        }

        // Reached when the activity is finishing or there is no anchor view. The scanner step is
        // the last one, so the tutorial is still recorded as shown.
        this.markTutorialShown();
    }

    public FeatureTutorial() {
        this.activity = new x4.t_2[4];
        this.prefs = new Matrix[4];
        this.handler = new Matrix[4];
        this.boldTypeface = new PointF();
        this.regularTypeface = new Path();
        this.path = new Path();
        this.shapePath = new x4.t_2();
        this.points = new float[2];
        this.tempPoints = new float[2];
        this.drawer = new Path();
        this.scratchPath = new Path();
        // enabled is true only here, so the overlap handling never runs for a tutorial-mode
        // instance.
        this.enabled = true;
        for (int index = 0; index < 4; index++) {
            ((x4.t_2[]) this.activity)[index] = new x4.t_2();
            ((Matrix[]) this.prefs)[index] = new Matrix();
            ((Matrix[]) this.handler)[index] = new Matrix();
        }
    }
}
