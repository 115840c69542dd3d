/*
 * Launches the activity named by the screen property, defaulting to Audio573627, and waits for its
 * list. It then draws the whole window into a bitmap, saves it as a PNG under target/ and prints
 * every visible non-empty text found by a recursive walk of the view tree.
 */
package com.valleza;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts one screen the way the launcher does (the README's start command), then writes a PNG of
 * its window to target/ and prints the texts it shows. The screen is named by -Dscreen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen
{
    @Test
    public void start() throws Exception
    {
        String screen = System.getProperty("screen", "Audio573627");
        Host host = new Host();
        Activity activity = host.launch(screen).setup().get();
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        try
        {
            // If the list never fills, only the wait's message is printed, so an empty or failing
            // screen still gets its picture and texts.
            host.waitFor("the playlist", () -> list.getChildCount() > 0);
        }
        catch (AssertionError e)
        {
            System.out.println(e.getMessage());
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap matches the window's laid-out size. The @Config qualifier sets a 360 by 640
        // dp screen at xhdpi, which is 2 pixels per dp.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/" + screen + ".png";
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window of " + screen + " written to " + file + "; its texts:");
        printTexts(root);
        host.close();
    }

    private static void printTexts(View view)
    {
        // A hidden or gone view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        // TextViews with empty text are not printed.
        if (view instanceof TextView && ((TextView)view).getText().length() > 0)
        {
            System.out.println("  " + ((TextView)view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
            {
                printTexts(((ViewGroup)view).getChildAt(i));
            }
        }
    }
}
