/*
 * Launches RoutesActivity as the app's first screen, prints every visible non-empty text in the
 * view tree and writes a PNG of the whole window. Native graphics mode is required so that drawing
 * into the Bitmap actually renders pixels.
 */
package com.gw.smart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gw.smart.activity.RoutesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (see README): launches RoutesActivity under Robolectric against the stand-in server,
 * prints the texts the first screen shows and saves a screenshot to target/routes-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHarness {

    @Test
    public void start() throws Exception {
        // A null intent starts the screen the way the harness does by default, and the screen is
        // used without a focus change.
        RoutesActivity activity = open(RoutesActivity.class, null).get();
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        // The bitmap takes the decor view's laid-out size, so the view must already be measured. A
        // zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory. If the target directory does not exist,
        // the stream cannot be opened and the test fails with the exception.
        try (FileOutputStream out = new FileOutputStream("target/routes-screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/routes-screen.png");
    }

    /**
     * Uses the same walk as ShellTest.texts but prints as it goes, so the output order is the
     * drawing order and hidden subtrees are left out.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
