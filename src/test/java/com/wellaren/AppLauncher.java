package com.wellaren;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The app's start, with Robolectric as its host: resolves the manifest's LAUNCHER activity, starts
 * it, waits for the first load, prints the texts the screen shows and saves it to target/screen.png.
 * Not a test (surefire's names do not match it); the README's start command runs it with -Dtest=.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(app, launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        waitForLoad(activity);
        // a second for the images to arrive
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        System.out.println("== " + activity.getTitle());
        for (String text : texts(activity)) {
            System.out.println(text);
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // images fade in from their first drawing
        screen.draw(new Canvas(bitmap));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("== the screen is in target/screen.png");
    }

    /** Runs the main thread, its clock included, until the condition holds; fails after 15 s. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Waits until no progress bar shows. */
    public static void waitForLoad(Activity activity) throws InterruptedException {
        waitUntil(() -> views(activity.getWindow().getDecorView()).stream()
                .noneMatch(view -> view instanceof ProgressBar && view.isShown()));
    }

    /** The texts that the screen shows, in the order of its views. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    public static List<View> views(View root) {
        List<View> views = new ArrayList<View>();
        views.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            views.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return views;
    }
}
