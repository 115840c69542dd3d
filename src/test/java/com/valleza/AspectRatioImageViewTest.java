/*
 * Robolectric tests of the aspect-ratio image layout at mdpi, where a dp equals a pixel: each test
 * sets the content, runs the main looper so layout happens, then checks measured sizes against the
 * sample image's 3:2 ratio.
 */
package com.valleza;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mdpi")
public class AspectRatioImageViewTest
{
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private void layOut()
    {
        // Layout after setContentView waits on main-looper messages; without idling, the views
        // would not yet be measured.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void sizesItselfToTheImageRatioInEachMode()
    {
        activity.setContentView(R.layout.aspect_ratio_image_example);
        layOut();

        // The sample image is 60 x 40.
        View widthDriven = activity.findViewById(R.id.width_driven);
        assertEquals(150, widthDriven.getMeasuredWidth());
        assertEquals(100, widthDriven.getMeasuredHeight());
        View heightDriven = activity.findViewById(R.id.height_driven);
        // The height is fixed at 30, so the width is 30 × 60 / 40 = 45.
        assertEquals(45, heightDriven.getMeasuredWidth());
        assertEquals(30, heightDriven.getMeasuredHeight());
        // Fitted into half of the 300 x 300 frame.
        View fitted = activity.findViewById(R.id.fit_in_frame);
        assertEquals(150, fitted.getMeasuredWidth());
        assertEquals(100, fitted.getMeasuredHeight());
    }

    @Test
    public void anAncestorThatIsNotThereSetsNoLimit()
    {
        View example = activity.getLayoutInflater().inflate(R.layout.aspect_ratio_image_example, null);
        View fitted = example.findViewById(R.id.fit_in_frame);
        ((ViewGroup)example).removeView(fitted);
        FrameLayout elsewhere = new FrameLayout(activity);
        elsewhere.addView(fitted, new FrameLayout.LayoutParams(240, 240));
        activity.setContentView(elsewhere);
        layOut();

        assertEquals(240, fitted.getMeasuredWidth());
        // 240 × 40 / 60 = 160: the width fills the slot and the height follows the ratio.
        assertEquals(160, fitted.getMeasuredHeight());
    }
}
