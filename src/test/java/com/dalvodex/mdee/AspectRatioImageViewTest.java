/*
 * Checks how AspectRatioImageView sizes itself around a 100x50 drawable under AT_MOST measure
 * specs. The view helper builds each view from a Robolectric attribute set, and every case
 * measures it and reads the measured size back. The adjust flag picks which side follows from the
 * other, while widthRatio and ratioTarget tie the width to an ancestor found by id.
 */
package com.dalvodex.mdee;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A view with the given attributes showing a 100x50 drawable. */
    private AspectRatioImageView view(String adjust, String widthRatio, String ratioTarget) {
        // adjust is always set, and the ratio and its target are added together, so a view never
        // has one without the other.
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null) {
            builder.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.ratioTarget, ratioTarget);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        // A ShapeDrawable lets the intrinsic size be set directly; its 2:1 aspect (100x50) drives
        // every expected number below.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * AT_MOST offers room up to size, so the asserted sizes show where the view stops short of the
     * limit.
     */
    private static int spec(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST);
    }

    @Test
    public void widthFlagDerivesTheHeightFromTheWidth() {
        AspectRatioImageView view = view("width", null, null);
        // Width 200 with a 2:1 drawable gives height 200 / 2 = 100, well under the 1000 allowed.
        view.measure(spec(200), spec(1000));
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void heightFlagDerivesTheWidthFromTheHeight() {
        AspectRatioImageView view = view("height", null, null);
        // Height 80 times 2 gives width 160, inside the 1000 allowed.
        view.measure(spec(1000), spec(80));
        assertEquals(160, view.getMeasuredWidth());
    }

    @Test
    public void bothFlagsFitTheDrawableAndAnAncestorCapsTheWidth() {
        AspectRatioImageView free = view("width|height", null, null);
        // With both sides free, 300x200 of room fits a 2:1 image as 300x150, so the width is the
        // binding side.
        free.measure(spec(300), spec(200));
        assertEquals(300, free.getMeasuredWidth());
        assertEquals(150, free.getMeasuredHeight());

        // A 400 px wide ancestor with widthRatio 0.5 caps the width at 200.
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView capped = view("width|height", "0.5", "@id/recycler");
        ancestor.addView(capped);
        // 400 * 0.5 = 200 caps the width below the 300 on offer, and the height follows as 200 / 2
        // = 100.
        capped.measure(spec(300), spec(200));
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());

        // In a window with no ancestor of that id, the walk ends at the root and nothing caps.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView uncapped = view("width|height", "0.5", "@id/recycler");
        activity.setContentView(uncapped);
        uncapped.measure(spec(300), spec(200));
        // With no cap the width stays at the 300 the spec allows.
        assertEquals(300, uncapped.getMeasuredWidth());
    }
}
