package com.obdefen.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the program in its host, Robolectric, as the host would: the manifest's App, then the launcher activity (or
 * the activity that takes the intent given by -Dstart.action, -Dstart.data, -Dstart.text, or -Dstart.activity where
 * several take it), the main looper run for
 * -Dstart.seconds (default 10), each activity the app starts followed. Prints the activity shown and the texts on its
 * screen, and writes target/screen.png. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[start] application " + app.getClass().getName());
        Intent intent = new Intent(System.getProperty("start.action", Intent.ACTION_MAIN));
        if (Intent.ACTION_MAIN.equals(intent.getAction())) intent.addCategory(Intent.CATEGORY_LAUNCHER);
        String data = System.getProperty("start.data");
        String text = System.getProperty("start.text");
        if (data != null) intent.setData(Uri.parse(data));
        if (text != null) intent.setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        intent.setPackage(app.getPackageName());
        // Where a chooser offers several of the app's screens (a shared link: the editor and WebActivity), the one picked.
        if (System.getProperty("start.activity") != null) intent.setClassName(app, System.getProperty("start.activity"));
        List<ActivityController<? extends Activity>> task = new ArrayList<>();
        Activity shown = null;
        // What App.onCreate started comes first; one that clears the task takes the launched activity's place.
        for (Intent early : started(app)) {
            shown = launch(app, early, task);
        }
        if (shown == null || (task.size() > 0 && (shown.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) == 0)) {
            shown = launch(app, intent, task);
        }
        long end = Long.getLong("start.seconds", 10) * 10;
        for (int tick = 0; tick <= end; tick++) {
            if (tick > 0) ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            for (Intent next : started(app)) shown = launch(app, next, task);
        }
        System.out.println("[start] shown: " + shown.getClass().getName() + (shown.isFinishing() ? " (finishing)" : ""));
        View root = shown.getWindow().getDecorView().getRootView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] screen: " + png.getAbsolutePath());
    }

    /** The app's own activities started since the last call, in the order started (Robolectric hands them back newest first). */
    private static List<Intent> started(Application app) {
        List<Intent> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) started.add(0, next);
        }
        return started;
    }

    private static Activity launch(Application app, Intent intent, List<ActivityController<? extends Activity>> task) throws Exception {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> old : task) old.pause().stop().destroy();
            task.clear();
        }
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            name = info.activityInfo.name;
        }
        System.out.println("[start] starting " + name + " with " + intent);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        task.add(controller);
        return controller.get();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[start] text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
