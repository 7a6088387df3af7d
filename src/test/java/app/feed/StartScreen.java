/*
 * A manual launcher. show() copies known -D system properties into intent extras and starts the
 * screen. It prints the toolbar title, the rows and whether the empty view shows, then draws the
 * window's decor view into a PNG. NATIVE graphics mode lets the drawing produce real pixels.
 */
package app.feed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The start command (see README): starts MainActivity with intent extras taken from -D system properties, prints what
 * the screen shows and saves target/screen.png. Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test
    public void show() throws Exception {
        Bundle extras = new Bundle();
        // String extras are added only for properties that are set.
        for (String key : new String[]{"DisplayType", "SearchTerm", "PreviewLink", "PreviewTitle"}) {
            if (System.getProperty(key) != null)
                extras.putString(key, System.getProperty(key));
        }
        if (System.getProperty("ModuleId") != null)
            extras.putLong("ModuleId", Long.parseLong(System.getProperty("ModuleId")));
        if (System.getProperty("HideTabStrip") != null)
            extras.putBoolean("HideTabStrip", Boolean.parseBoolean(System.getProperty("HideTabStrip")));
        if (System.getProperty("PreviewImages") != null)
            extras.putStringArrayList("PreviewImages", new ArrayList<>(Arrays.asList(System.getProperty("PreviewImages").split(","))));
        Screen screen = Screen.start(extras);

        System.out.println("== Toolbar: " + screen.title());
        for (String row : screen.rows())
            System.out.println("  " + row);
        if (screen.emptyShown())
            System.out.println("  (empty view shown: no items)");

        View root = screen.activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must exist or
        // the stream throws.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Window saved as " + png.getAbsolutePath());
    }
}
