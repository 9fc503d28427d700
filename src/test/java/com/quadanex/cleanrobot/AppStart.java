/*
 * Starts the app the way StartSteps does, then draws the resulting screen's decor view into a
 * bitmap and writes it out as a PNG.
 */
package com.quadanex.cleanrobot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): starts the app under Robolectric as Android would, prints the
 * screen the splash hands over to and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity screen = StartSteps.start();
        System.out.println("Started: " + screen.getClass().getName());
        View view = screen.getWindow().getDecorView();
        // createBitmap rejects a width or height of zero, so this relies on the decor view having
        // been laid out by the activity setup.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // FileOutputStream fails if the target directory is missing; try-with-resources closes the
        // file even when compress throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
