/*
 * Starts MainActivity as the launcher would and draws its decor view into a bitmap saved as a PNG
 * file. Native graphics mode makes the drawing produce real pixels rather than an empty canvas.
 */
package com.renrinia.fullscreenbrowser2;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: starts MainActivity from the launcher intent and writes what its
 * screen shows to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = TestSupport.launch().get();
        View decor = activity.getWindow().getDecorView();
        // The bitmap has the laid-out decor's size, in ARGB_8888.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The relative path resolves against the test's working directory.
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("MainActivity started; its screen is in " + file.getAbsolutePath());
        // A non-empty file shows the PNG was written.
        assertTrue(file.length() > 0);
    }
}
